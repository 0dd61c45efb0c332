/*
 * Holds a music player's UI state as StateFlows and drives playback through a Media3
 * MediaController that connects to PlayerService in the background. Library scans, online folder
 * listings, YouTube searches and downloads run in viewModelScope coroutines and write their
 * results into private flows, which screens read through read-only views. Likes, play counts,
 * listen time and last-played times are kept in AppState and also copied into the matching Song in
 * the local list, the online list and the current song, so every view shows the same figures.
 * Methods that change settings or statistics call deferSave, which debounces the disk write, and
 * onCleared saves once more directly. Player commands are skipped while the controller has not
 * connected yet.
 */
package ch.nuage.elou4n

import android.app.Application
import android.content.ComponentName
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import ch.nuage.elou4n.models.AppState
import ch.nuage.elou4n.models.RepeatMode
import ch.nuage.elou4n.models.Song
import ch.nuage.elou4n.models.YoutubeVideo
import ch.nuage.elou4n.models.YtDownloadState
import ch.nuage.elou4n.services.AuroraOverlayService
import ch.nuage.elou4n.services.LibraryService
import ch.nuage.elou4n.services.PersistenceService
import ch.nuage.elou4n.services.PlayerService
import ch.nuage.elou4n.services.TelemetryService
import ch.nuage.elou4n.services.UpdateService
import ch.nuage.elou4n.services.YoutubeService
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import okhttp3.OkHttpClient

/**
 * Extends AndroidViewModel, so the application context backs every service call, preferences read
 * and file path. All coroutines launched here live in viewModelScope.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Fetches the Application each time it is read. Internal members are visible to other classes
     * of the module, such as PlayerListener and SemitonesCollector, which receive this view model.
     */
    internal val ctx get() = getApplication<Application>()

    /**
     * updateAuroraOverlay reads this and shows the overlay only while it is true. It is internal
     * and is not written anywhere in this class.
     */
    internal val _isPlaying = MutableStateFlow(false)
    val isPlaying = _isPlaying.asStateFlow()

    /**
     * The position ticker refreshes this every 500 ms from the controller, clamped to at least
     * zero.
     */
    private val _position = MutableStateFlow(0L)
    val position = _position.asStateFlow()

    /**
     * The ticker clamps the controller's duration to zero, because Media3 reports a negative value
     * while the duration is unknown.
     */
    private val _duration = MutableStateFlow(0L)
    val duration = _duration.asStateFlow()

    // Flux FFT depuis PlayerService
    val spectrumBands: MutableStateFlow<FloatArray> = PlayerService.spectrumBands

    /**
     * Holds the scanned local library merged with persisted statistics. play() builds its queue
     * from this list in this order.
     */
    internal val _songs = MutableStateFlow<List<Song>>(emptyList())
    val songs = _songs.asStateFlow()

    /**
     * May be a local or an online song. Each statistics update replaces it with a copy, so it
     * stays equal to its list entry.
     */
    internal val _currentSong = MutableStateFlow<Song?>(null)
    val currentSong = _currentSong.asStateFlow()

    // ── Écran courant ──────────────────────────────────────────────────────
    private val _screen = MutableStateFlow(Screen.LIBRARY)
    val screen = _screen.asStateFlow()

    // ── Recherche ─────────────────────────────────────────────────────────
    private val _searchQuery = MutableStateFlow("")
    val searchQuery = _searchQuery.asStateFlow()

    // ── État app (accent, rainbow, shuffle, repeat, speed, pitch, bass) ────
    internal val _appState = MutableStateFlow(AppState())
    /**
     * The single holder of persisted settings and statistics. It is always replaced through copy()
     * with fresh collections, because a StateFlow emits only when the new value differs from the
     * old one.
     */
    val appState = _appState.asStateFlow()

    // ── Chargement bibliothèque ────────────────────────────────────────────
    private val _isLoading = MutableStateFlow(false)
    /**
     * True while loadLibrary is scanning and merging.
     */
    val isLoading = _isLoading.asStateFlow()

    // ── Musiques en ligne ──────────────────────────────────────────────────
    internal val _onlineSongs = MutableStateFlow<List<Song>>(emptyList())
    /**
     * Filled by loadOnlineSongs from the folder listing. Each song's id and uri are its full URL.
     */
    val onlineSongs = _onlineSongs.asStateFlow()

    /**
     * Chooses which online folder loadOnlineSongs lists.
     */
    private val _isSecretOnline = MutableStateFlow(false)
    val isSecretOnline = _isSecretOnline.asStateFlow()

    // ── Mise à jour ────────────────────────────────────────────────────────
    private val _updateVersion  = MutableStateFlow<String?>(null)
    /**
     * Non-null while an update banner should show. It is set by the startup check,
     * checkForUpdateThrottled and forceShowUpdate, and cleared by dismissUpdate.
     */
    val updateVersion  = _updateVersion.asStateFlow()
    /**
     * installUpdate sets this to 0 before downloading and back to -1 when downloadAndInstall
     * returns, whether or not it failed.
     */
    private val _updateProgress = MutableStateFlow(-1)   // -1 = pas en cours, sinon progression
    val updateProgress = _updateProgress.asStateFlow()
    /**
     * Holds the message returned by downloadAndInstall. It is cleared when an install starts and
     * by clearUpdateError.
     */
    private val _updateError    = MutableStateFlow<String?>(null)
    val updateError    = _updateError.asStateFlow()

    /**
     * The raw version fetched at startup, stored even when it equals the installed one.
     */
    private val _remoteVersion = MutableStateFlow<String?>(null)
    val remoteVersion = _remoteVersion.asStateFlow()

    /**
     * Set when fetchIsFree returns false. In that case the remote version is never fetched.
     */
    private val _isBlocked = MutableStateFlow(false)
    val isBlocked = _isBlocked.asStateFlow()

    /**
     * If nothing is collecting, the emission is simply lost. The one-slot buffer lets emit return
     * without waiting for a slow collector.
     */
    val requestOverlayPermission = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * A client with default settings, used for the online listing and for online downloads.
     */
    internal val httpClient = OkHttpClient()

    // ── Téléchargement YouTube ─────────────────────────────────────────────
    private val downloadClient = OkHttpClient.Builder()
        .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
        .build()
    // Setting: the media host (system property elou4n.mediaHostUrl).
    private val MEDIA_HOST = System.getProperty("elou4n.mediaHostUrl", "https://media-host.example")
    /**
     * Ends with a slash, so file names taken from the listing can be appended directly.
     */
    private val ONLINE_BASE_NORMAL = "$MEDIA_HOST/OnlineMusics/Musics/"
    /**
     * The alternate folder, used while isSecretOnline is true.
     */
    private val ONLINE_BASE_SECRET = "$MEDIA_HOST/OnlineMusics/SecretMusics/"

    // ── YouTube : recherche et téléchargement ─────────────────────────────

    private val _ytResults = MutableStateFlow<List<YoutubeVideo>>(emptyList())
    /**
     * Cleared when each search starts, then replaced by that search's results.
     */
    val ytResults = _ytResults.asStateFlow()

    private val _ytSearching = MutableStateFlow(false)
    /**
     * True from the start of ytSearch until its results arrive.
     */
    val ytSearching = _ytSearching.asStateFlow()

    // État de téléchargement par videoId
    private val _ytDownloadStates = MutableStateFlow<Map<String, YtDownloadState>>(emptyMap())
    /**
     * Keyed by videoId. Entries are added or overwritten but never removed, so a finished video
     * keeps DONE or ERROR.
     */
    val ytDownloadStates = _ytDownloadStates.asStateFlow()

    // Message d'erreur de téléchargement par videoId
    private val _ytDownloadErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Keyed by videoId. A video's entry is removed when a new download of that video starts.
     */
    val ytDownloadErrors = _ytDownloadErrors.asStateFlow()

    // ── Likes live : recombine si _songs/_onlineSongs/_appState changent ──
    val likedSongs = combine(_songs, _onlineSongs, _appState) { local: List<Song>, online: List<Song>, state: AppState ->
        likedSongs(local, online, state)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ── Media3 controller ──────────────────────────────────────────────────
    private var mediaController: MediaController? = null

    /**
     * The loop that flushes listen time every 30 s. startListenTracking cancels it and replaces
     * it.
     */
    private var listenTrackJob: Job? = null
    /**
     * The pending debounced save. deferSave cancels it before scheduling a new one.
     */
    private var saveJob: Job? = null
    /**
     * Wall-clock start of the listening span not yet counted. A value of 0 means no tracking is
     * running, and flushListenTime then does nothing.
     */
    private var listenStartMs = 0L

    /**
     * Order matters. loadState runs synchronously first, so the library merge and
     * restorePlaybackState both read persisted settings rather than defaults.
     */
    init {
        loadState()
        // Only launches the scan on the IO dispatcher and returns at once.
        loadLibrary()
        // The controller arrives later through a future. Until then mediaController is null.
        connectToService()
        startPositionTicker()
        // Applies the loaded Aurora settings at startup. While _isPlaying is false, this stops the
        // overlay service.
        updateAuroraOverlay()
        // Télémétrie de lancement
        viewModelScope.launch { TelemetryService.sendLaunchTelemetry(ctx) }

        // Vérifier si l'app est gratuite puis récupérer la dernière version distante.
        viewModelScope.launch {
            // Nothing below runs when the app is reported as not free.
            val isFree = UpdateService.fetchIsFree()
            if (!isFree) {
                _isBlocked.value = true
                return@launch
            }
            // A null result leaves the banner and notification untouched, because neither branch
            // below matches.
            val remote = UpdateService.fetchRemoteVersion()
            _remoteVersion.value = remote
            // Reads the version that dismissUpdate stored, if any.
            val dismissed = ctx.getSharedPreferences("elou4n_prefs", android.content.Context.MODE_PRIVATE)
                .getString("dismissed_version", null)
            // The remote version is compared against the build's own (VERSION_NAME). A dismissed
            // version stays hidden until a different one appears.
            if (remote != null && remote != BuildConfig.VERSION_NAME && remote != dismissed) {
                // Shows the banner and posts a system notification for the new version.
                _updateVersion.value = remote
                UpdateService.postUpdateNotification(ctx, remote)
            } else if (remote != null) {
                // Reached when the remote version equals the installed or dismissed one. For
                // example, installed 1.2 with 1.3 remote and 1.3 dismissed lands here and clears
                // any leftover notification.
                UpdateService.cancelUpdateNotification(ctx)
            }
        }

        // Le pitch changé depuis la notification suit dans appState.
        viewModelScope.launch { PlayerService.notifPitchEvent.collect(SemitonesCollector(this@MainViewModel)) }

        // Notification quand le pitch est forcé à 0 (seulement hors mode Aurora)
        viewModelScope.launch {
            // A second collection of the same event flow, separate from the one that updates
            // appState.
            PlayerService.notifPitchEvent.collect {
                // While Aurora is enabled, no notification is posted for these events.
                if (!_appState.value.isAuroraEnabled) {
                    // Built on PlayerService's channel, so it appears under the player's
                    // notification channel.
                    val notif = android.app.Notification.Builder(ctx, PlayerService.CHANNEL_ID)
                        .setContentTitle(ctx.getString(R.string.notif_pitch_forced_title))
                        .setContentText(ctx.getString(R.string.notif_pitch_forced_text))
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .build()
                    // The id is offset from NOTIF_ID_SOLID so this stays a separate notification.
                    // Reusing the same id replaces the earlier one instead of stacking. Nothing is
                    // posted if notifManager is null.
                    PlayerService.notifManager?.notify(PlayerService.NOTIF_ID_SOLID + 2, notif)
                }
            }
        }
    }

    /** Télécharge puis installe la mise à jour, en publiant la progression. */
    fun installUpdate() {
        // Clears any earlier failure before a new attempt.
        _updateError.value = null
        UpdateService.cancelUpdateNotification(ctx)
        // Clears the dismissed marker, so if the install does not complete, the same version can
        // be offered again by the next check.
        ctx.getSharedPreferences("elou4n_prefs", android.content.Context.MODE_PRIVATE)
            .edit().remove("dismissed_version").apply()
        viewModelScope.launch {
            // Set to 0 so the UI shows progress before the first callback arrives.
            _updateProgress.value = 0
            // Returns an error message, or null on success. Each progress callback writes its
            // value directly into the flow.
            val err = UpdateService.downloadAndInstall(ctx) { p -> _updateProgress.value = p }
            // Reset in both outcomes, so the progress indicator disappears even on failure.
            _updateProgress.value = -1
            if (err != null) _updateError.value = err
        }
    }

    /**
     * Lets the UI hide the error after showing it.
     */
    fun clearUpdateError() { _updateError.value = null }

    /**
     * Shows the banner for any version other than the installed one. It ignores the dismissed
     * marker and posts no notification.
     */
    fun forceShowUpdate(version: String) {
        if (version != BuildConfig.VERSION_NAME) {
            _updateVersion.value = version
        } else {
            // When the forced version is the installed one, any stale update notification is
            // removed instead.
            UpdateService.cancelUpdateNotification(ctx)
        }
    }

    // Vérification de mise à jour au plus une fois par heure
    fun checkForUpdateThrottled() {
        // Uses the same preferences file as the startup check and dismissUpdate.
        val prefs = ctx.getSharedPreferences("elou4n_prefs", android.content.Context.MODE_PRIVATE)
        // Defaults to 0, so the first call ever always passes the throttle.
        val lastCheck = prefs.getLong("last_update_check", 0L)
        val now = System.currentTimeMillis()
        // Example: lastCheck 1,000,000 and now 3,400,000 give 2,400,000 ms, which is under one
        // hour, so the call returns without checking.
        if (now - lastCheck < 3_600_000L) return
        // The timestamp is stored before the network call, so a check that fails still counts
        // against the hour.
        prefs.edit().putLong("last_update_check", now).apply()
        viewModelScope.launch {
            // A null result means there is nothing to show.
            val newVer = UpdateService.checkForUpdate(BuildConfig.VERSION_NAME)
            // Read again here, so a dismissal made while the check was running is respected.
            val dismissedNow = ctx.getSharedPreferences("elou4n_prefs", android.content.Context.MODE_PRIVATE)
                .getString("dismissed_version", null)
            // Skips the version already shown, which avoids posting the same notification twice.
            if (newVer != null && newVer != _updateVersion.value && newVer != dismissedNow) {
                _updateVersion.value = newVer
                UpdateService.postUpdateNotification(ctx, newVer)
            }
        }
    }

    /**
     * Remembers the dismissed version, so both update checks skip it until a different version
     * appears.
     */
    fun dismissUpdate() {
        // Captured before it is cleared below.
        val ver = _updateVersion.value
        UpdateService.cancelUpdateNotification(ctx)
        _updateVersion.value = null
        // Nothing is stored when no banner was showing.
        if (ver != null) {
            ctx.getSharedPreferences("elou4n_prefs", android.content.Context.MODE_PRIVATE)
                .edit().putString("dismissed_version", ver).apply()
        }
    }

    // ── Scanner la bibliothèque et merger avec l'état persisté ────────────
    fun loadLibrary() {
        // Runs on the IO dispatcher. Writing StateFlow values from this thread is allowed.
        viewModelScope.launch(Dispatchers.IO) {
            _isLoading.value = true
            val scanned = LibraryService.scanLibrary(ctx)
            // A snapshot taken after the scan. Statistics that change while the merge runs are
            // picked up only on the next load.
            val state   = _appState.value
            // Example: a song with id "a" and playCounts {"a": 3} gets playCount 3. An id absent
            // from the maps gets 0 or 0L.
            val merged  = scanned.map { song ->
                song.copy(
                    isLiked          = song.id in state.likedSongIds,
                    playCount        = state.playCounts[song.id] ?: 0,
                    totalListenSeconds = state.listenTimeSeconds[song.id] ?: 0L,
                    lastPlayedAt     = state.lastPlayedAt[song.id] ?: 0L,
                )
            }
            // Replaces the whole list. The play queue is rebuilt from it on the next play() call.
            _songs.value = merged
            _isLoading.value = false
            // Restaurer la musique courante
            val currentId = state.currentSongId
            // A blank id means no song was saved. The current song becomes null if the saved id is
            // neither in the library nor in the online list.
            if (currentId.isNotBlank()) {
                // When called from init, the online list is still empty unless loadOnlineSongs has
                // already finished, so a saved online song restores only after that.
                _currentSong.value = merged.find { it.id == currentId } ?: _onlineSongs.value.find { it.id == currentId }
            }
        }
    }

    // ── Connexion MediaController ──────────────────────────────────────────
    private fun connectToService() {
        // Points at PlayerService's media session.
        val token = SessionToken(ctx, ComponentName(ctx, PlayerService::class.java))
        // Connects asynchronously. The result is delivered through the listener below.
        val future = MediaController.Builder(ctx, token).buildAsync()
        // The executor runs the callback directly on whichever thread completes the future.
        future.addListener({
            // If the connection fails, the exception is swallowed and mediaController stays null,
            // so playback commands remain no-ops.
            try {
                // Does not block, because the listener runs only after the future is complete.
                val mc = future.get()
                // PlayerListener mirrors the player into the view model (current song, counts, modes).
                mc.addListener(PlayerListener(this))
                // Appliquer état persisté au player
                restorePlaybackState(mc)
                // Assigned last. Commands issued before this point see null and are skipped, so
                // none reach a controller whose state has not been restored.
                mediaController = mc
            } catch (_: Exception) {}
        }, Executor { it.run() })
    }

    /**
     * Pushes the persisted repeat, shuffle, speed, pitch and bass settings to a newly connected
     * controller.
     */
    private fun restorePlaybackState(mc: MediaController) {
        val s = _appState.value
        // Maps the app's repeat enum onto Media3's integer constants.
        mc.repeatMode       = when (s.repeatMode) {
            RepeatMode.ONE  -> Player.REPEAT_MODE_ONE
            RepeatMode.ALL  -> Player.REPEAT_MODE_ALL
            RepeatMode.NONE -> Player.REPEAT_MODE_OFF
        }
        mc.shuffleModeEnabled = s.isShuffled
        // Pitch becomes the ratio 2^(semitones/12). For example, +12 gives 2.0, -12 gives 0.5 and
        // +3 gives about 1.19.
        mc.setPlaybackParameters(buildPlaybackParams(s.speed, s.pitchSemitones))
        // Synchroniser le pitch nominal avec PlayerService
        PlayerService.currentPitchSemitones = s.pitchSemitones
        // The saved bass gain is applied again too.
        setBassGain(s.bassGain)
    }

    // ── Paramètres playback sans bass ──────────────────────────────────────
    private fun buildPlaybackParams(speed: Float, semitones: Float) =
        PlaybackParameters(speed, Math.pow(2.0, semitones / 12.0).toFloat())

    // ── Contrôles lecture ──────────────────────────────────────────────────
    fun play(song: Song) {
        // Does nothing until the controller has connected.
        val mc  = mediaController ?: return
        val all = _songs.value
        // indexOf compares with equals, so the song must match its current entry in _songs field
        // for field. A song not found returns without playing.
        val idx = all.indexOf(song).takeIf { it >= 0 } ?: return
        // The whole local library becomes the queue, so next, prev and shuffle move through all of
        // it.
        val items = all.map { s ->
            MediaItem.Builder()
                .setMediaId(s.id)
                .setUri(Uri.parse(s.uri))
                .setMediaMetadata(MediaMetadata.Builder()
                    .setTitle(s.title).setArtist(s.artist).setAlbumTitle(s.album).build())
                .build()
        }
        // Starts at the chosen index, from position 0.
        mc.setMediaItems(items, idx, 0L)
        mc.prepare()
        mc.play()
        // Set right away instead of waiting for the player. The play count rises once per call.
        _currentSong.value = song
        incrementPlayCount(song)
    }

    fun togglePlayPause() {
        val mc = mediaController ?: return
        // Decides from the controller's live state, not from _isPlaying.
        if (mc.isPlaying) mc.pause() else mc.play()
    }

    /**
     * Does nothing while the controller has not connected.
     */
    fun next() { mediaController?.seekToNextMediaItem() }

    fun prev() {
        val mc = mediaController ?: return
        // Example: at 5,000 ms the track restarts. At 2,000 ms the player moves to the previous
        // item.
        if (mc.currentPosition > 3000) mc.seekTo(0) else mc.seekToPreviousMediaItem()
    }

    /**
     * Does nothing while the controller has not connected.
     */
    fun seekTo(ms: Long) { mediaController?.seekTo(ms) }

    // ── Vitesse sans toucher au bass ───────────────────────────────────────
    fun setSpeed(speed: Float) {
        // Rebuilds the parameters with the stored pitch, so a speed change keeps the current
        // pitch. appState is updated even without a controller, and restorePlaybackState applies
        // it after connection.
        mediaController?.setPlaybackParameters(
            buildPlaybackParams(speed, _appState.value.pitchSemitones)
        )
        _appState.value = _appState.value.copy(speed = speed)
        deferSave()
    }

    // ── Pitch sans toucher au bass ─────────────────────────────────────────
    fun setPitch(semitones: Float) {
        // Example: 15 becomes 12, which limits the pitch ratio to between 0.5 and 2.0.
        val clamped = semitones.coerceIn(-12f, 12f)
        mediaController?.setPlaybackParameters(
            buildPlaybackParams(_appState.value.speed, clamped)
        )
        _appState.value = _appState.value.copy(pitchSemitones = clamped)
        // Synchroniser le pitch nominal pour que PlayerService puisse décider de l'appliquer ou non
        PlayerService.currentPitchSemitones = clamped
        deferSave()
    }

    // ── Bass boost (indépendant du speed/pitch) ────────────────────────────
    fun setBassGain(gain: Int) {
        // Example: gain 12 gives 12 × 41.6 = 499.2, which becomes 499. Gain 30 is clamped to 24
        // and gives 998.
        val strength = (gain.coerceIn(0, 24) * 41.6f).toInt().toShort()
        // Applied through PlayerService's companion, not through the controller.
        PlayerService.setBassBoost(strength)
        _appState.value = _appState.value.copy(bassGain = gain)
        deferSave()
    }

    // ── Shuffle ────────────────────────────────────────────────────────────
    fun toggleShuffle() {
        val mc  = mediaController ?: return
        // Toggles from the controller's own flag rather than from appState.
        val new = !mc.shuffleModeEnabled
        mc.shuffleModeEnabled = new
        _appState.value = _appState.value.copy(isShuffled = new)
        deferSave()
    }

    // ── Repeat cycle NONE → ALL → ONE ─────────────────────────────────────
    fun toggleRepeat() {
        val mc   = mediaController ?: return
        // Example: ALL goes to ONE, ONE goes to OFF, and OFF or any other value goes to ALL.
        val next = when (mc.repeatMode) {
            Player.REPEAT_MODE_ALL  -> Player.REPEAT_MODE_ONE
            Player.REPEAT_MODE_ONE  -> Player.REPEAT_MODE_OFF
            else                    -> Player.REPEAT_MODE_ALL
        }
        mc.repeatMode = next
        deferSave()
    }

    // ── Like / unlike ──────────────────────────────────────────────────────
    fun toggleLike(song: Song) {
        // A mutable copy, so the StateFlow receives a new list.
        val liked   = _appState.value.likedSongIds.toMutableList()
        val wasLiked = song.id in liked
        // New likes are inserted at the front, so likedSongIds runs from newest to oldest.
        if (wasLiked) liked.remove(song.id) else liked.add(0, song.id)
        val newLiked = liked.contains(song.id)
        _appState.value = _appState.value.copy(likedSongIds = liked)
        // Mettre à jour dans les bonnes listes (local ET online)
        if (song.isOnline) {
            // Only the list the song belongs to is updated, as chosen by its isOnline flag.
            _onlineSongs.value = _onlineSongs.value.map { if (it.id == song.id) it.copy(isLiked = newLiked) else it }
        } else {
            _songs.value = _songs.value.map { if (it.id == song.id) it.copy(isLiked = newLiked) else it }
        }
        // Keeps the now-playing copy in step with the list.
        _currentSong.value = _currentSong.value?.let { if (it.id == song.id) it.copy(isLiked = newLiked) else it }
        deferSave()
    }

    // ── Couleur accent + rainbow ───────────────────────────────────────────
    fun setAccentColor(hex: String) {
        // The hex string is parsed only in updateAuroraOverlay, which falls back to a fixed color
        // if parsing fails.
        _appState.value = _appState.value.copy(accentColor = hex)
        // Sends the new color to the overlay if it is running.
        updateAuroraOverlay()
        deferSave()
    }

    fun setRainbowMode(enabled: Boolean) {
        // Rainbow mode is passed to the overlay as an intent extra.
        _appState.value = _appState.value.copy(isRainbowMode = enabled)
        updateAuroraOverlay()
        deferSave()
    }

    /**
     * Affects only the UI, so the overlay is not touched.
     */
    fun setLargeText(enabled: Boolean) {
        _appState.value = _appState.value.copy(isLargeText = enabled)
        deferSave()
    }

    /**
     * Turning Aurora on starts the overlay only while music is playing.
     */
    fun setAuroraEnabled(enabled: Boolean) {
        _appState.value = _appState.value.copy(isAuroraEnabled = enabled)
        updateAuroraOverlay()
        deferSave()
    }

    /**
     * Stored as given, without clamping.
     */
    fun setAuroraIntensity(v: Float) {
        _appState.value = _appState.value.copy(auroraIntensity = v)
        updateAuroraOverlay()  // applique immédiatement à l'overlay
        deferSave()
    }

    /**
     * Has three outcomes. With Aurora on and playback running, it starts the service if overlays
     * are allowed or asks the UI for permission if not. Otherwise it stops the service.
     */
    internal fun updateAuroraOverlay() {
        val s = _appState.value
        // Both conditions are needed. When either is false, the service is stopped.
        if (s.isAuroraEnabled && _isPlaying.value) {
            // We can only start an overlay service if we have the overlay permission
            if (android.provider.Settings.canDrawOverlays(ctx)) {
                // parseColor throws on a malformed string, and the fallback constant is then used.
                val color = try { android.graphics.Color.parseColor(s.accentColor) }
                            catch (_: Exception) { 0xFF1DB954.toInt() }
                val intent = android.content.Intent(ctx, AuroraOverlayService::class.java).apply {
                    putExtra(AuroraOverlayService.EXTRA_ACCENT_COLOR, color)
                    putExtra(AuroraOverlayService.EXTRA_IS_RAINBOW, s.isRainbowMode)
                    putExtra(AuroraOverlayService.EXTRA_INTENSITY, s.auroraIntensity)
                }
                // Calling startService on a service that is already running delivers the new
                // extras to it instead of creating a second one.
                ctx.startService(intent)
            } else {
                // Request permission if not granted
                viewModelScope.launch { requestOverlayPermission.emit(Unit) }
            }
        } else {
            // Stopping a service that is not running has no effect.
            ctx.stopService(android.content.Intent(ctx, AuroraOverlayService::class.java))
        }
    }

    /**
     * Meant for use after returning from the permission screen. It does nothing at all when Aurora
     * is off.
     */
    fun retryAuroraOverlay() {
        if (_appState.value.isAuroraEnabled) {
            updateAuroraOverlay()
        }
    }

    // ── Navigation ─────────────────────────────────────────────────────────
    fun navigate(s: Screen) { _screen.value = s }
    /**
     * Only stores the query for the screens to read.
     */
    fun setSearch(q: String) { _searchQuery.value = q }

    // ── YouTube : recherche + téléchargement ──────────────────────────────

    fun ytSearch(query: String) {
        // Each call starts its own coroutine. When searches overlap, the one that finishes last
        // sets the results.
        viewModelScope.launch {
            _ytSearching.value = true
            // Cleared first, so old results disappear while the search runs.
            _ytResults.value = emptyList()
            _ytResults.value = YoutubeService.search(query)
            _ytSearching.value = false
        }
    }

    fun ytDownload(video: YoutubeVideo) {
        val id = video.videoId
        // Réinitialiser l'erreur précédente
        _ytDownloadErrors.value = _ytDownloadErrors.value - id
        // Runs on the IO dispatcher because both downloads use blocking execute() calls.
        viewModelScope.launch(Dispatchers.IO) {
            // Shows that the stream address is being resolved.
            setYtState(id, YtDownloadState.LOADING_URL)

            // Returns an optional audio URL and extension, plus an error text.
            val (audioResult, videoError) = YoutubeService.getBestAudio(id)
            // A null result ends the download with ERROR and records a message.
            val (audioUrl, ext) = audioResult ?: run {
                setYtState(id, YtDownloadState.ERROR)
                // Falls back to a fixed message when the service returned a blank error.
                val msg = videoError.ifBlank { "URL introuvable" }
                _ytDownloadErrors.value = _ytDownloadErrors.value + (id to msg)
                return@launch
            }

            // The stream address is known, and the file transfer starts now.
            setYtState(id, YtDownloadState.DOWNLOADING)
            try {
                // Dossier dédié dans le stockage app (pas besoin de permission externe)
                val dir = ctx.getExternalFilesDir("youtube") ?: ctx.filesDir.resolve("youtube")
                // The result is ignored, because the folder may already exist.
                dir.mkdirs()

                // Nom de fichier : artiste - titre.ext (sans caractères illégaux)
                val safeTitle = video.let { "${it.author} - ${it.title}".sanitizeFilename() }
                // Example: author "A/B" and title "x:y" give "A_B - x_y" plus the extension. The
                // same author and title overwrite an earlier file.
                val fileName  = "$safeTitle.$ext"
                // Writing truncates any existing file, so the second attempt replaces a partial
                // first one.
                val file      = java.io.File(dir, fileName)

                // Essai 1 : requête simple
                var downloaded = false
                // Any failure here, including a non-2xx status, is swallowed so that the second
                // attempt runs.
                try {
                    downloadClient.newCall(
                        okhttp3.Request.Builder()
                            .url(audioUrl)
                            .build()
                    ).execute().use { resp ->
                        if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
                        resp.body?.use { body ->
                            file.outputStream().use { out -> body.byteStream().copyTo(out) }
                        }
                        // Set only after the copy finishes without throwing.
                        downloaded = true
                    }
                } catch (_: Exception) {}

                // Essai 2 : avec le User-Agent de l'app YouTube Android
                if (!downloaded) {
                    // A second try with different headers. Range bytes=0- asks for the whole
                    // resource, and Accept-Encoding identity keeps the bytes uncompressed. Errors
                    // here reach the outer catch, so a 403 ends as ERROR with the message "HTTP
                    // 403".
                    downloadClient.newCall(
                        okhttp3.Request.Builder()
                            .url(audioUrl)
                            .header("User-Agent", "com.google.android.youtube/17.31.35 (Linux; U; Android 11) gzip")
                            .header("Accept-Encoding", "identity")
                            .header("Range", "bytes=0-")
                            .build()
                    ).execute().use { resp ->
                        if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
                        val body = resp.body ?: throw Exception("Corps vide")
                        file.outputStream().use { out -> body.byteStream().copyTo(out) }
                    }
                }

                // Indexer dans MediaStore
                android.media.MediaScannerConnection.scanFile(
                    ctx, arrayOf(file.absolutePath), null, null
                )

                // scanFile returns at once, so DONE does not wait for media indexing.
                setYtState(id, YtDownloadState.DONE)
            } catch (e: Exception) {
                setYtState(id, YtDownloadState.ERROR)
                // Uses the exception message, or a fixed text when there is none.
                _ytDownloadErrors.value = _ytDownloadErrors.value + (id to (e.message ?: "Erreur inconnue"))
            }
        }
    }

    /**
     * Adding a pair to the map produces a new map, so the StateFlow emits for every state change.
     */
    private fun setYtState(videoId: String, state: YtDownloadState) {
        _ytDownloadStates.value = _ytDownloadStates.value + (videoId to state)
    }

    /** Supprime les caractères interdits dans un nom de fichier Android */
    private fun String.sanitizeFilename(): String =
        replace(Regex("""[\\/:*?"<>|]"""), "_").take(200)

    // ── Online : toggle normal / secret ────────────────────────────────────
    fun toggleSecretOnline() {
        // Flips the folder, then reloads the list from it.
        _isSecretOnline.value = !_isSecretOnline.value
        loadOnlineSongs()
    }

    fun loadOnlineSongs() {
        // The folder is chosen before launching, so a later toggle does not affect this load.
        val base = if (_isSecretOnline.value) ONLINE_BASE_SECRET else ONLINE_BASE_NORMAL
        viewModelScope.launch(Dispatchers.IO) {
            // Scanner le dossier local des téléchargements
            val downloadDir = ctx.getExternalFilesDir(null)
            // Holds the file names in the root of the app's external files folder, which is where
            // downloadOnline saves. A null folder gives an empty set.
            val locallyDownloaded = downloadDir?.listFiles()
                ?.mapNotNull { it.name }
                ?.toHashSet() ?: hashSetOf()

            try {
                val request = okhttp3.Request.Builder()
                    .url(base)
                    .header("User-Agent", "ElouForAn/1.0 (Android)")
                    .build()
                // Blocking call on the IO dispatcher. A null body returns and leaves the previous
                // list unchanged.
                val html = httpClient.newCall(request).execute().body?.string() ?: return@launch

                // Parser les liens <a href="...">nom.mp3</a> du listing du dossier
                val songs = mutableListOf<Song>()
                // Group 1 is an href ending in an audio extension that does not start with a
                // quote, a question mark or a slash. Group 3 is the link text. Matching ignores
                // case, so .MP3 also matches.
                val regex = Regex(
                    """<a\s+href="([^"?/][^"]*\.(mp3|flac|m4a|opus|ogg|wav))"[^>]*>([^<]+)</a>""",
                    RegexOption.IGNORE_CASE
                )
                // The match index becomes the trackNumber, so songs keep their listing order.
                regex.findAll(html).forEachIndexed { idx, match ->
                    val fileName = match.groupValues[1]
                    // Example: the link text "My_Song.mp3" gives the title "My Song".
                    val displayName = match.groupValues[3].trim()
                        .substringBeforeLast('.')
                        .replace("_", " ")
                    // The href is appended as written, so URL escapes such as %20 stay in both the
                    // uri and the id.
                    val songUrl = base + fileName
                    // Because likes and statistics are keyed by this URL, the same file in the
                    // other folder, or under another host, counts as a different song.
                    val id = songUrl // ID unique = URL
                    songs.add(
                        Song(
                            id              = id,
                            title           = displayName,
                            artist          = "En ligne",
                            album           = "OnlineMusics",
                            durationMs      = 0L,
                            uri             = songUrl,
                            trackNumber     = idx,
                            isOnline        = true,
                            // The href is URL-encoded; downloadOnline saves the decoded name. A
                            // malformed escape is compared as it stands.
                            isDownloaded    = runCatching { URLDecoder.decode(fileName, "UTF-8") }.getOrDefault(fileName) in locallyDownloaded,
                            isLiked         = id in _appState.value.likedSongIds,
                            playCount       = _appState.value.playCounts[id] ?: 0,
                            totalListenSeconds = _appState.value.listenTimeSeconds[id] ?: 0L,
                            lastPlayedAt    = _appState.value.lastPlayedAt[id] ?: 0L,
                        )
                    )
                }
                // Replaces the list wholesale. An exception skips this line and keeps the previous
                // list.
                _onlineSongs.value = songs
            } catch (_: Exception) {
                // Pas de connexion ou serveur inaccessible → liste vide silencieuse
            }
        }
    }

    /**
     * Looks the song up by id, unlike play(), and uses the online list as the queue.
     */
    fun playOnline(song: Song) {
        val mc  = mediaController ?: return
        val all = _onlineSongs.value
        // An id not in the online list returns without playing.
        val idx = all.indexOfFirst { it.id == song.id }.takeIf { it >= 0 } ?: return
        val items = all.map { s ->
            MediaItem.Builder()
                .setMediaId(s.id)
                .setUri(Uri.parse(s.uri))
                .setMediaMetadata(MediaMetadata.Builder()
                    .setTitle(s.title).setArtist(s.artist).setAlbumTitle(s.album).build())
                .build()
        }
        mc.setMediaItems(items, idx, 0L)
        mc.prepare()
        mc.play()
        // Sets the current song and counts the play, as play() does for local songs.
        _currentSong.value = song
        incrementPlayCount(song)
    }

    fun playSong(song: Song) {
        // Routes the song by its isOnline flag.
        if (song.isOnline) playOnline(song) else play(song)
    }

    fun downloadOnline(song: Song) {
        viewModelScope.launch(Dispatchers.IO) {
            // Marks the song as downloading before the transfer starts, so the UI can show it.
            _onlineSongs.value = _onlineSongs.value.map {
                if (it.id == song.id) it.copy(isDownloading = true) else it
            }
            try {
                // Example: ".../My%20Song.mp3" gives "My Song.mp3", the same decoded name that
                // loadOnlineSongs compares against.
                val fileName = URLDecoder.decode(song.uri.substringAfterLast("/"), "UTF-8")
                val baseDir = ctx.getExternalFilesDir(null)
                val dest = File(baseDir, fileName)
                // With no external folder, the root becomes the canonical form of an empty path.
                val root = (baseDir ?: File("")).canonicalFile
                val target = dest.canonicalFile
                // The target must lie strictly inside the root. Kotlin's File.startsWith compares
                // whole path segments, so a decoded name like "../x.mp3" resolves outside the root
                // and throws, and an empty name resolves to the root itself and throws.
                if (target == root || !target.startsWith(root)) {
                    throw java.io.IOException("Nom de fichier invalide")
                }
                // Uses the default client. A non-2xx status throws and ends in the catch below.
                httpClient.newCall(okhttp3.Request.Builder().url(song.uri).build()).execute().use { resp ->
                    if (!resp.isSuccessful) throw java.io.IOException("HTTP ${resp.code}")
                    resp.body?.use { body ->
                        dest.outputStream().use { out -> body.byteStream().copyTo(out) }
                    }
                }
                // Marks the song as downloaded, so the UI stops showing the download.
                _onlineSongs.value = _onlineSongs.value.map {
                    if (it.id == song.id) it.copy(isDownloading = false, isDownloaded = true) else it
                }
                // Rescans the local library, which replaces _songs.
                loadLibrary()
            } catch (_: Exception) {
                // On failure, only the downloading flag is cleared.
                _onlineSongs.value = _onlineSongs.value.map {
                    if (it.id == song.id) it.copy(isDownloading = false) else it
                }
            }
        }
    }

    /**
     * Records the current id and a last-played time for it. recentSongs sorts by that time.
     */
    internal fun updateCurrentInState(id: String) {
        val now = System.currentTimeMillis()
        // Copies the map, so the new AppState differs from the old one and the flow emits.
        _appState.value = _appState.value.copy(
            currentSongId = id,
            lastPlayedAt  = _appState.value.lastPlayedAt.toMutableMap()
                .also { it[id] = now }
        )
        // The lists that recentSongs() reads carry the time too.
        _songs.value = _songs.value.map { if (it.id == id) it.copy(lastPlayedAt = now) else it }
        // The song is updated in whichever list contains this id.
        _onlineSongs.value = _onlineSongs.value.map { if (it.id == id) it.copy(lastPlayedAt = now) else it }
        // The now-playing copy gets the same timestamp.
        _currentSong.value = _currentSong.value?.let { if (it.id == id) it.copy(lastPlayedAt = now) else it }
        deferSave()
    }

    /**
     * Called by play() and playOnline(), once per start.
     */
    internal fun incrementPlayCount(song: Song) {
        val counts  = _appState.value.playCounts.toMutableMap()
        // Example: a stored count of 2 becomes 3. A song never played before becomes 1.
        val newCount = (counts[song.id] ?: 0) + 1
        counts[song.id] = newCount
        _appState.value = _appState.value.copy(playCounts = counts)
        // Mettre à jour dans les bonnes listes (local ET online)
        if (song.isOnline) {
            // Keeps the online entry in step with the new count.
            _onlineSongs.value = _onlineSongs.value.map { if (it.id == song.id) it.copy(playCount = newCount) else it }
        } else {
            // Keeps the local entry in step with the new count.
            _songs.value = _songs.value.map { if (it.id == song.id) it.copy(playCount = newCount) else it }
        }
        // Keeps the now-playing copy in step with the new count.
        _currentSong.value = _currentSong.value?.let { if (it.id == song.id) it.copy(playCount = newCount) else it }
        deferSave()
    }

    // ── Tracking temps d'écoute (flush toutes les 30 s) ────────────────────
    internal fun startListenTracking() {
        // Starts the span now, so any earlier time is not counted by this call.
        listenStartMs = System.currentTimeMillis()
        listenTrackJob?.cancel()
        listenTrackJob = viewModelScope.launch {
            while (isActive) {
                // Each flush resets the start, so every second is counted once. Example: 95 s of
                // play adds 30 at each of three ticks, and stopping adds the last 5.
                delay(30_000L)
                flushListenTime()
            }
        }
    }

    internal fun stopListenTracking() {
        // Cancels the loop before the final flush, so the two cannot run together.
        listenTrackJob?.cancel()
        // Counts the time since the last tick.
        flushListenTime()
        // Plus de suivi en cours : le temps en pause ne doit pas être compté
        listenStartMs = 0L
    }

    /**
     * Adds the whole seconds since listenStartMs to the current song's total, then moves the start
     * to now.
     */
    private fun flushListenTime() {
        // With no current song, nothing is counted and the start is left as it is.
        val song  = _currentSong.value ?: return
        // Not tracking, for example while paused after stopListenTracking.
        if (listenStartMs == 0L) return
        // Integer division drops the fraction. Because the start is reset right after, 30.9 s adds
        // 30 and the remaining 0.9 s is lost.
        val elapsed = (System.currentTimeMillis() - listenStartMs) / 1000
        listenStartMs = System.currentTimeMillis()
        // A span under one second adds nothing, but the start has already moved, so that time is
        // dropped.
        if (elapsed < 1) return
        val timeMap = _appState.value.listenTimeSeconds.toMutableMap()
        // Adds the elapsed seconds to the stored total for this song.
        timeMap[song.id] = (timeMap[song.id] ?: 0L) + elapsed
        val newTime = timeMap[song.id] ?: 0L
        // Publishes a fresh AppState holding the new totals.
        _appState.value = _appState.value.copy(listenTimeSeconds = timeMap)
        // Mettre à jour dans les bonnes listes (local ET online)
        if (song.isOnline) {
            _onlineSongs.value = _onlineSongs.value.map { if (it.id == song.id) it.copy(totalListenSeconds = newTime) else it }
        } else {
            _songs.value = _songs.value.map { if (it.id == song.id) it.copy(totalListenSeconds = newTime) else it }
        }
        // Keeps the now-playing copy in step with the new total.
        _currentSong.value = _currentSong.value?.let { if (it.id == song.id) it.copy(totalListenSeconds = newTime) else it }
        deferSave()
    }

    // ── Ticker de position ─────────────────────────────────────────────────
    private fun startPositionTicker() {
        // Polls every 500 ms for as long as the scope lives. Nothing is written until the
        // controller exists.
        viewModelScope.launch {
            while (isActive) {
                delay(500)
                mediaController?.let { mc ->
                    _position.value = mc.currentPosition.coerceAtLeast(0)
                    // Both values are clamped, because the player reports negative numbers when
                    // they are unknown.
                    _duration.value = mc.duration.coerceAtLeast(0)
                }
            }
        }
    }

    // ── Persistance avec debounce ──────────────────────────────────────────
    internal fun deferSave() {
        // Debounce. Each call cancels the pending save, so only the last call within one second
        // writes. Example: changes at 0, 300 and 600 ms give one save at 1,600 ms.
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            delay(1_000)
            // Reads _appState when the write happens, not when deferSave was called.
            withContext(Dispatchers.IO) { PersistenceService.save(ctx, _appState.value) }
        }
    }

    private fun loadState() {
        // Runs synchronously on the constructing thread.
        _appState.value = PersistenceService.load(ctx)
    }

    /**
     * Saves directly, because viewModelScope is cancelled when the model is cleared and a
     * debounced save would never run.
     */
    override fun onCleared() {
        super.onCleared()
        // Counts listening time up to this moment before saving.
        flushListenTime()
        PersistenceService.save(ctx, _appState.value)
        // Disconnects from the session.
        mediaController?.release()
    }

    // ── Helpers ────────────────────────────────────────────────────────────
    fun likedSongs(): List<Song> = likedSongs.value

    /**
     * Local songs come first, then online ones. sortedByDescending is stable, so equal values keep
     * this order.
     */
    private fun allSongs(): List<Song> = _songs.value + _onlineSongs.value

    /**
     * Songs never played have lastPlayedAt 0 and are left out. At most 50 are returned.
     */
    fun recentSongs(): List<Song> = allSongs()
        .filter { it.lastPlayedAt > 0L }
        .sortedByDescending { it.lastPlayedAt }
        .take(50)

    /**
     * Example: counts of 5, 0 and 2 give two songs, ordered 5 then 2.
     */
    fun mostPlayedSongs(): List<Song> = allSongs()
        .filter { it.playCount > 0 }
        .sortedByDescending { it.playCount }
        .take(50)

    /**
     * Songs listened to for less than 30 s in total are left out.
     */
    fun mostListenedSongs(): List<Song> = allSongs()
        .filter { it.totalListenSeconds >= 30 }
        .sortedByDescending { it.totalListenSeconds }
        .take(50)
}
