package ch.nuage.elou4n.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ch.nuage.elou4n.models.Song

/** Récents : les titres écoutés, du plus récent au plus ancien. */
@Composable
fun RecentScreen(songs: List<Song>, currentSong: Song?, accent: Color, onSongClick: (Song) -> Unit, onLike: (Song) -> Unit) {
    // The list is shown in the order given; newest-first must come from the caller.
    SongListScreen(songs, "Aucune écoute récente", currentSong, accent, onSongClick, onLike)
}
