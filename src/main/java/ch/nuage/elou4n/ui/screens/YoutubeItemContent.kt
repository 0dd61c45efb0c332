/*
 * Renders one row of a lazy list of YouTube videos. Given an index, it looks up the video, then
 * finds that video's download state and error by its videoId. It passes them to YoutubeResultRow
 * along with a download callback bound to that one video.
 */
package ch.nuage.elou4n.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import ch.nuage.elou4n.models.YoutubeVideo
import ch.nuage.elou4n.models.YtDownloadState

private class YoutubeItemContent(
    private val items: List<YoutubeVideo>,
    private val downloadStates: Map<String, YtDownloadState>,
    private val downloadErrors: Map<String, String?>,
    private val accentColor: Color,
    private val onDownload: (YoutubeVideo) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val video = items[index]
        // A video with no entry in the state map is shown as IDLE.
        val state = downloadStates[video.videoId] ?: YtDownloadState.IDLE
        val error = downloadErrors[video.videoId]
        YoutubeResultRow(
            result = video,
            state = state,
            errorMsg = error,
            accentColor = accentColor,
            onDownload = { onDownload(video) },
        )
    }
}
