/*
 * Shows the local library as a searchable list. The caller owns the query and passes it in on each
 * recomposition. The songs shown are the library filtered by the matching helper defined here,
 * which HomeScreen also uses.
 */
package ch.nuage.elou4n.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ch.nuage.elou4n.models.Song
import ch.nuage.elou4n.ui.components.SongRow

/** Bibliothèque : tous les titres de l'appareil, filtrés par la recherche (titre, artiste, album). */
@Composable
fun LibraryScreen(
    songs: List<Song>,
    currentSong: Song?,
    accent: Color,
    searchQuery: String,
    onSearchChange: (String) -> Unit,
    onSongClick: (Song) -> Unit,
    onLike: (Song) -> Unit,
    isLoading: Boolean,
) {
    // Filtering runs over the whole list on every recomposition.
    val shown = songs.matching(searchQuery)
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = searchQuery,
            onValueChange = onSearchChange,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = SearchFieldSlots.searchPlaceholder,
            leadingIcon = SearchFieldSlots.searchIcon,
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(cursorColor = accent, focusedBorderColor = accent),
        )
        // The order of these cases matters. The spinner appears only while loading with no songs
        // yet, so a rescan keeps the current list on screen. After that, an empty library and a
        // query with no match both show the empty text.
        when {
            isLoading && songs.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = accent)
            }
            shown.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Aucun titre", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> LazyColumn {
                // Rows are keyed by song id, so ids must be unique within the list.
                items(shown, key = { it.id }) { song ->
                    SongRow(song, song.id == currentSong?.id, accent, { onSongClick(song) }, { onLike(song) })
                }
            }
        }
    }
}

/** The songs whose title, artist or album holds [query]; all of them for a blank query. */
internal fun List<Song>.matching(query: String): List<Song> {
    // Trimming lets " beat " match the title "Beatles", because contains ignores case. A blank
    // query returns the same list object, unfiltered.
    val q = query.trim()
    return if (q.isEmpty()) this else filter { s -> listOf(s.title, s.artist, s.album).any { it.contains(q, ignoreCase = true) } }
}
