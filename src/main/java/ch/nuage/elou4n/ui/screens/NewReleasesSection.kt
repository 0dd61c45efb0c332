/*
 * Adds the new-releases header, with an 8 dp gap below it, as one lazy-list item.
 */
package ch.nuage.elou4n.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Emits no song rows; they must be added to the list separately.
 */
internal fun LazyListScope.newReleasesSection(
    accentColor: Color
) {
    item {
        SectionHeader("Récemment ajoutés", Icons.Default.NewReleases, accentColor)
        Spacer(Modifier.height(8.dp))
    }
}
