/*
 * Renders the main content area by composing one screen composable, chosen by the current Screen,
 * and wiring its callbacks to MainViewModel. The constructor takes State holders rather than plain
 * values, and invoke reads their .value during composition. Compose therefore recomposes this body
 * whenever a state it read changes, and one instance can be reused across recompositions.
 * Callbacks are either inline lambdas or small function objects built around the same view model.
 */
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
 * Every State field is read only inside invoke and nothing is cached here, so the screens always
 * receive the latest value.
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
    private val remoteVersion: State<String?>
) {
    /**
     * The operator modifier lets callers invoke an instance like a composable function, for
     * example body(innerPadding).
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The padding is applied once on the wrapping Box, so every screen below gets the same
        // insets without handling them itself.
        Box(modifier = Modifier.padding(innerPadding)) {
            // Only the branch that matches the current screen is composed, so changing
            // screen.value removes the previous screen's composition and builds the new one.
            when (screen.value) {
                // Home receives both local and online songs, and onSeeAll passes whatever target
                // Home requests straight to vm.navigate.
                Screen.HOME -> HomeScreen(
                    songs = songs.value,
                    onlineSongs = onlineSongs.value,
                    currentSong = currentSong.value,
                    accent = accent,
                    onSongClick = { song -> vm.playSong(song) },
                    onLike = { vm.toggleLike(it) },
                    onSeeAll = { s -> vm.navigate(s) }
                )
                // LibraryScreen filters the songs by the query; this only passes the query and its
                // change callback.
                Screen.LIBRARY -> LibraryScreen(
                    songs = songs.value,
                    currentSong = currentSong.value,
                    accent = accent,
                    searchQuery = searchQuery.value,
                    onSearchChange = { vm.setSearch(it) },
                    onSongClick = { song -> vm.playSong(song) },
                    onLike = { vm.toggleLike(it) },
                    isLoading = isLoading.value
                )
                // Reads likedSongs rather than songs, and this screen's parameters are named
                // accentColor and onPlay instead of accent and onSongClick.
                Screen.LIKED -> LikedScreen(
                    songs = likedSongs.value,
                    currentSong = currentSong.value,
                    accentColor = accent,
                    onPlay = { song -> vm.playSong(song) },
                    onLike = { vm.toggleLike(it) }
                )
                // Recent songs come from a view-model call made during composition, not from a
                // State field, so they are fetched again each time this branch recomposes.
                Screen.RECENT -> RecentScreen(
                    songs = vm.recentSongs(),
                    currentSong = currentSong.value,
                    accent = accent,
                    onSongClick = { song -> vm.playSong(song) },
                    onLike = { vm.toggleLike(it) }
                )
                // Uses the same pattern as RECENT but calls mostPlayedSongs(), and showNumbers is
                // fixed to false for every call from this body.
                Screen.MOST_PLAYED -> MostPlayedScreen(
                    songs = vm.mostPlayedSongs(),
                    currentSong = currentSong.value,
                    accent = accent,
                    onSongClick = { song -> vm.playSong(song) },
                    onLike = { vm.toggleLike(it) },
                    showNumbers = false
                )
                // Search and download are passed as function objects wrapping vm, and both
                // per-item maps are passed whole, so the screen does the lookup by key.
                Screen.YOUTUBE -> YoutubeScreen(
                    results = ytResults.value,
                    searching = ytSearching.value,
                    downloadStates = ytDownloadStates.value,
                    downloadErrors = ytDownloadErrors.value,
                    accent = accent,
                    onSearch = YtSearchRef(vm),
                    onDownload = YtDownloadRef(vm)
                )
                // Reuses the onlineSongs list that Home also shows, and every callback here is a
                // wrapper object around vm instead of a lambda.
                Screen.ONLINE -> OnlineScreen(
                    songs = onlineSongs.value,
                    currentSong = currentSong.value,
                    accent = accent,
                    onLoad = LoadOnlineSongsRef(vm),
                    onSongClick = PlayOnlineRef(vm),
                    onDownload = DownloadOnlineRef(vm),
                    onLike = ToggleLikeRef(vm)
                )
                // The remote version is shown beside the installed build's.
                Screen.SETTINGS -> SettingsScreen(
                    appState = appState.value,
                    accentColor = accent,
                    remoteVersion = remoteVersion.value,
                    onAccentColor = SetAccentColorRef(vm),
                    onSpeed = SetSpeedRef(vm),
                    onPitch = MainScreenSetPitch(vm),
                    onBassGain = { vm.setBassGain(it) },
                    onRainbow = { vm.setRainbowMode(it) },
                    onAurora = { vm.setAuroraEnabled(it) },
                    onAuroraIntensity = { vm.setAuroraIntensity(it) },
                    onRequestOverlay = { vm.requestOverlayPermission.tryEmit(Unit) },
                    onLargeText = { vm.setLargeText(it) }
                )
            }
        }
    }
}
