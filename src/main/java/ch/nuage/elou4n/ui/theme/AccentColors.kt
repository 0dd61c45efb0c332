/*
 * Holds the colour set built from one accent by buildAccentColors.
 */
package ch.nuage.elou4n.ui.theme

import androidx.compose.ui.graphics.Color

data class AccentColors(
    val accent: Color,
    val accentDim: Color,
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
)
