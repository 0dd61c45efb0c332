/*
 * Renders one new-releases song row by index, wiring play and like callbacks to that song and
 * following it with a faint divider.
 */
package ch.nuage.elou4n.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.nuage.elou4n.models.Song
import ch.nuage.elou4n.ui.components.SongRow

internal class NewReleasesSongItem(val items: List<Song>, val currentSong: Song?, val accentColor: Color, val onPlay: (Song) -> Unit, val onLike: (Song) -> Unit) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if index falls outside items.
        val song = items[index]
        // The row is marked current when the ids match; with a null currentSong, the id is
        // compared against null.
        SongRow(song, song.id == currentSong?.id, accentColor, PlaySongAction(onPlay, song), LikeSongAction(onLike, song))
        androidx.compose.material3.HorizontalDivider(Modifier.padding(horizontal = 16.dp), 0.5.dp, Color.White.copy(alpha = 0.04f))
    }
}
