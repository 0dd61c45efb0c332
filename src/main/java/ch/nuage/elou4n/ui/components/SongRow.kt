/*
 * Renders one tappable song line for the list screens. The caller says whether this is the current
 * song, and if so the row is tinted and the title takes the accent colour. The duration appears
 * only when it is known, and the heart button reports likes through its own callback, separate
 * from the row tap.
 */
package ch.nuage.elou4n.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.nuage.elou4n.models.Song
import ch.nuage.elou4n.ui.theme.LocalAccessibility

/** One song of a list: title, artist and duration; the heart likes or unlikes it. */
@Composable
fun SongRow(song: Song, isCurrent: Boolean, accentColor: Color, onClick: () -> Unit, onLike: () -> Unit) {
    val cfg = LocalAccessibility.current
    // clickable comes before padding, so the padded area also responds to taps.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (isCurrent) accentColor.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(start = 16.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the texts take the width left over, so the duration and the heart always
        // stay visible.
        Column(Modifier.weight(1f)) {
            Text(song.title, color = if (isCurrent) accentColor else Color.White, fontSize = cfg.bodySp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(song.artist, color = Color(0xFF999999), fontSize = cfg.captionSp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Online songs have no known duration.
        if (song.durationMs > 0) Text(song.durationString, color = Color(0xFF999999), fontSize = cfg.captionSp)
        // The IconButton consumes its own click, so liking a song does not also fire the row's
        // onClick.
        IconButton(onClick = onLike) {
            Icon(
                if (song.isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = if (song.isLiked) "Retirer des favoris" else "Ajouter aux favoris",
                tint = if (song.isLiked) Color.Red else Color.Gray,
            )
        }
    }
}
