package ch.nuage.elou4n.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import ch.nuage.elou4n.MainViewModel
import ch.nuage.elou4n.Screen
import ch.nuage.elou4n.models.AppState
import ch.nuage.elou4n.models.Song
import ch.nuage.elou4n.models.YoutubeVideo
import ch.nuage.elou4n.models.YtDownloadState
import ch.nuage.elou4n.ui.screens.HomeScreen
import ch.nuage.elou4n.ui.screens.LibraryScreen
import ch.nuage.elou4n.ui.screens.LikedScreen
import ch.nuage.elou4n.ui.screens.MostPlayedScreen
import ch.nuage.elou4n.ui.screens.OnlineScreen
import ch.nuage.elou4n.ui.screens.RecentScreen
import ch.nuage.elou4n.ui.screens.SettingsScreen
import ch.nuage.elou4n.ui.screens.YoutubeScreen

/**
 * Holds State handles rather than plain values, so each recomposition reads the latest value of
 * whichever state the current screen uses.
 */
internal class MainScreenBody(
    private val accent: Color,
    private val vm: MainViewModel,
    private val screen: State<Screen>,
    private val songs: State<List<Song>>,
    private val onlineSongs: State<List<Song>>,
    private val currentSong: State<Song?>,
    private val searchQuery: State<String>,
    private val isLoading: State<Boolean>,
    private val likedSongs: State<List<Song>>,
    private val ytResults: State<List<YoutubeVideo>>,
    private val ytSearching: State<Boolean>,
    private val ytDownloadStates: State<Map<String, YtDownloadState>>,
    private val ytDownloadErrors: State<Map<String, String>>,
    private val appState: State<AppState>,
    private val remoteVersion: State<String>
) {
    /**
     * Renders exactly one screen chosen by the current Screen value; every branch only forwards
     * state and routes callbacks to the view model.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Applies the scaffold's inner padding once here, so no screen has to handle it itself.
        Box(modifier = Modifier.padding(innerPadding)) {
            // Reading screen.value here makes a screen change recompose this body and swap the
            // whole screen.
            when (screen.value) {
                // Home shows both local and online songs; its see-all callback navigates to the
                // screen it is given.
                Screen.HOME -> HomeScreen(
                    songs = songs.value,
                    onlineSongs = onlineSongs.value,
                    currentSong = currentSong.value,
                    accent = accent,
                    onSongClick = { song -> vm.playSong(song) },
                    onSeeAll = { s -> vm.navigate(s) }
                )
                // Filtering by the search query is left to the view model; this only passes the
                // query and its change callback.
                Screen.LIBRARY -> LibraryScreen(
                    songs = songs.value,
                    currentSong = currentSong.value,
                    accent = accent,
                    searchQuery = searchQuery.value,
                    onSearchChange = { vm.setSearchQuery(it) },
                    onSongClick = { song -> vm.playSong(song) },
                    onLike = { vm.toggleLike(it) },
                    isLoading = isLoading.value
                )
                Screen.LIKED -> LikedScreen(
                    liked = likedSongs.value,
                    currentSong = currentSong.value,
                    accent = accent,
                    onSongClick = { song -> vm.playSong(song) },
                    onLike = { vm.toggleLike(it) }
                )
                // The recent list comes from a view model call made on each recomposition, not
                // from a State, so changes to it show only when something else triggers
                // recomposition.
                Screen.RECENT -> RecentScreen(
                    songs = vm.recentSongs(),
                    currentSong = currentSong.value,
                    accent = accent,
                    onSongClick = { song -> vm.playSong(song) },
                    onLike = { vm.toggleLike(it) }
                )
                // Reads its list the same way as the recent screen, and turns rank numbers off.
                Screen.MOST_PLAYED -> MostPlayedScreen(
                    songs = vm.mostPlayedSongs(),
                    currentSong = currentSong.value,
                    accent = accent,
                    onSongClick = { song -> vm.playSong(song) },
                    onLike = { vm.toggleLike(it) },
                    showNumbers = false
                )
                // Download states and errors are maps keyed by string, passed through whole so
                // each result can look up its own entry.
                Screen.YOUTUBE -> YoutubeScreen(
                    results = ytResults.value,
                    searching = ytSearching.value,
                    downloadStates = ytDownloadStates.value,
                    downloadErrors = ytDownloadErrors.value,
                    accent = accent,
                    onSearch = { vm.searchYoutube(it) },
                    onDownload = { vm.downloadYoutubeVideo(it) }
                )
                // Removal works by list index, so the index must match the order of the list the
                // screen was given.
                Screen.ONLINE -> OnlineScreen(
                    songs = onlineSongs.value,
                    currentSong = currentSong.value,
                    accent = accent,
                    onLoad = { vm.loadOnlineLibrary() },
                    onSongClick = { song -> vm.playSong(song) },
                    onPlayAll = { shuffle -> vm.playAllOnline(shuffle) },
                    onRemove = { idx -> vm.removeFrequentUrlAt(idx) }
                )
                // The version shown comes from remoteVersion, not from the installed build.
                Screen.SETTINGS -> SettingsScreen(
                    state = appState.value,
                    accent = accent,
                    appVersion = remoteVersion.value,
                    onSetCastEnabled = { vm.setCastEnabled(it) },
                    onSetVideoMode = { vm.setVideoMode(it) },
                    onSetOnlineVisible = { vm.setOnlineVisible(it) },
                    onSetAudioFolder = { vm.setAudioFolder(it) },
                    onSetVideoFolder = { vm.setVideoFolder(it) },
                    onSetScanOnStartup = { vm.setScanOnStartup(it) },
                    onSetDynamicTheme = { vm.setDynamicTheme(it) },
                    onCheckUpdate = { vm.checkForUpdate() },
                    onSetHideYouTubeButton = { vm.setHideYouTubeButton(it) }
                )
            }
        }
    }
}
