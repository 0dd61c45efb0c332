/*
 * Shows the given songs as a scrolling list of rows, or a centered message when the list is empty,
 * and passes play and like taps back to the caller through the two callbacks.
 */
package ch.nuage.elou4n.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.nuage.elou4n.models.Song
import ch.nuage.elou4n.ui.components.SongRow

@Composable
fun LikedScreen(songs: List<Song>, currentSong: Song?, accentColor: Color, onPlay: (Song) -> Unit, onLike: (Song) -> Unit) {
    // An empty list composes only the message, with no list.
    if (songs.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Aucun titre aimé", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn {
                // A row is marked current when its id equals currentSong's id, so a null
                // currentSong marks none; each row, the last included, is followed by a thin,
                // faint divider.
                items(songs) { song -> SongRow(song, song.id == currentSong?.id, accentColor,
                    { onPlay(song) }, { onLike(song) }); HorizontalDivider(thickness=0.5.dp, color=Color.White.copy(alpha=0.05f)) } } }
}
