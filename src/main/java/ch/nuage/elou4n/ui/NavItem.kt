package ch.nuage.elou4n.ui

import androidx.compose.ui.graphics.vector.ImageVector
import ch.nuage.elou4n.Screen

// --- Model ------------------------------------------------------------------

internal data class NavItem(
    val screen: Screen,
    val icon: ImageVector,
    val label: String,
)
