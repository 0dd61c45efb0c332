package ch.nuage.elou4n.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.MusicVideo
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ch.nuage.elou4n.MainViewModel
import ch.nuage.elou4n.Screen
import ch.nuage.elou4n.ui.components.AuroraEffect
import ch.nuage.elou4n.ui.theme.AccessibilityConfig
import ch.nuage.elou4n.ui.theme.buildAccentColors
import ch.nuage.elou4n.ui.theme.LocalAccessibility

/**
 * Order here is the order of the bottom bar; the labels are the visible texts and also the icons'
 * content descriptions.
 */
val navItems = listOf(
    NavItem(Screen.HOME,         Icons.Default.Home,         "Accueil"),
    NavItem(Screen.LIBRARY,      Icons.Default.LibraryMusic,"Biblio"),
    NavItem(Screen.LIKED,        Icons.Default.Favorite,    "Aimés"),
    NavItem(Screen.RECENT,       Icons.Default.History,     "Récents"),
    NavItem(Screen.MOST_PLAYED,  Icons.Default.BarChart,    "Top"),
    NavItem(Screen.ONLINE,       Icons.Default.Cloud,       "Online"),
    NavItem(Screen.YOUTUBE,      Icons.Default.MusicVideo,  "YT"),
    NavItem(Screen.SETTINGS,     Icons.Default.Settings,    "Réglages"),
)

@Composable
fun MainScreen(vm: MainViewModel) {
    val current           by vm.screen.collectAsStateWithLifecycle()
    val s                 by vm.appState.collectAsStateWithLifecycle()
    val songs             by vm.songs.collectAsStateWithLifecycle()
    val currentSong       by vm.currentSong.collectAsStateWithLifecycle()
    val isPlaying         by vm.isPlaying.collectAsStateWithLifecycle()
    val position          by vm.position.collectAsStateWithLifecycle()
    val duration          by vm.duration.collectAsStateWithLifecycle()
    val searchQuery       by vm.searchQuery.collectAsStateWithLifecycle()
    val isLoading         by vm.isLoading.collectAsStateWithLifecycle()
    val onlineSongs       by vm.onlineSongs.collectAsStateWithLifecycle()
    val likedSongs        by vm.likedSongs.collectAsStateWithLifecycle()
    val updateVersion     by vm.updateVersion.collectAsStateWithLifecycle()
    val updateProgress    by vm.updateProgress.collectAsStateWithLifecycle()
    val updateError       by vm.updateError.collectAsStateWithLifecycle()
    val remoteVersion     by vm.remoteVersion.collectAsStateWithLifecycle()
    val isSecretOnline    by vm.isSecretOnline.collectAsStateWithLifecycle()
    val ytResults         by vm.ytResults.collectAsStateWithLifecycle()
    val ytSearching       by vm.ytSearching.collectAsStateWithLifecycle()
    val ytDownloadStates  by vm.ytDownloadStates.collectAsStateWithLifecycle()
    val ytDownloadErrors  by vm.ytDownloadErrors.collectAsStateWithLifecycle()

    // The tap history is kept across recompositions with remember but is not observable state, so
    // adding to it never recomposes the screen; it is lost if MainScreen leaves the composition.
    val onlineTapTimes = remember { mutableListOf<Long>() }
    // Accent colours are rebuilt from the stored accent choice on every recomposition, so a change
    // in settings recolours the whole screen at once.
    val accentColors   = buildAccentColors(s.accentColor)
    val accent         = accentColors.accent
    var showNowPlaying by remember { mutableStateOf(false) }

    // Large-text preference is provided through LocalAccessibility so nested screens can read it
    // without a parameter.
    val accessibility  = AccessibilityConfig(isLargeText = s.isLargeText)

    CompositionLocalProvider(
        LocalAccessibility provides accessibility
    ) {
        // The Box stacks the optional aurora, the Scaffold and, after them in the provider, the
        // sheet and update dialog.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The aurora background is composed only while playback runs and the setting is on; it
            // sits under the Scaffold, which has a transparent container so the effect stays
            // visible.
            if (s.isAuroraEnabled && isPlaying) {
                AuroraEffect(vm.spectrumBands, accent, s.auroraIntensity, s.isRainbowMode, Modifier.fillMaxSize())
            }
            Scaffold(
                containerColor = Color.Transparent,
                bottomBar = {
                    Column {
                        // The mini player appears above the navigation bar only once a song is
                        // current; tapping it opens the now-playing sheet.
                        currentSong?.let { song ->
                            MiniPlayer(
                                song     = song,
                                isPlaying = isPlaying,
                                position  = position,
                                duration  = duration,
                                onPlayPause = { vm.playPause() },
                                onNext     = { vm.next() },
                                onPrevious = { vm.previous() },
                                onClick    = { showNowPlaying = true },
                                accent     = accent,
                            )
                        }
                        // The bar is near-black and slightly translucent, letting a running aurora
                        // show through faintly.
                        NavigationBar(containerColor = Color(0xFF0D0D0D).copy(alpha = 0.97f)) {
                            // The Online entry is skipped entirely while isSecretOnline is false,
                            // so the bar shows seven items in that case and eight otherwise.
                            navItems.forEach { item ->
                                if (item.screen == Screen.ONLINE && !isSecretOnline) return@forEach

                NavigationBarItem(
                    selected = current == item.screen,
                    onClick  = {
                        if (item.screen == Screen.ONLINE) {
                            // Records each tap on the Online item; the item exists in the bar only
                            // when isSecretOnline is already true, so these taps come after the
                            // mode has been shown.
                            val now = System.currentTimeMillis()
                            onlineTapTimes.add(now)
                            // Keeps only taps from the last 2000 ms, measured back from this tap.
                            // With taps at 0, 400, 800, 1200 and 1600 ms, all five survive and the
                            // threshold is reached; a gap longer than 2 s drops the older taps and
                            // the count starts over.
                            onlineTapTimes.removeAll { now - it > 2000L }
                            // Five taps within the 2 s window are needed; fewer, or taps spread
                            // wider, only navigate.
                            if (onlineTapTimes.size >= 5) {
                                // Clearing before the unlock call means a sixth quick tap starts a
                                // fresh count instead of triggering unlockOnlineMode again on
                                // every further tap.
                                onlineTapTimes.clear()
                                vm.unlockOnlineMode()
                            }
                        }
                        vm.navigate(item.screen)
                    },
                    icon     = { Icon(item.icon, contentDescription = item.label) },
                    label    = { Text(item.label, style = MaterialTheme.typography.labelSmall) },
                    colors   = NavigationBarItemDefaults.colors(
                        selectedIconColor   = accent,
                        selectedTextColor   = accent,
                        indicatorColor      = Color.Transparent,
                        unselectedIconColor = Color.Gray,
                        unselectedTextColor = Color.Gray,
                    )
                )
                            }
                        }
                    }
                }
            ) { padding ->
                Crossfade(
                    targetState = current,
                    animationSpec = tween(durationMillis = s.animLevel.durationMs),
                    modifier      = Modifier.fillMaxSize().padding(padding)
                ) { screen ->
                    when (screen) {
                        // recentSongs, mostPlayedSongs and totalPlayTimeMs are called directly
                        // during composition rather than collected, so they are read again only
                        // when something else recomposes this screen.
                        Screen.HOME -> HomeScreen(
                            currentSong          = currentSong,
                            recentlyPlayed       = vm.recentSongs(),
                            mostPlayed           = vm.mostPlayedSongs(),
                            totalPlayTimeMs      = vm.totalPlayTimeMs(),
                            onPlayPause          = { vm.playPause() },
                            onNext               = { vm.next() },
                            onPrevious           = { vm.previous() },
                            onSeek               = { vm.seekTo(it) },
                            onSongClick          = { song, list -> vm.playSong(song, list) },
                            isLoading            = isLoading,
                            lmStudioEnabled      = s.lmStudioEnabled,
                            accent               = accent,
                            spectrumBands        = vm.spectrumBands,
                            onOpenNowPlaying     = { showNowPlaying = true },
                            showPlayStats        = s.showPlayStats,
                            youtubeToolsEnabled  = s.youtubeToolsEnabled,
                            onNavigateToYouTube  = { vm.navigate(Screen.YOUTUBE) },
                        )
                        Screen.LIBRARY -> LibraryScreen(
                            songs          = songs,
                            currentSong    = currentSong,
                            searchQuery    = searchQuery,
                            favoritePaths  = s.favoritePaths,
                            onSearchChange = { vm.setSearchQuery(it) },
                            onSongClick    = { song, list -> vm.playSong(song, list) },
                            onPlayPause    = { vm.playPause() },
                            onNext         = { vm.next() },
                            onPrevious     = { vm.previous() },
                            onLike         = { vm.toggleLike(it) },
                            isLiked        = { vm.isLiked(it) },
                            genres         = vm.genres(),
                            authors        = vm.authors(),
                            albums         = vm.albums(),
                            playlists      = s.playlists,
                            accent         = accent,
                            onAddPlaylist  = { vm.createPlaylist(it) },
                            onDeletePlaylist = { },
                            youtubeToolsEnabled = s.youtubeToolsEnabled,
                            getCoverArt    = { vm.getCoverArtPath(it) }
                        )
                        Screen.LIKED -> LikedScreen(
                            songs       = likedSongs,
                            currentSong = currentSong,
                            accent      = accent,
                            onSongClick = { song, list -> vm.playSong(song, list) },
                            onLike      = { vm.toggleLike(it) }
                        )
                        Screen.MOST_PLAYED -> MostPlayedScreen(
                            songs       = vm.mostPlayedSongs(),
                            currentSong = currentSong,
                            accent      = accent,
                            onSongClick = { song, list -> vm.playSong(song, list) },
                            onLike      = { vm.toggleLike(it) },
                            isLiked     = { vm.isLiked(it) }
                        )
                        Screen.RECENT -> RecentScreen(
                            songs       = vm.recentSongs(),
                            currentSong = currentSong,
                            accent      = accent,
                            onSongClick = { song, list -> vm.playSong(song, list) },
                            onLike      = { vm.toggleLike(it) },
                            isLiked     = { vm.isLiked(it) }
                        )
                        // The online list is played with an empty queue, so the tapped song is
                        // started on its own rather than with its neighbours.
                        Screen.ONLINE -> OnlineScreen(
                            songs       = onlineSongs,
                            currentSong = currentSong,
                            accent      = accent,
                            onSongClick = { song, _ ->
                                vm.playSong(song, emptyList())
                            },
                            onLike      = { vm.toggleLike(it) },
                            isLiked     = { vm.isLiked(it) },
                        )
                        Screen.SETTINGS -> SettingsScreen(
                            appState           = s,
                            onStartRadio       = { vm.startRadio(it) },
                            onStopRadio        = { vm.stopRadio() },
                            playerPitch        = vm.pitchSemitones,
                            playerSpeed        = vm.speed,
                            onPlayerPitch      = { vm.setPitch(it) },
                            onPlayerSpeed      = { vm.setSpeed(it) },
                            remoteVersion      = remoteVersion,
                            onAddAudioStream   = { u, l -> vm.addAudioStream(u, l) },
                            onRemoveAudioStream= { vm.removeAudioStream(it) },
                            onDeleteLastPlayed = { vm.deleteLastPlayed(it) },
                            onToggleGrouping   = { vm.toggleGrouping() },
                            onToggleYouTubeTools = { vm.toggleYouTubeTools() },
                        )
                        Screen.YOUTUBE -> YouTubeScreen(
                            searchResults  = ytResults,
                            isSearching    = ytSearching,
                            downloadStates = ytDownloadStates,
                            downloadErrors = ytDownloadErrors,
                            ytDlpPath      = "",
                            accent         = accent,
                            onSearch       = { q -> vm.searchYouTube(q) },
                            onDownload     = { r -> vm.downloadYouTube(r) },
                            onRetry        = { id -> vm.retryYouTube(id) },
                            onDismissError = { id -> vm.dismissYouTubeError(id) },
                        )
                    }
                }
            }
        }

        // The sheet is shown by local state only; it is opened from the mini player or home screen
        // and closed through onDismiss. It may be open while currentSong is null, so
        // NowPlayingSheet receives a nullable song.
        if (showNowPlaying) {
            NowPlayingSheet(
                song           = currentSong,
                isPlaying      = isPlaying,
                position       = position,
                duration       = duration,
                repeatMode     = s.repeatMode,
                shuffled       = s.isShuffled,
                pitchSemitones = s.pitchSemitones,
                accent         = accent,
                spectrumBands  = vm.spectrumBands,
                onPlayPause    = { vm.playPause() },
                onNext         = { vm.next() },
                onPrevious     = { vm.previous() },
                onSeek         = { vm.seekTo(it) },
                onShuffle      = { vm.toggleShuffle() },
                onRepeat       = { vm.toggleRepeat() },
                onSpeed        = { vm.setSpeed(it) },
                onDismiss      = { showNowPlaying = false },
                onLike         = { currentSong?.let { vm.toggleLike(it) } }
            )
        }

        // The update dialog is visible as long as the view model reports an available version;
        // dismissing it is left to dismissUpdate.
        if (updateVersion != null) {
            AlertDialog(
                onDismissRequest = { vm.dismissUpdate() },
                icon = { Icon(Icons.Default.SystemUpdate, contentDescription = null, tint = accent) },
                title = { Text("Mise à jour", fontWeight = FontWeight.Bold) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Copied into a local value so the branch check and the percentage text
                        // read one consistent number.
                        val prog = updateProgress
                        // progress is a percentage; a download is running once it is above zero
                        if (prog > 0) {
                            LinearProgressIndicator(
                                progress      = { prog / 100f },
                                modifier      = Modifier.fillMaxWidth(),
                                color         = accent,
                                trackColor    = Color(0xFF2A2A2A),
                            )
                            Text(
                                "Téléchargement… $prog%",
                                style = MaterialTheme.typography.bodySmall,
                                color = Color.Gray
                            )
                        } else if (updateError != null) {
                            // The non-null assertion rests on the check just above in the same
                            // composition pass.
                            Text(updateError!!, color = Color(0xFFEF5350), fontSize = 12.sp)
                        } else {
                            Text("Une nouvelle version (v$updateVersion) est disponible sur GitHub.", fontSize = 13.sp)
                        }
                    }
                },
                confirmButton = {
                    Button(
                        onClick = { vm.downloadAndInstall() },
                        enabled = updateProgress <= 0,
                        colors  = ButtonDefaults.buttonColors(containerColor = accent)
                    ) { Text("Télécharger") }
                },
                dismissButton = {
                    TextButton(onClick = { vm.dismissUpdate() }) { Text("Plus tard") }
                },
                shape           = RoundedCornerShape(16.dp),
                containerColor  = Color(0xFF141414),
            )
        }
    }

}
