/*
 * Draws a translucent glow around the edges of the view, with its size and opacity driven by audio
 * band levels. Callers push levels with updateBands and colour settings with updateConfig. Each
 * tick derives a breathing pulse and a hue from the uptime clock and requests a redraw. onDraw
 * reads that shared state to paint a bottom strip, left and right edges, a top strip and four
 * corner radial glows, swapping the shader on one shared Paint for each shape.
 */
package ch.nuage.elou4n.services

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.SystemClock
import android.view.View

class AuroraCanvasView(context: Context) : View(context) {
    private var bands = FloatArray(8)
    private var accentColor = 0xFF1DB954.toInt()
    private var isRainbow = false
    private var intensity = 0.7f
    private var hue = 0f
    private var breathe = 0.7f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun updateBands(newBands: FloatArray) {
        // Copies the array so later writes by the caller to its own array cannot change what
        // onDraw reads.
        bands = newBands.copyOf()
    }

    fun updateConfig(color: Int, rainbow: Boolean, intensity: Float) {
        accentColor = color
        isRainbow = rainbow
        this.intensity = intensity
    }

    fun tick() {
        val t = SystemClock.uptimeMillis()
        val bt = (t % 2800) / 2800f
        // Triangle wave over a 2800 ms period, rising from 0.4 to 1.0 and falling back; e.g. bt =
        // 0.25 gives 0.4 + 0.25·2·0.6 = 0.7.
        breathe = if (bt < 0.5f) 0.4f + bt * 2f * 0.6f else 1.0f - (bt - 0.5f) * 2f * 0.6f
        // The hue sweeps 0 to 360 once every 18 s and is used only in rainbow mode.
        hue = ((t % 18000) / 18000f) * 360f
        // Schedules onDraw for the next display frame, so the animation advances at the rate tick
        // is called.
        postInvalidateOnAnimation()
    }

    private fun effectColor(): Int {
        return if (isRainbow) {
            Color.HSVToColor(floatArrayOf(hue, 0.85f, 1.0f))
        } else {
            accentColor
        }
    }

    private fun withAlpha(color: Int, alpha: Float): Int {
        val a = (alpha.coerceIn(0f, 1f) * 255).toInt()
        // Keeps the RGB bits of color and replaces the alpha byte; e.g. alpha 0.5 gives
        // (0.5·255).toInt() = 127, because the conversion truncates.
        return (color and 0x00FFFFFF) or (a shl 24)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Skips drawing until layout has given the view a size.
        if (w <= 0 || h <= 0) return

        // Only bands 0, 1, 5 and 7 are read, and a missing index counts as 0, so a short or empty
        // array still draws the ambient glow.
        val bLow = if (bands.isNotEmpty()) bands[0] else 0f
        val bMid = if (1 < bands.size) bands[1] else 0f
        val bUp = if (5 < bands.size) bands[5] else 0f
        val bAir = if (7 < bands.size) bands[7] else 0f

        val iLow = bLow * intensity
        val iMid = bMid * intensity
        val iUp = bUp * intensity
        val iAir = bAir * intensity

        // Baseline glow, stronger in rainbow mode
        val ambient = if (isRainbow) 0.28f * intensity * breathe else 0.12f * intensity * breathe
        val ec = effectColor()

        // 1. Bottom strip
        val bottomAlpha = (ambient + 0.55f * iLow).coerceIn(0f, 0.85f)
        // Height grows with the low band and never goes below 40 px; e.g. iLow 0.5 and breathe 0.7
        // give 140 + 42 = 182.
        val bottomHeight = (280f * iLow + breathe * 60f).coerceAtLeast(40f)
        // Transparent at the top of the strip and full effect colour at the screen edge, so the
        // glow fades inward.
        val bottomShader = LinearGradient(0f, h - bottomHeight, 0f, h, 
            Color.TRANSPARENT, withAlpha(ec, bottomAlpha), Shader.TileMode.CLAMP)
        paint.shader = bottomShader
        canvas.drawRect(0f, h - bottomHeight, w, h, paint)

        // 2. Left edge
        val leftAlpha = (ambient + 0.45f * iMid).coerceIn(0f, 0.75f)
        val leftWidth = (220f * iMid + breathe * 50f).coerceAtLeast(30f)
        val leftShader = LinearGradient(0f, 0f, leftWidth, 0f, 
            withAlpha(ec, leftAlpha), Color.TRANSPARENT, Shader.TileMode.CLAMP)
        paint.shader = leftShader
        canvas.drawRect(0f, 0f, leftWidth, h, paint)

        // 3. Right edge
        val rightAlpha = (ambient + 0.45f * iUp).coerceIn(0f, 0.75f)
        val rightWidth = (220f * iUp + breathe * 50f).coerceAtLeast(30f)
        val rightShader = LinearGradient(w - rightWidth, 0f, w, 0f, 
            Color.TRANSPARENT, withAlpha(ec, rightAlpha), Shader.TileMode.CLAMP)
        paint.shader = rightShader
        canvas.drawRect(w - rightWidth, 0f, w, h, paint)

        // 4. Top thin glow
        val topAlpha = (ambient * 0.7f + 0.4f * iAir).coerceIn(0f, 0.65f)
        val topHeight = (180f * iAir + breathe * 40f).coerceAtLeast(25f)
        val topShader = LinearGradient(0f, 0f, 0f, topHeight, 
            withAlpha(ec, topAlpha), Color.TRANSPARENT, Shader.TileMode.CLAMP)
        paint.shader = topShader
        canvas.drawRect(0f, 0f, w, topHeight, paint)

        // 5. 4 corners radial glow
        val cornerAlpha = (0.8f * ambient + 0.6f * iLow).coerceIn(0f, 0.7f)
        // With iLow 0 and breathe 0.4, the radius is 48, so the 80 px floor applies.
        val rad = (350f * iLow + breathe * 120f).coerceAtLeast(80f)
        
        val cornerCenters = listOf(
            Pair(0f, 0f), Pair(w, 0f),
            Pair(0f, h), Pair(w, h)
        )

        // Each circle is centred on a corner, so only its quarter inside the view is visible.
        for (p in cornerCenters) {
            val radShader = RadialGradient(p.first, p.second, rad, 
                withAlpha(ec, cornerAlpha), Color.TRANSPARENT, Shader.TileMode.CLAMP)
            paint.shader = radShader
            canvas.drawCircle(p.first, p.second, rad, paint)
        }
        // Clears the shader so the last gradient is not left attached to the shared Paint.
        paint.shader = null
    }
}
