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
 * Holds State handles rather than plain values, so the reads inside invoke make this composition
 * recompose whenever any of them changes.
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
    private val onlineTapTimes: List<Long>,
) {
    @Composable
    operator fun invoke() {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val song = songOf(currentSong)
        val playing = isPlayingOf(isPlaying)
        val pos = positionOf(position)
        val dur = durationOf(duration)
        val repeatMode = appStateOf(appState).repeatMode
        val shuffled = appStateOf(appState).isShuffled
        // Like and open-now-playing read currentSong again at tap time instead of using song, so
        // with no current song a tap does nothing. remember is keyed on the State object rather
        // than its value, so one lambda survives song changes yet still sees the latest song.
        PlayerBar(
            song = song,
            isPlaying = playing,
            position = pos,
            duration = dur,
            accent = accent,
            repeatMode = repeatMode,
            isShuffled = shuffled,
            onTogglePlay = mainScreenAction1(vm),
            onNext = mainScreenAction2(vm),
            onPrev = mainScreenAction3(vm),
            onSeek = mainScreenAction4(vm),
            onToggleLike = { songOf(currentSong)?.let(vm::toggleLike) },
            onToggleRepeat = mainScreenAction6(vm),
            onToggleShuffle = mainScreenAction7(vm),
            onOpenNowPlaying = remember(currentSong) { { if (songOf(currentSong) != null) showNowPlaying.setShowNowPlaying(true) } }
        )
        // Container color is fixed; icons and labels take the accent as their content color.
        NavigationBar(
            containerColor = Color(0xFF0A0A0A),
            contentColor = accent,
            tonalElevation = 0.dp
        ) {
            // The tap-time list is handed through as is; this class never changes it.
            mainScreenNavigationContent(accent, isSecretOnline, screen, onlineTapTimes, vm)
        }
    }
    }
}
