/*
 * Holds two composable lambdas that draw the skip-previous and skip-next icons at 26 dp in light
 * gray with a null content description. Callers can pass them straight in as slot content without
 * building the icons again.
 */
package ch.nuage.elou4n.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object PlayerBarIcons {
    val skipPrevious: @Composable () -> Unit = {
        Icon(Icons.Filled.SkipPrevious, null, Modifier.size(26.dp), tint = Color(0xFFDDDDDD))
    }
    val skipNext: @Composable () -> Unit = {
        Icon(Icons.Filled.SkipNext, null, Modifier.size(26.dp), tint = Color(0xFFDDDDDD))
    }
}
