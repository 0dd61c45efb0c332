/*
 * Wraps SettingsScreen in an object that implements a no-argument composable function type,
 * storing the state, accent colour, optional remote version and every settings callback as
 * constructor fields. Invoking it forwards all of them unchanged to SettingsScreen, so the screen
 * can be passed where a composable lambda is expected.
 */
package ch.nuage.elou4n.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ch.nuage.elou4n.models.AppState

internal class SettingsScreenLambda(
    private val appState: AppState,
    private val accentColor: Color,
    private val remoteVersion: String?,
    private val onAccentColor: (String) -> Unit,
    private val onSpeed: (Float) -> Unit,
    private val onPitch: (Float) -> Unit,
    private val onBassGain: (Int) -> Unit,
    private val onRainbow: (Boolean) -> Unit,
    private val onAurora: (Boolean) -> Unit,
    private val onAuroraIntensity: (Float) -> Unit,
    private val onRequestOverlay: () -> Unit,
    private val onLargeText: (Boolean) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments are positional, so their order must match SettingsScreen's parameters.
        // Swapping two callbacks of the same type, such as onSpeed and onPitch or onRainbow and
        // onAurora, would still compile.
        SettingsScreen(
            appState,
            accentColor,
            remoteVersion,
            onAccentColor,
            onSpeed,
            onPitch,
            onBassGain,
            onRainbow,
            onAurora,
            onAuroraIntensity,
            onRequestOverlay,
            onLargeText
        )
    }
}
