/*
 * Adds the liked-songs block to a lazy list as a single item: a header, then the large horizontal
 * cards, then spacing.
 */
package ch.nuage.elou4n.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.nuage.elou4n.models.Song

internal fun LazyListScope.likedSongsSection(
    accentColor: Color,
    liked: List<Song>,
    currentSong: Song?,
    onPlay: (Song) -> Unit
) {
    // One item holds all three parts, so they scroll together; an empty liked list is still passed
    // on.
    item {
        SectionHeader("Aimés", Icons.Default.Favorite, accentColor)
        LargeHorizontalCards(liked, currentSong, accentColor, onPlay)
        Spacer(Modifier.height(28.dp))
    }
}
