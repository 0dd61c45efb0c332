/*
 * Adds the to-discover block as a single lazy-list item: a header, the large horizontal cards of
 * the untested songs, then 28 dp spacing.
 */
package ch.nuage.elou4n.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.nuage.elou4n.models.Song

internal fun LazyListScope.untestedSongsSection(
    accentColor: Color,
    untested: List<Song>,
    currentSong: Song?,
    onPlay: (Song) -> Unit
) {
    // Because this is one item, the header and cards scroll together; an empty untested list is
    // not filtered out here.
    item {
        SectionHeader("À découvrir", Icons.Default.Explore, accentColor)
        LargeHorizontalCards(untested, currentSong, accentColor, onPlay)
        Spacer(Modifier.height(28.dp))
    }
}
