/*
 * Builds the app's top-level screen from MainViewModel flows: each flow is collected as
 * lifecycle-aware state, the accent colour and accessibility settings are derived from the app
 * state, and both go to the scaffold's bottom bar and body, which send user actions back through
 * vm calls. Above the scaffold it may draw a now-playing sheet, shown while a remembered flag is
 * true, and an update dialog, shown while the model reports an update version. The navigation item
 * list and a five-tap gesture on its Online entry, counted in a remembered timestamp list, drive
 * screen changes and the isSecretOnline toggle.
 */
package ch.nuage.elou4n.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.runtime.State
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
 * The bar shows these eight entries in list order. Each label is also the icon's
 * contentDescription, so changing a label changes what accessibility services announce.
 */
internal val navItems = listOf(
    NavItem(Screen.HOME,         Icons.Default.Home,         "Accueil"),
    NavItem(Screen.LIBRARY,      Icons.Default.LibraryMusic,"Biblio"),
    NavItem(Screen.LIKED,        Icons.Default.Favorite,    "Aimés"),
    NavItem(Screen.RECENT,       Icons.Default.History,     "Récents"),
    NavItem(Screen.MOST_PLAYED,  Icons.Default.BarChart,    "Top"),
    NavItem(Screen.ONLINE,       Icons.Default.Cloud,       "Online"),
    NavItem(Screen.YOUTUBE,      Icons.Default.MusicVideo,  "YT"),
    NavItem(Screen.SETTINGS,     Icons.Default.Settings,    "Réglages"),
)

/**
 * Passes some flows on as State objects, so the receiving functions read .value themselves. Others
 * are unwrapped here with by, because this function reads them directly. Only these local reads
 * make MainScreen itself depend on those values.
 */
@Composable
fun MainScreen(vm: MainViewModel) {
    val current           = vm.screen.collectAsStateWithLifecycle()
    val appState          = vm.appState.collectAsStateWithLifecycle()
    val s                 by appState
    val songs             = vm.songs.collectAsStateWithLifecycle()
    val currentSongState  = vm.currentSong.collectAsStateWithLifecycle()
    val currentSong       by currentSongState
    val isPlayingState    = vm.isPlaying.collectAsStateWithLifecycle()
    val isPlaying         by isPlayingState
    val positionState     = vm.position.collectAsStateWithLifecycle()
    val position          by positionState
    val durationState     = vm.duration.collectAsStateWithLifecycle()
    val duration          by durationState
    val searchQuery       = vm.searchQuery.collectAsStateWithLifecycle()
    val isLoading         = vm.isLoading.collectAsStateWithLifecycle()
    val onlineSongs       = vm.onlineSongs.collectAsStateWithLifecycle()
    val likedSongs        = vm.likedSongs.collectAsStateWithLifecycle()
    val updateVersion     by vm.updateVersion.collectAsStateWithLifecycle()
    val updateProgress    by vm.updateProgress.collectAsStateWithLifecycle()
    val updateError       by vm.updateError.collectAsStateWithLifecycle()
    val remoteVersion     = vm.remoteVersion.collectAsStateWithLifecycle()
    val isSecretOnline    = vm.isSecretOnline.collectAsStateWithLifecycle()
    val ytResults         = vm.ytResults.collectAsStateWithLifecycle()
    val ytSearching       = vm.ytSearching.collectAsStateWithLifecycle()
    val ytDownloadStates  = vm.ytDownloadStates.collectAsStateWithLifecycle()
    val ytDownloadErrors  = vm.ytDownloadErrors.collectAsStateWithLifecycle()

    // A plain list kept by remember, not a state holder, so it survives recomposition and adding
    // taps to it never triggers one.
    val onlineTapTimes = remember { mutableListOf<Long>() }
    // Recomputed on every recomposition from the current accentColor setting, so a settings change
    // recolours the bar, sheet and dialog together.
    val accentColors   = buildAccentColors(s.accentColor)
    val accent         = accentColors.accent
    // Passed to MainScreenContent with the other states. The sheet's onDismiss sets it back to
    // false.
    val showNowPlaying = remember { mutableStateOf(false) }

    // Provided below through LocalAccessibility, so every composable inside the provider sees the
    // same largeText flag without it being passed as a parameter.
    val accessibility  = AccessibilityConfig(largeText = s.isLargeText)

    CompositionLocalProvider(
        LocalAccessibility provides accessibility
    ) {
        // Children of a Box are drawn in order, so the aurora is painted first and shows through
        // the Scaffold because its containerColor is transparent.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Drawn only while both the setting is on and playback is running. Pausing removes the
            // effect even when it is enabled.
            if (s.isAuroraEnabled && isPlaying) {
                AuroraEffect(vm.spectrumBands, accent, s.auroraIntensity, s.isRainbowMode, Modifier.fillMaxSize())
            }
            // MainScreenContent and MainScreenBody each return a composable function that is
            // invoked at once: the bar's one takes no arguments, and the body's one takes the
            // scaffold padding.
            Scaffold(
                containerColor = Color.Transparent,
                // The player bar appears above the navigation bar only once a song is current;
                // tapping it opens the now-playing sheet.
                bottomBar = {
                    MainScreenContent(accent, vm, currentSongState, isPlayingState, positionState, durationState,
                        appState, showNowPlaying, isSecretOnline, current, onlineTapTimes)()
                }
            ) { padding ->
                MainScreenBody(accent, vm, current, songs, onlineSongs, currentSongState, searchQuery, isLoading,
                    likedSongs, ytResults, ytSearching, ytDownloadStates, ytDownloadErrors, appState, remoteVersion)(padding)
            }
        }

        // Placed after the Box inside the provider, so the sheet composes above the scaffold and
        // still reads LocalAccessibility. It gets plain unwrapped values, not State objects.
        if (showNowPlaying.value) {
            NowPlayingSheet(
                song           = currentSong,
                isPlaying      = isPlaying,
                position       = position,
                duration       = duration,
                repeatMode     = s.repeatMode,
                isShuffled     = s.isShuffled,
                pitchSemitones = s.pitchSemitones,
                accentColor    = accent,
                spectrumFlow   = vm.spectrumBands,
                onPlayPause    = { vm.togglePlayPause() },
                onNext         = { vm.next() },
                onPrev         = { vm.prev() },
                onSeek         = { vm.seekTo(it) },
                onShuffle      = { vm.toggleShuffle() },
                onRepeat       = { vm.toggleRepeat() },
                onPitch        = MainScreenSetPitch(vm),
                onDismiss      = { showNowPlaying.value = false },
                onLike         = { currentSong?.let { vm.toggleLike(it) } }
            )
        }

        // The dialog stays composed for as long as updateVersion is non-null. Both dismiss paths
        // call vm.dismissUpdate.
        if (updateVersion != null) {
            AlertDialog(
                onDismissRequest = { vm.dismissUpdate() },
                icon = { Icon(Icons.Default.SystemUpdate, contentDescription = null, tint = accent) },
                title = { Text("Mise à jour", fontWeight = FontWeight.Bold) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Copied into a local so the comparison, the progress lambda and the text
                        // all use one read of the delegated value.
                        val prog = updateProgress
                        // progress is a percentage; a download is running once it is above zero
                        if (prog > 0) {
                            // The percentage is scaled to the indicator's 0 to 1 range: a value of
                            // 45 draws 0.45 of the track and the text reads 45%.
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
                            // The !! is needed because a by-delegated property cannot be
                            // smart-cast after its null check. A running download hides any error,
                            // since the progress branch is tested first.
                            Text(updateError!!, color = Color(0xFFEF5350), fontSize = 12.sp)
                        } else {
                            // Shown only when no download is running and there is no error.
                            Text("Une nouvelle version (v$updateVersion) est disponible sur GitHub.", fontSize = 13.sp)
                        }
                    }
                },
                confirmButton = {
                    Button(
                        onClick = { vm.installUpdate() },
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

/**
 * The bottom bar's items. Five taps on the Online item within 2 s switch between the normal and
 * the secret list.
 */
@Composable
internal fun RowScope.navigationBarItems(
    accent: Color,
    isSecretOnline: State<Boolean>,
    current: State<Screen>,
    onlineTapTimes: MutableList<Long>,
    vm: MainViewModel,
) {
    // Exactly one item is selected, the one whose screen equals the current screen. Every tap,
    // Online included, ends in vm.navigate.
    navItems.forEach { item ->
                NavigationBarItem(
                    selected = current.value == item.screen,
                    onClick  = {
                        if (item.screen == Screen.ONLINE) {
                            // Records each tap on the Online item, which always shows; the mode in
                            // force is isSecretOnline.
                            val now = System.currentTimeMillis()
                            // The new tap is added before old ones are pruned, so the count below
                            // always includes the current tap.
                            onlineTapTimes.add(now)
                            // Drops taps more than 2000 ms older than this one. A tap exactly 2000
                            // ms old is kept because the test is strictly greater.
                            onlineTapTimes.removeAll { now - it > 2000L }
                            // Taps at 0, 400, 800, 1200 and 1600 ms leave five entries at 1600, so
                            // the mode toggles. Taps at 0, 500, 1000, 1500 and 2100 prune the
                            // first at 2100 and leave four, so nothing happens.
                            if (onlineTapTimes.size >= 5) {
                                // Clearing before the switch means a sixth quick tap starts a fresh
                                // count instead of switching again on every further tap.
                                onlineTapTimes.clear()
                                // The toggle runs before the navigate call below, so the model
                                // already has the new mode when the Online screen is requested.
                                vm.toggleSecretOnline()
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

/** Label of the update dialog's install button. */
internal fun installButtonLabel(): @Composable RowScope.() -> Unit = { Text("Télécharger") }

/** Label of the update dialog's dismiss button. */
internal fun dismissButtonLabel(): @Composable RowScope.() -> Unit = { Text("Plus tard") }
