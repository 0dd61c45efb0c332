/*
 * Draws the "Effets visuels" block of the settings list, with switches for rainbow and aurora and,
 * while aurora is on, an intensity slider and a row for the overlay permission. Every control
 * reads its value from AppState and reports changes through a constructor callback. The caller
 * updates AppState, and the next recomposition shows the new value.
 */
package ch.nuage.elou4n.ui.screens

import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.nuage.elou4n.models.AppState

/**
 * Contenu de l'item « Effets visuels » dans le LazyColumn des réglages :
 * mode arc-en-ciel, aurora, intensité et permission d'affichage par-dessus les apps.
 */
@Suppress("FunctionName")
internal class SettingsItemContent(
    private val accentColor: Color,
    private val appState: AppState,
    private val onAuroraIntensity: (Float) -> Unit,
    private val onRequestOverlay: () -> Unit,
    private val onRainbow: (Boolean) -> Unit,
    private val onAurora: (Boolean) -> Unit,
) {
    /**
     * This is an extension on LazyItemScope, so it has to be called with both that scope and a
     * SettingsItemContent instance as receivers, for example inside an item block using
     * with(instance).
     */
    @Composable
    fun LazyItemScope.Content() {
        val ctx = LocalContext.current
        // The permission is read directly on each composition and is not kept in Compose state.
        // The row shows whatever was true at the last recomposition, so granting it in system
        // settings only appears once something else recomposes this item.
        val overlayGranted = Settings.canDrawOverlays(ctx)
        SettingSection("Effets visuels", accentColor)
        // Arc-en-ciel
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Mode Arc-en-ciel", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
            // The switch is controlled: it shows appState.isRainbowMode and only flips when the
            // caller changes AppState through onRainbow.
            Switch(appState.isRainbowMode, onCheckedChange = onRainbow,
            colors = SwitchDefaults.colors(checkedThumbColor = Color.Black, checkedTrackColor = accentColor))
        }
        // Aurora
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Aurora", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
            Switch(appState.isAuroraEnabled, onCheckedChange = onAurora,
            colors = SwitchDefaults.colors(checkedThumbColor = Color.Black, checkedTrackColor = accentColor))
        }
        // The intensity and overlay controls exist only while aurora is enabled. Turning aurora
        // off removes them from the composition.
        if (appState.isAuroraEnabled) {
            // The value is converted to a percentage by truncation, so an intensity of 0.456
            // becomes 45.6, which toInt turns into 45%.
            Text("Intensité Aurora: ${(appState.auroraIntensity * 100).toInt()}%",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            // The value range 0 to 1 matches the percentage above. Each drag step passes the new
            // value to onAuroraIntensity, and the thumb follows only once AppState is updated.
            Slider(appState.auroraIntensity, onAuroraIntensity, valueRange = 0f..1f,
            colors = SliderDefaults.colors(thumbColor = accentColor, activeTrackColor = accentColor))
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(if (overlayGranted) accentColor.copy(alpha = 0.12f) else Color(0xFF2A2A2A))
                .clickable(enabled = !overlayGranted) { onRequestOverlay() }
                .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The content description is null, so screen readers skip the icon and rely on the
                // text beside it.
                Icon(if (overlayGranted) Icons.Filled.CheckCircle else Icons.Filled.Layers, null,
                modifier = Modifier.size(18.dp),
                tint = if (overlayGranted) accentColor else Color(0xFFAAAAAA))
                Column(Modifier.weight(1f)) {
                    Text(if (overlayGranted) "Aurora visible sur toutes les apps ✓" else "Activer par-dessus toutes les apps",
                    color = if (overlayGranted) accentColor else Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // The instruction line appears only while permission is missing.
                    if (!overlayGranted) Text("Appuyez pour accorder la permission d'affichage système",
                    color = Color(0xFF888888), fontSize = 11.sp)
                }
            }
        }
    }
}
