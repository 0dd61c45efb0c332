/*
 * Wraps content in a dark Material 3 theme. Its primary colour comes from the accent hex and its
 * secondary is that accent at 30% alpha, while the other roles use fixed colours.
 */
package ch.nuage.elou4n.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun Elou4nTheme(
    accentHex: String = "#1DB954",
    content: @Composable () -> Unit,
) {
    // An unparsable hex gives the SpotifyGreen accent rather than an error.
    val colors = buildAccentColors(accentHex)

    val colorScheme = darkColorScheme(
        primary         = colors.accent,
        onPrimary       = Color.Black,
        secondary       = colors.accentDim,
        background      = colors.background,
        onBackground    = OnSurface,
        surface         = colors.surface,
        onSurface       = OnSurface,
        surfaceVariant  = colors.surfaceVariant,
        onSurfaceVariant = OnSurfaceVariant,
    )

    MaterialTheme(colorScheme = colorScheme, content = content)
}
