/*
 * Draws a text button that calls vm.dismissUpdate when clicked; its label comes from
 * dismissButtonLabel().
 */
package ch.nuage.elou4n.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import ch.nuage.elou4n.MainViewModel

private class UpdateDismissButton(private val vm: MainViewModel) {
            @Composable
            operator fun invoke() {
                TextButton(
                    onClick = { vm.dismissUpdate() },
                    content = dismissButtonLabel()
                )
            }
        }
