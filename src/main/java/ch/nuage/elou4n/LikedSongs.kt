package ch.nuage.elou4n

import ch.nuage.elou4n.models.AppState
import ch.nuage.elou4n.models.Song

// Liked songs in the order of the liked ids, skipping ids with no known song
fun likedSongs(localSongs: List<Song>, onlineSongs: List<Song>, state: AppState): List<Song> {
    // When ids collide, associateBy keeps the last song, so the online entry wins.
    val byId = (localSongs + onlineSongs).associateBy { it.id }
    return state.likedSongIds.mapNotNull { byId[it] }
}
