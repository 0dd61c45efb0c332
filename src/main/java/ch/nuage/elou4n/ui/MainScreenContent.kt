/*
 * Draws a player bar above a navigation bar in one column. Invoke runs during composition and
 * reads the held states, so a change to any of them recomposes this content. The player bar gets
 * plain values plus callbacks that send each action to the view model. The navigation bar gets the
 * accent, the online and screen states, the tap-time list and the view model.
 */
package ch.nuage.elou4n.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ch.nuage.elou4n.MainViewModel
import ch.nuage.elou4n.Screen
import ch.nuage.elou4n.models.AppState
import ch.nuage.elou4n.models.Song
import ch.nuage.elou4n.ui.components.PlayerBar

/**
 * Only showNowPlaying is written here, and only to set it true; onlineTapTimes is not touched
 * here.
 */
internal class MainScreenContent(
    private val accent: Color,
    private val vm: MainViewModel,
    private val currentSong: State<Song?>,
    private val isPlaying: State<Boolean>,
    private val position: State<Long>,
    private val duration: State<Long>,
    private val appState: State<AppState>,
    private val showNowPlaying: MutableState<Boolean>,
    private val isSecretOnline: State<Boolean>,
    private val screen: State<Screen>,
    private val onlineTapTimes: MutableList<Long>,
) {
    @Composable
    operator fun invoke() {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Reading each value once here gives the player bar one consistent snapshot for this
        // composition.
        val song = currentSong.value
        val playing = isPlaying.value
        val pos = position.value
        val dur = duration.value
        // Both fields come from the same AppState value, so a change to any AppState field
        // recomposes this.
        val repeatMode = appState.value.repeatMode
        val shuffled = appState.value.isShuffled
        // The like callback reads currentSong when tapped, not the captured song, and does nothing
        // when it is null. The now-playing callback is remembered against the State object, so it
        // survives recompositions, and it checks for a current song only when tapped.
        PlayerBar(
            song = song,
            isPlaying = playing,
            position = pos,
            duration = dur,
            accent = accent,
            repeatMode = repeatMode,
            isShuffled = shuffled,
            onTogglePlay = MainScreenTogglePlayPause(vm),
            onNext = MainScreenNext(vm),
            onPrev = MainScreenPrev(vm),
            onSeek = MainScreenSeekTo(vm),
            onToggleLike = { currentSong.value?.let(vm::toggleLike) },
            onToggleRepeat = MainScreenToggleRepeat(vm),
            onToggleShuffle = MainScreenToggleShuffle(vm),
            onOpenNowPlaying = remember(currentSong) { { if (currentSong.value != null) showNowPlaying.value = true } }
        )
        // The container color is a fixed near-black; only the content takes the accent.
        NavigationBar(
            containerColor = Color(0xFF0A0A0A),
            contentColor = accent,
            tonalElevation = 0.dp
        ) {
            // The tap-time list is handed through as is; the navigation items record the taps in it.
            navigationBarItems(accent, isSecretOnline, screen, onlineTapTimes, vm)
        }
    }
    }
}
