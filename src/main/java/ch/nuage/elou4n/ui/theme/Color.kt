/*
 * Defines the fixed dark theme colours and a list of named accent presets given as hex strings.
 * buildAccentColors turns a hex string into an AccentColors set in which only the accent and its
 * dimmed copy vary.
 */
package ch.nuage.elou4n.ui.theme

import androidx.compose.ui.graphics.Color

val SpotifyGreen     = Color(0xFF1DB954)
val DarkBackground   = Color(0xFF0A0A0A)
val SurfaceColor     = Color(0xFF161616)
val SurfaceVariant   = Color(0xFF1E1E1E)
val OnSurface        = Color(0xFFFFFFFF)
val OnSurfaceVariant = Color(0xFFB0B0B0)

val PresetColors = listOf(
    "#1DB954" to "Spotify Green",
    "#2196F3" to "Blue",
    "#9C27B0" to "Violet",
    "#00BCD4" to "Cyan",
    "#F44336" to "Red",
    "#E91E63" to "Pink",
    "#FF9800" to "Orange",
    "#FFC107" to "Amber",
    "#8BC34A" to "Light Green",
    "#FF5722" to "Deep Orange",
    "#FFFFFF" to "White",
    "#607D8B" to "Blue Grey",
)

fun buildAccentColors(hex: String): AccentColors {
    val accent = try {
        // Stripping leading '#' characters and then adding one back accepts input with or without
        // the prefix. Any text that parseColor rejects falls back to SpotifyGreen.
        val clean = hex.trimStart('#')
        Color(android.graphics.Color.parseColor("#$clean"))
    } catch (_: Exception) { SpotifyGreen }

    return AccentColors(
        accent        = accent,
        accentDim     = accent.copy(alpha = 0.3f),
        background    = DarkBackground,
        surface       = SurfaceColor,
        surfaceVariant = SurfaceVariant,
    )
}
