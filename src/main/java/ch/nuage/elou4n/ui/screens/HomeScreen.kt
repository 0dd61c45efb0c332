/*
 * Builds the home feed as a single LazyColumn. A header and a search field always come first. When
 * the remembered search text is not blank, the rest of the list is the local and online songs that
 * match it. Otherwise the liked, never-played and new-release sections follow, then the 20 newest
 * local songs, with see-all links to the liked list and the library. SectionHeader and
 * LargeHorizontalCards draw a titled header and a scrolling row of cards. SearchFieldSlots
 * supplies the placeholder and icon that LibraryScreen's search field uses.
 */
package ch.nuage.elou4n.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.nuage.elou4n.Screen
import ch.nuage.elou4n.models.Song
import ch.nuage.elou4n.ui.theme.LocalAccessibility

/**
 * Accueil : en-tête, recherche, cartes « Aimés » et « À découvrir », puis les titres récemment
 * ajoutés. Une recherche remplace les sections par les titres trouvés.
 */
@Composable
fun HomeScreen(
    songs: List<Song>,
    onlineSongs: List<Song>,
    currentSong: Song?,
    accent: Color,
    onSongClick: (Song) -> Unit,
    onLike: (Song) -> Unit,
    onSeeAll: (Screen) -> Unit,
) {
    // remember keeps the text across recompositions only; it is lost once the screen leaves the
    // composition.
    val search = remember { mutableStateOf("") }
    // Search covers local and online songs together.
    val all = songs + onlineSongs
    val header = HomeHeaderItem(accent, LocalAccessibility.current, songs, onlineSongs)
    val searchField = HomeSearchField(accent, search)
    LazyColumn(Modifier.fillMaxSize()) {
        item { header(this) }
        item { searchField(this) }
        // isNotBlank agrees with the trim inside matching, so a query made only of spaces shows
        // the sections and not every song.
        if (search.value.isNotBlank()) {
            val found = all.matching(search.value)
            val keyOf = HomeScreenKeyFn({ (it as Song).id }, found)
            // The row classes are called directly: Compose gives a class no composable function-type bridge.
            val row = HomeScreenSongItem(found, currentSong, accent, onSongClick, onLike)
            // keyOf must return a non-null key for every index, since !! throws otherwise, and the
            // keys of a lazy list must be unique across that list.
            items(found.size, { keyOf(it)!! }, HomeScreenContentTypeFn(HomeScreenNullKey(), found)) { row(this, it) }
        } else {
            // Liked songs come from both sources, but the never-played ones come only from local
            // songs.
            likedSongsSection(accent, all.filter { it.isLiked }, currentSong, onSongClick)
            item { SeeAll(accent) { onSeeAll(Screen.LIKED) } }
            // Never played yet.
            untestedSongsSection(accent, songs.filter { it.playCount == 0 }.take(20), currentSong, onSongClick)
            newReleasesSection(accent)
            // MediaStore numbers its rows in the order the files were added, so the highest ids are the newest.
            val newest = songs.sortedByDescending { it.id.substringAfterLast('/').toLongOrNull() ?: 0L }.take(20)
            val keyOf = NewReleasesKeyFn({ (it as Song).id }, newest)
            val row = NewReleasesSongItem(newest, currentSong, accent, onSongClick, onLike)
            items(newest.size, { keyOf(it)!! }, NewReleasesContentTypeFn(NewReleasesNullKey(), newest)) { row(this, it) }
            item { SeeAll(accent) { onSeeAll(Screen.LIBRARY) } }
        }
    }
}

@Composable
private fun SeeAll(accent: Color, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.padding(horizontal = 8.dp)) { Text("Tout voir", color = accent) }
}

@Composable
internal fun SectionHeader(title: String, icon: ImageVector, accentColor: Color) {
    Row(Modifier.padding(horizontal = 20.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = accentColor, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(title, color = Color.White, fontSize = LocalAccessibility.current.titleSp, fontWeight = FontWeight.Bold)
    }
}

/** Une rangée défilante de cartes ; toucher une carte lance son titre. */
@Composable
internal fun LargeHorizontalCards(songs: List<Song>, currentSong: Song?, accentColor: Color, onPlay: (Song) -> Unit) {
    val cfg = LocalAccessibility.current
    // Cards are 140 dp wide with 12 dp gaps between them. The side padding lets the first and last
    // cards scroll clear of the edges.
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        val keyOf = LargeCardsKeyFn({ (it as Song).id }, songs)
        items(songs.size, { keyOf(it)!! }, { LargeCardsNullKey()(songs[it]) }) { i ->
            val song = songs[i]
            // The click action is built from onPlay and this card's song.
            Column(Modifier.width(140.dp).clickable(onClick = LargeCardPlayAction(onPlay, song))) {
                // Comparing ids rather than objects marks the playing song even when its Song
                // instance is a different one.
                Box(
                    Modifier.size(140.dp).clip(RoundedCornerShape(12.dp))
                        .background(if (song.id == currentSong?.id) accentColor.copy(alpha = 0.35f) else Color(0xFF1E1E1E)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.MusicNote, null, tint = accentColor, modifier = Modifier.size(48.dp)) }
                Text(song.title, color = Color.White, fontSize = cfg.bodySmSp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(song.artist, color = Color(0xFF999999), fontSize = cfg.captionSp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * The slot lambdas live in an object, so the same instances are reused on every recomposition.
 * LibraryScreen passes them to its search field.
 */
internal object SearchFieldSlots {
    val searchPlaceholder: @Composable () -> Unit = { Text("Rechercher un titre, un artiste…") }
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, contentDescription = null) }
}
