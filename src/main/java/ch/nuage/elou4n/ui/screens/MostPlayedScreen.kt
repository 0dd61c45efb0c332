/*
 * Shows a ranked list of the most played songs on top of SongListScreen, the shared list shell
 * that the recent and online screens also use. The rank is the song's position in the list as
 * given, so the caller must pass the songs already sorted.
 */
package ch.nuage.elou4n.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.nuage.elou4n.models.Song
import ch.nuage.elou4n.ui.components.SongRow
import ch.nuage.elou4n.ui.theme.LocalAccessibility

/** Top : les titres les plus écoutés avec leur nombre d'écoutes ; showNumbers ajoute le rang. */
@Composable
fun MostPlayedScreen(
    songs: List<Song>, currentSong: Song?, accent: Color,
    onSongClick: (Song) -> Unit, onLike: (Song) -> Unit, showNumbers: Boolean = true,
) {
    SongListScreen(songs, "Aucune écoute pour l'instant", currentSong, accent, onSongClick, onLike) { i, song ->
        if (showNumbers) Text("${i + 1}", color = accent, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 16.dp))
        // playCountDisplay is shown as it is given, followed by ×.
        Text("${song.playCountDisplay} ×", color = accent, fontSize = LocalAccessibility.current.captionSp,
            modifier = Modifier.padding(horizontal = 8.dp))
    }
}

/** A list of SongRows with a text when empty; extra is drawn before each row. */
@Composable
internal fun SongListScreen(
    songs: List<Song>, emptyText: String, currentSong: Song?, accent: Color,
    onSongClick: (Song) -> Unit, onLike: (Song) -> Unit,
    extra: (@Composable (Int, Song) -> Unit)? = null,
) {
    // Returning early keeps the LazyColumn out of the layout when there is nothing to list.
    if (songs.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(emptyText, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    LazyColumn {
        // The index passed to extra is the song's position in songs, and the rank shown above
        // comes from it.
        itemsIndexed(songs, key = { _, s -> s.id }) { i, song ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                extra?.invoke(i, song)
                // Weight 1f gives the song row the width left after extra, whatever extra draws.
                Box(Modifier.weight(1f)) {
                    SongRow(song, song.id == currentSong?.id, accent, { onSongClick(song) }, { onLike(song) })
                }
            }
        }
    }
}
