/*
 * Mirrors player events into MainViewModel state: the playing flag, the current song, play counts
 * and the repeat and shuffle settings, the last two followed by a deferred save.
 */
package ch.nuage.elou4n

import androidx.media3.common.MediaItem
import androidx.media3.common.Player

import ch.nuage.elou4n.models.RepeatMode

class PlayerListener(private val viewModel: MainViewModel) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
            viewModel._isPlaying.value = isPlaying
            viewModel.updateAuroraOverlay()
            if (isPlaying) viewModel.startListenTracking() else viewModel.stopListenTracking()
        }

    override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
            item?.mediaId?.let { id ->
                val song = viewModel._songs.value.find { it.id == id } ?: viewModel._onlineSongs.value.find { it.id == id }
                viewModel._currentSong.value = song
                viewModel.updateCurrentInState(id)
                // A transition caused by replacing the playlist is not counted as a play.
                song?.let { if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) viewModel.incrementPlayCount(it) }
            }
        }

    override fun onRepeatModeChanged(repeatMode: Int) {
            // Any player repeat constant other than ONE or ALL maps to NONE.
            viewModel._appState.value = viewModel._appState.value.copy(repeatMode = when (repeatMode) {
                Player.REPEAT_MODE_ONE -> RepeatMode.ONE
                Player.REPEAT_MODE_ALL -> RepeatMode.ALL
                else -> RepeatMode.NONE
            })
            viewModel.deferSave()
        }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
            viewModel._appState.value = viewModel._appState.value.copy(isShuffled = shuffleModeEnabled)
            viewModel.deferSave()
        }
}
