/*
 * Draws the system-update icon at 32 dp, tinted with the accent colour passed to the constructor.
 */
package ch.nuage.elou4n.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class UpdateIcon(private val accent: Color) {
            @Composable
            operator fun invoke() {
                // With contentDescription set to null, accessibility services treat the icon as
                // decorative and announce nothing for it.
                Icon(
                    Icons.Default.SystemUpdate,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = accent
                )
            }
        }
