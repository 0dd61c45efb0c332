/*
 * Drives a search-and-download flow for videos. The query text is kept locally, and the search
 * button hands it to the caller. The caller supplies the results, the searching flag, and download
 * states and errors keyed by videoId. Each result row picks its button or status text from that
 * state, so the caller moves a video through the states and the screen only redraws.
 */
package ch.nuage.elou4n.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ch.nuage.elou4n.models.YoutubeVideo
import ch.nuage.elou4n.models.YtDownloadState
import ch.nuage.elou4n.ui.theme.LocalAccessibility
import coil.compose.AsyncImage

/** YouTube : recherche, puis téléchargement de l'audio d'un résultat. */
@Composable
fun YoutubeScreen(
    results: List<YoutubeVideo>,
    searching: Boolean,
    downloadStates: Map<String, YtDownloadState>,
    downloadErrors: Map<String, String>,
    accent: Color,
    onSearch: (String) -> Unit,
    onDownload: (YoutubeVideo) -> Unit,
) {
    // remember keeps the typed query across recompositions, but not after the screen leaves the
    // composition.
    val query = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query.value, onValueChange = { query.value = it }, modifier = Modifier.weight(1f),
                placeholder = { Text("Rechercher sur YouTube") }, singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(cursorColor = accent, focusedBorderColor = accent),
            )
            Spacer(Modifier.width(8.dp))
            // The button is disabled for a blank query and while a search runs, so it cannot start
            // overlapping searches. The query is passed on untrimmed.
            Button(onClick = { onSearch(query.value) }, enabled = query.value.isNotBlank() && !searching,
                colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text("Chercher", color = Color.Black) }
        }
        // The bar appears while a search runs; the list below still shows whatever results the
        // caller passes in.
        if (searching) LinearProgressIndicator(Modifier.fillMaxWidth(), color = accent)
        LazyColumn {
            // A video with no entry in downloadStates counts as IDLE, and one with no entry in
            // downloadErrors gets null.
            items(results, key = { it.videoId }) { video ->
                YoutubeResultRow(video, downloadStates[video.videoId] ?: YtDownloadState.IDLE, downloadErrors[video.videoId],
                    accent) { onDownload(video) }
            }
        }
    }
}

@Composable
internal fun YoutubeResultRow(
    result: YoutubeVideo, state: YtDownloadState, errorMsg: String?, accentColor: Color, onDownload: () -> Unit,
) {
    val cfg = LocalAccessibility.current
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The thumbnail loads asynchronously, and the dark background fills the 64 dp box until it
        // arrives or if it fails.
        AsyncImage(model = result.thumbnailUrl, contentDescription = null, modifier = Modifier.size(64.dp).background(Color(0xFF1E1E1E)))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(result.title, color = Color.White, fontSize = cfg.bodySp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("${result.author} · ${result.durationDisplay}", color = Color(0xFF999999), fontSize = cfg.captionSp)
            // The message shows only in the ERROR state, so a stale message stays hidden once the
            // state moves on.
            if (state == YtDownloadState.ERROR && errorMsg != null) {
                Text(errorMsg, color = Color(0xFFEF5350), fontSize = cfg.captionSp)
            }
        }
        // A failed download may be tried again.
        when (state) {
            YtDownloadState.IDLE, YtDownloadState.ERROR -> TextButton(onClick = onDownload) {
                Text(if (state == YtDownloadState.ERROR) "Réessayer" else "Télécharger", color = accentColor)
            }
            // While the stream is being looked up or downloaded, the row shows text instead of a
            // button, so the same video cannot be started twice from this row.
            YtDownloadState.LOADING_URL -> Text("Recherche du flux…", color = Color.Gray, fontSize = cfg.captionSp)
            YtDownloadState.DOWNLOADING -> Text("Téléchargement…", color = Color.Gray, fontSize = cfg.captionSp)
            // DONE has no button either, so a finished download cannot be repeated from this row.
            YtDownloadState.DONE -> Text("Téléchargé ✓", color = accentColor, fontSize = cfg.captionSp)
        }
    }
}
