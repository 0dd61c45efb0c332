/*
 * Supplies AccessibilityConfig to the composition and defaults to normal text size when none is
 * provided.
 */
package ch.nuage.elou4n.ui.theme

import androidx.compose.runtime.compositionLocalOf

val LocalAccessibility = compositionLocalOf { AccessibilityConfig() }
