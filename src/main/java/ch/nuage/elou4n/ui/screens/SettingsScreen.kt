/*
 * Builds the settings screen as one scrolling list of sections: accent colour, aurora effects,
 * audio speed and DSP, accessibility, and version. Each section helper gets the current AppState,
 * the accent colour and its own callbacks. Apart from the text typed for a custom colour, every
 * change leaves the screen through the on* callbacks. SettingSection and SliderRow draw a section
 * header and a labelled value row with a reset button.
 */
package ch.nuage.elou4n.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.nuage.elou4n.BuildConfig
import ch.nuage.elou4n.models.AppState
import ch.nuage.elou4n.ui.theme.LocalAccessibility

@Composable
fun SettingsScreen(
    appState: AppState,
    accentColor: Color,
    remoteVersion: String?,
    onAccentColor: (String) -> Unit,
    onSpeed: (Float) -> Unit,
    onPitch: (Float) -> Unit,
    onBassGain: (Int) -> Unit,
    onRainbow: (Boolean) -> Unit,
    onAurora: (Boolean) -> Unit,
    onAuroraIntensity: (Float) -> Unit,
    onRequestOverlay: () -> Unit = {},
    onLargeText: (Boolean) -> Unit = {},
) {
    // Read once at this level and passed into SettingsAccessibilityItem as a plain value.
    val accessibility = LocalAccessibility.current
    // Because remember has no key, the field is seeded from appState.accentColor only on first
    // composition, so later state changes do not overwrite text the user is typing.
    val customColorInput = remember { mutableStateOf(appState.accentColor) }

    // SettingsAudioContent is called in the list scope rather than inside item, so it adds its own
    // entries to the list.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // ── Couleur d'accent ──
        item { AccentColorItem(accentColor, appState, onAccentColor, customColorInput)(this) }
        // ── Aurora ──
        item { with(SettingsItemContent(accentColor, appState, onAuroraIntensity, onRequestOverlay, onRainbow, onAurora)) { Content() } }
        // ── Vitesse / DSP ──
        SettingsAudioContent(appState, accentColor, onSpeed, onPitch, onBassGain)
        // ── Accessibilité ──
        item { SettingsAccessibilityItem(accentColor, appState, onLargeText, accessibility)()(this) }
        // ── Info ──
        item { VersionSection(accentColor, remoteVersion) }
    }
}

/**
 * Wraps the title and spacer in no container, so the caller's layout decides how they are
 * arranged.
 */
@Composable
internal fun SettingSection(title: String, accentColor: Color) {
    Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = accentColor)
    androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
}

@Composable
internal fun SliderRow(label: String, valueText: String, onReset: () -> Unit, accentColor: Color) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(valueText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = accentColor)
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        // The small padding keeps the reset button compact, and a click only forwards to onReset.
        TextButton(onClick = onReset, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)) {
            Text("↺", fontSize = 11.sp)
        }
    }
}

@Composable
internal fun VersionSection(accentColor: Color, remoteVersion: String?) {
    SettingSection("Version", accentColor)
    // VERSION_NAME is fixed in BuildConfig when the app is built, so this line shows the installed
    // build.
    Text("Installée : ${BuildConfig.VERSION_NAME}", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // The remote version is known only once the downloads host has answered.
    if (remoteVersion != null) {
        Text("Disponible : $remoteVersion", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
