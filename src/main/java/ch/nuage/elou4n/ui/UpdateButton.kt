/*
 * Draws the install-update button in the accent colour; it calls vm.installUpdate on click and is
 * gated by the update-progress state.
 */
package ch.nuage.elou4n.ui

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

import ch.nuage.elou4n.MainViewModel

private class UpdateButton(
            private val vm: MainViewModel,
            private val accent: Color,
            private val updateProgress: State<Int>
        ) {
            @Composable
            operator fun invoke() {
                // For example, a progress of -1 enables the button, while 0 or 57 disables it, so
                // a second install cannot start during a download.
                Button(
                    onClick = { vm.installUpdate() },
                    // A negative progress means no download is running
                    enabled = (updateProgress.value < 0),
                    colors = ButtonDefaults.buttonColors(containerColor = accent),
                    content = installButtonLabel()
                )
            }
        }
