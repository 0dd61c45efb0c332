/*
 * Renders the header row of a lazy home list: the app title in the accent color and a line of song
 * counts, with both text sizes taken from the accessibility config.
 */
package ch.nuage.elou4n.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.nuage.elou4n.models.Song
import ch.nuage.elou4n.ui.theme.AccessibilityConfig

/**
 * The colors, sizes and both song lists are fixed when the item is built, and the counts are read
 * from these lists each time the item is composed.
 */
class HomeHeaderItem(
    private val accentColor: Color,
    private val accessibilityConfig: AccessibilityConfig,
    private val localSongs: List<Song>,
    private val onlineSongs: List<Song>
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    // En-tête
    Box(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
      propagateMinConstraints = false,
      contentAlignment = Alignment.TopStart,
    ) {
      Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
      ) {
        Text(
          text = "Elou4n",
          color = accentColor,
          fontSize = accessibilityConfig.displaySp,
          fontWeight = FontWeight.ExtraBold,
          letterSpacing = (-0.5).sp,
        )
        // The total is the sum of both list sizes, so 3 local and 5 online songs read "8 titres •
        // 3 locaux · 5 en ligne".
        Text(
          text =
            "${localSongs.size + onlineSongs.size} titres • ${localSongs.size} locaux · ${onlineSongs.size} en ligne",
          color = Color(0xFF888888),
          fontSize = accessibilityConfig.bodySmSp,
        )
      }
    }
  }
}
