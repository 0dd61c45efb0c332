/*
 * Paints a full-screen glow that pulses with the audio spectrum. It draws a bottom band, left and
 * right edge bands, a top band and four corner glows, each stacked over the last. Each layer's
 * alpha and size come from one spectrum band times intensity, plus a slow breathing animation. The
 * color is either the given accent or a hue that cycles when isRainbow is set.
 */
package ch.nuage.elou4n.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.StateFlow

@Composable
fun AuroraEffect(
    spectrumFlow: StateFlow<FloatArray>,
    accentColor: Color,
    intensity: Float,
    isRainbow: Boolean,
    modifier: Modifier = Modifier,
) {
    // Recomposes each time the flow emits a new array, so every layer tracks the latest spectrum.
    val bands by spectrumFlow.collectAsState()

    val infiniteTransition = androidx.compose.animation.core.rememberInfiniteTransition(label = "aurora")
    // Goes linearly from 0 to 360 over 18 seconds, then jumps back to 0. Only the rainbow color
    // reads it.
    val hue by infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = androidx.compose.animation.core.infiniteRepeatable(
            animation = androidx.compose.animation.core.tween(18000, easing = androidx.compose.animation.core.LinearEasing),
            repeatMode = androidx.compose.animation.core.RepeatMode.Restart,
        ),
        label = "hue",
    )
    // Swings between 0.4 and 1 over 2.8 seconds and back again. It scales the base alpha and adds
    // a little to every layer's size.
    val breathe by infiniteTransition.animateFloat(
        initialValue = 0.4f, targetValue = 1f,
        animationSpec = androidx.compose.animation.core.infiniteRepeatable(
            animation = androidx.compose.animation.core.tween(2800, easing = androidx.compose.animation.core.FastOutSlowInEasing),
            repeatMode = androidx.compose.animation.core.RepeatMode.Reverse,
        ),
        label = "breathe",
    )

    // A missing index counts as 0, so a short or empty spectrum still draws every layer at sizes
    // set only by breathe. Band 0 feeds the bottom and corners, band 1 the left, band 5 the right
    // and band 7 the top.
    val b0 = (bands.getOrElse(0) { 0f } * intensity).takeIf { bands.isNotEmpty() } ?: 0f
    val b1 = (bands.getOrElse(1) { 0f } * intensity).takeIf { bands.size > 1 } ?: 0f
    val b5 = (bands.getOrElse(5) { 0f } * intensity).takeIf { bands.size > 5 } ?: 0f
    val b7 = (bands.getOrElse(7) { 0f } * intensity).takeIf { bands.size > 7 } ?: 0f

    // With intensity 1 and breathe 1, the base alpha is 0.28 in rainbow mode and 0.12 with the
    // accent color.
    val baseAlpha = if (isRainbow) 0.28f * intensity * breathe else 0.12f * intensity * breathe
    val color = if (isRainbow) {
        Color.hsv(hue = hue, saturation = 0.85f, value = 1f)
    } else {
        accentColor
    }

    Canvas(modifier = modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height

        // With baseAlpha 0.12 and b0 0.5, alpha is 0.12 + 0.275 = 0.395 and height is 140 + 60 =
        // 200 px.
        val bassAlpha = (baseAlpha + b0 * 0.55f).coerceIn(0f, 0.85f)
        // The 40 px floor keeps the band visible when silent: b0 0 and breathe 0.4 give 24, which
        // is raised to 40.
        val bassHeight = (b0 * 280f + breathe * 60f).coerceAtLeast(40f)
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(Color.Transparent, color.copy(alpha = bassAlpha)),
                startY = h - bassHeight, endY = h,
            ),
            topLeft = Offset(0f, h - bassHeight),
            size = Size(w, bassHeight),
        )

        // Band 1 drives the left edge, and its gradient fades from the edge toward the center.
        val leftAlpha = (baseAlpha + b1 * 0.45f).coerceIn(0f, 0.75f)
        val leftWidth = (b1 * 220f + breathe * 50f).coerceAtLeast(30f)
        drawRect(
            brush = Brush.horizontalGradient(
                colors = listOf(color.copy(alpha = leftAlpha), Color.Transparent),
                startX = 0f, endX = leftWidth,
            ),
            topLeft = Offset(0f, 0f),
            size = Size(leftWidth, h),
        )

        // Mirrors the left band from w - rightWidth to w, using band 5.
        val rightAlpha = (baseAlpha + b5 * 0.45f).coerceIn(0f, 0.75f)
        val rightWidth = (b5 * 220f + breathe * 50f).coerceAtLeast(30f)
        drawRect(
            brush = Brush.horizontalGradient(
                colors = listOf(Color.Transparent, color.copy(alpha = rightAlpha)),
                startX = w - rightWidth, endX = w,
            ),
            topLeft = Offset(w - rightWidth, 0f),
            size = Size(rightWidth, h),
        )

        // Takes only 70% of the base alpha, so the top stays dimmer than the other edges.
        val topAlpha = (baseAlpha * 0.7f + b7 * 0.4f).coerceIn(0f, 0.65f)
        val topHeight = (b7 * 180f + breathe * 40f).coerceAtLeast(25f)
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(color.copy(alpha = topAlpha), Color.Transparent),
                startY = 0f, endY = topHeight,
            ),
            topLeft = Offset(0f, 0f),
            size = Size(w, topHeight),
        )

        // Each circle is centered on a screen corner, so its radial fade spreads inward from that
        // corner. The radius is at least 80 px.
        val cornerAlpha = (baseAlpha * 0.8f + b0 * 0.6f).coerceIn(0f, 0.7f)
        val cornerRadius = (b0 * 350f + breathe * 120f).coerceAtLeast(80f)
        listOf(
            Offset(0f, 0f), Offset(w, 0f),
            Offset(0f, h), Offset(w, h),
        ).forEach { corner ->
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(color.copy(alpha = cornerAlpha), Color.Transparent),
                    center = corner,
                    radius = cornerRadius,
                ),
                radius = cornerRadius,
                center = corner,
            )
        }
    }
}
