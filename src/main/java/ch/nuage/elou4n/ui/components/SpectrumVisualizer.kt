/*
 * Draws spectrum bars on a Canvas from a state flow and formats millisecond times for the player
 * views.
 */
package ch.nuage.elou4n.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.StateFlow

/** One bar per spectrum band (0..1), rising from the bottom edge. */
@Composable
fun SpectrumVisualizer(spectrumFlow: StateFlow<FloatArray>, color: Color, modifier: Modifier = Modifier) {
    val bands by spectrumFlow.collectAsState()
    Canvas(modifier) {
        if (bands.isEmpty()) return@Canvas
        // Each band gets an equal slot, and its bar fills the middle 70% of that slot. Example: a
        // width of 300 with 10 bands gives slots of 30, with bars 21 wide that start 4.5 into each
        // slot.
        val slot = size.width / bands.size
        bands.forEachIndexed { i, v ->
            val h = size.height * v.coerceIn(0f, 1f)
            drawRect(color, Offset(i * slot + slot * 0.15f, size.height - h), Size(slot * 0.7f, h))
        }
    }
}

/** Milliseconds as "m:ss". */
fun formatMs(ms: Long): String {
    // Negative times become 0. Example: 125400 ms is 125 s and shows as 2:05. Minutes never roll
    // over into hours, so 3725000 ms shows as 62:05.
    val s = ms.coerceAtLeast(0) / 1000
    return "%d:%02d".format(s / 60, s % 60)
}
