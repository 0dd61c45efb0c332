/*
 * Draws the mini player: a seek slider above a row with the song's text and six control buttons.
 * It keeps no state of its own. Every value comes in as a parameter and every action goes out
 * through a callback, so the caller decides what a tap changes and passes the new values back in.
 */
package ch.nuage.elou4n.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.nuage.elou4n.models.RepeatMode
import ch.nuage.elou4n.models.Song
import ch.nuage.elou4n.ui.theme.LocalAccessibility

/** Bar above the navigation: the current song, its position and the playback controls. Empty with no song. */
@Composable
fun PlayerBar(
    song: Song?, isPlaying: Boolean, position: Long, duration: Long, accent: Color,
    repeatMode: RepeatMode, isShuffled: Boolean,
    onTogglePlay: () -> Unit, onNext: () -> Unit, onPrev: () -> Unit, onSeek: (Long) -> Unit,
    onToggleLike: () -> Unit, onToggleRepeat: () -> Unit, onToggleShuffle: () -> Unit, onOpenNowPlaying: () -> Unit,
) {
    // Returning before any layout draws nothing, so the bar takes no space when no song is loaded.
    if (song == null) return
    // Text sizes come from the accessibility settings that the theme provides.
    val cfg = LocalAccessibility.current
    // A tap anywhere on the bar opens the now-playing view. The slider and the buttons inside
    // handle their own touches, so those touches never reach this click.
    Column(Modifier.fillMaxWidth().background(Color(0xFF141414)).clickable(onClick = onOpenNowPlaying)) {
        // The slider works in 0..1. Example: position 30000 of duration 120000 shows 0.25, and
        // dragging to 0.5 seeks to 60000. A zero duration shows 0 and ignores drags, which avoids
        // a division by zero. onValueChange fires all through a drag, so onSeek is called many
        // times per drag.
        Slider(
            value = if (duration > 0) position.toFloat() / duration else 0f,
            onValueChange = { f -> if (duration > 0) onSeek((duration * f).toLong()) },
            modifier = Modifier.fillMaxWidth().height(20.dp).padding(horizontal = 8.dp),
            colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent, inactiveTrackColor = Color(0xFF2A2A2A)),
        )
        Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text the width the buttons leave free, so a long title ends in
            // an ellipsis instead of pushing the buttons off the row.
            Column(Modifier.weight(1f)) {
                Text(song.title, color = Color.White, fontSize = cfg.bodySp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${song.artist} · ${formatMs(position)} / ${formatMs(duration)}", color = Color(0xFF999999),
                    fontSize = cfg.captionSp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = onToggleLike) {
                // The icon and its label flip with the liked state, so the label names the action
                // a tap will perform.
                Icon(if (song.isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    if (song.isLiked) "Retirer des favoris" else "Ajouter aux favoris",
                    tint = if (song.isLiked) Color.Red else Color.Gray)
            }
            IconButton(onClick = onToggleShuffle) {
                // The icon never changes; only the accent tint shows that shuffle is on.
                Icon(Icons.Filled.Shuffle, "Lecture aléatoire", tint = if (isShuffled) accent else Color.Gray)
            }
            // The label is set on the button through semantics, because the content comes from
            // PlayerBarIcons and not from an Icon with a description here.
            IconButton(onClick = onPrev, Modifier.semantics { contentDescription = "Morceau précédent" }, content = PlayerBarIcons.skipPrevious)
            IconButton(onClick = onTogglePlay) {
                // The icon shows the action a tap will take: pause while playing, play otherwise.
                Icon(if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (isPlaying) "Pause" else "Lecture", tint = accent)
            }
            IconButton(onClick = onNext, Modifier.semantics { contentDescription = "Morceau suivant" }, content = PlayerBarIcons.skipNext)
            IconButton(onClick = onToggleRepeat) {
                // RepeatMode.ONE gets its own icon, and any mode other than NONE is tinted with
                // the accent.
                Icon(if (repeatMode == RepeatMode.ONE) Icons.Filled.RepeatOne else Icons.Filled.Repeat, "Répétition",
                    tint = if (repeatMode != RepeatMode.NONE) accent else Color.Gray)
            }
        }
    }
}
