/*
 * Lists the server's songs with a reload button and a download button for each song. The list and
 * all download progress come from the caller. The screen only reads each song's isDownloaded and
 * isDownloading flags and reports taps through callbacks.
 */
package ch.nuage.elou4n.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.nuage.elou4n.models.Song
import ch.nuage.elou4n.ui.theme.LocalAccessibility

/** Online : les titres du serveur ; chacun se lit, s'aime ou se télécharge. */
@Composable
fun OnlineScreen(
    songs: List<Song>, currentSong: Song?, accent: Color,
    onLoad: () -> Unit, onSongClick: (Song) -> Unit, onDownload: (Song) -> Unit, onLike: (Song) -> Unit,
) {
    // The list is loaded each time the screen opens; the button reloads it.
    LaunchedEffect(Unit) { onLoad() }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(start = 20.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The count is the size of the list passed in.
            Text("En ligne · ${songs.size} titres", color = accent, fontSize = LocalAccessibility.current.titleSp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onLoad) { Icon(Icons.Filled.Refresh, "Actualiser", tint = accent) }
        }
        // Weight 1f gives the list all the height below the header row.
        Box(Modifier.weight(1f)) {
            SongListScreen(songs, "Aucun titre en ligne", currentSong, accent, onSongClick, onLike) { _, song ->
                val state = when {
                    song.isDownloaded -> "✓"
                    song.isDownloading -> "…"
                    else -> "⬇"
                }
                TextButton(onClick = { onDownload(song) }, enabled = !song.isDownloaded && !song.isDownloading) {
                    Text(state, color = accent)
                }
            }
        }
    }
}
