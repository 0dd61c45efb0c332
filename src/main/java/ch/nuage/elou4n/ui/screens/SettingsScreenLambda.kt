package ch.nuage.elou4n.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ch.nuage.elou4n.models.AppState

/**
 * Wraps the settings screen and its inputs as a composable lambda with no parameters, so the
 * screen can be handed on as a content slot while keeping everything it was built with.
 */
internal class SettingsScreenLambda(
    private val appState: AppState,
    private val accentColor: Color,
    private val customColorInput: String?,
    private val onAction1: (String) -> Unit,
    private val onAction2: (Float) -> Unit,
    private val onAction3: (Float) -> Unit,
    private val onAction4: (Int) -> Unit,
    private val onAction5: (Boolean) -> Unit,
    private val onAction6: (Boolean) -> Unit,
    private val onAction7: (Float) -> Unit,
    private val onAction8: () -> Unit,
    private val onAction9: (Boolean) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments are passed by position, so this order must match the parameter order of
        // SettingsScreen.
        SettingsScreen(
            appState,
            accentColor,
            customColorInput,
            onAction1,
            onAction2,
            onAction3,
            onAction4,
            onAction5,
            onAction6,
            onAction7,
            onAction8,
            onAction9
        )
    }
}
