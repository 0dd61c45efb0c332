/*
 * Adds one lazy-list item that holds an audio settings section with sliders for playback speed,
 * pitch in semitones and bass gain. Each slider shows its value from AppState and sends changes
 * only through its callback, so the caller must update AppState for the slider to move.
 */
package ch.nuage.elou4n.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.nuage.elou4n.models.AppState

fun LazyListScope.SettingsAudioContent(
    appState: AppState,
    accentColor: Color,
    onSpeed: (Float) -> Unit,
    onPitch: (Float) -> Unit,
    onBassGain: (Int) -> Unit,
) {
    item {
        SettingSection("Audio", accentColor)

        SliderRow("Vitesse", "${"%.2f".format(appState.speed)}×", { onSpeed(1f) }, accentColor)
        // With steps=29 there are 31 stops from 0.5 to 2, so speed moves in steps of 0.05, for
        // example 0.5, 0.55, 0.6.
        Slider(value=appState.speed, onValueChange=onSpeed, valueRange=0.5f..2f, steps=29, colors=SliderDefaults.colors(accentColor, accentColor))

        Spacer(Modifier.height(8.dp))
        // Only values of zero or more get an explicit plus, so 0 shows as "+0.0 st" and negative
        // values take their minus sign from format.
        val pitchText = "${if(appState.pitchSemitones>=0) "+" else ""}${"%.1f".format(appState.pitchSemitones)} st"
        SliderRow("Pitch", pitchText, { onPitch(0f) }, accentColor)
        // With 47 steps there are 49 stops across 24 semitones, so pitch moves in half-semitone
        // steps.
        Slider(
            value = appState.pitchSemitones, onValueChange = onPitch,
            valueRange = -12f..12f, steps = 47,
            colors = SliderDefaults.colors(accentColor, accentColor)
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            listOf("-12","-6","0","+6","+12").forEach { Text(it, color=MaterialTheme.colorScheme.onSurfaceVariant, fontSize=10.sp) }
        }

        Spacer(Modifier.height(8.dp))
        val bassText = "+${appState.bassGain} dB"
        SliderRow("Bass boost", bassText, { onBassGain(0) }, accentColor)
        // With 23 steps from 0 to 24 the slider snaps to whole decibels, so toInt drops no
        // fraction before onBassGain.
        Slider(value=appState.bassGain.toFloat(), onValueChange={onBassGain(it.toInt())}, valueRange=0f..24f, steps=23, colors=SliderDefaults.colors(accentColor, accentColor))
    }
}
