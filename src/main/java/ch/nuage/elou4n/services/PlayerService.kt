/*
 * Runs a media3 playback service that owns one ExoPlayer, wraps it in a MediaSession with two
 * custom pitch buttons, and attaches bass boost and a visualizer to the player's audio session.
 * onCreate builds the player, then the effects, then the session, in that order. The session
 * callback grants the pitch commands to connecting controllers and routes them to adjustPitch.
 * Visualizer FFT captures are reduced to 8 bands and published through spectrumBands, and pitch
 * changes are published through notifPitchEvent. Companion members reach the live service through
 * a static instance that onCreate sets and onDestroy clears, so they return 0 or do nothing when
 * no service exists.
 */
package ch.nuage.elou4n.services

import android.app.NotificationManager
import android.media.audiofx.BassBoost
import android.media.audiofx.Visualizer
import android.os.Bundle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import ch.nuage.elou4n.R
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class PlayerService : MediaSessionService() {

    companion object {
        /**
         * Falls back to 0 when there is no service instance or no player.
         */
        val audioSessionId: Int
            get() = instance?.player?.audioSessionId ?: 0

        /**
         * Holds the latest 8 band levels, each in 0..1, and gets a new array on every FFT capture.
         */
        val spectrumBands = MutableStateFlow(FloatArray(8))

        /**
         * A buffer of one lets tryEmit in adjustPitch return without suspending; a value emitted
         * while the buffer is still full is dropped.
         */
        val notifPitchEvent = MutableSharedFlow<Float>(extraBufferCapacity = 1)
        /**
         * Lives in the companion, so it outlasts a single service instance; adjustPitch reads it
         * as the base for each step.
         */
        var currentPitchSemitones: Float = 0f

        const val CHANNEL_ID = "elou4n_playback"
        const val NOTIF_ID_SOLID = 1001
        var notifManager: NotificationManager? = null

        private var instance: PlayerService? = null

        fun setBassBoost(strength: Short) {
            // Clamps to 0..1000, the BassBoost strength range, and does nothing if the service or
            // its effect was never created.
            instance?.bassBoost?.setStrength(strength.coerceIn(0, 1000))
        }
    }

    private var player: ExoPlayer? = null
    private var mediaSession: MediaSession? = null
    private var bassBoost: BassBoost? = null
    private var visualizer: Visualizer? = null

    /**
     * The action strings must match the cases in onCustomCommand, or the buttons would have no
     * effect.
     */
    private val CMD_PITCH_UP   = SessionCommand("ELOU4N_PITCH_UP",   Bundle.EMPTY)
    private val CMD_PITCH_DOWN = SessionCommand("ELOU4N_PITCH_DOWN", Bundle.EMPTY)

    override fun onCreate() {
        super.onCreate()
        // Set first so the companion accessors can find this service while the rest is built.
        instance = this
        notifManager = getSystemService(NotificationManager::class.java)
        // The media notification is posted on the app's playback channel under NOTIF_ID_SOLID.
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this).setChannelId(CHANNEL_ID).setNotificationId(NOTIF_ID_SOLID).build()
        )

        val audioAttributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()

        player = ExoPlayer.Builder(this)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .build()

        player?.let { p ->
            setupAudioEffects(p.audioSessionId)
            mediaSession = MediaSession.Builder(this, p)
                .setCallback(sessionCallback)
                .build()
            mediaSession?.setCustomLayout(buildCustomLayout())
        }
    }

    private fun buildCustomLayout(): List<CommandButton> = listOf(
        CommandButton.Builder()
            .setDisplayName("Pitch −")
            .setIconResId(R.drawable.ic_pitch_down)
            .setSessionCommand(CMD_PITCH_DOWN)
            .build(),
        CommandButton.Builder()
            .setDisplayName("Pitch +")
            .setIconResId(R.drawable.ic_pitch_up)
            .setSessionCommand(CMD_PITCH_UP)
            .build()
    )

    // Shifts pitch by semitones within ±12; playback speed follows the pitch.
    private fun adjustPitch(delta: Float) {
        // Each step is one semitone, capped at an octave either way. For example, +3 gives a speed
        // of 1.15 and a pitch of 2^(3/12) ≈ 1.189. At −10 the speed reaches 0.5, and any lower
        // value is clamped there, while +12 gives a speed of 1.6 and a pitch of 2.0.
        val newSemitones = (currentPitchSemitones + delta).coerceIn(-12f, 12f)
        val newSpeed = (1f + newSemitones * 0.05f).coerceIn(0.5f, 2.0f)
        val newPitch = 2.0.pow((newSemitones / 12.0)).toFloat()
        player?.playbackParameters = PlaybackParameters(newSpeed, newPitch)
        currentPitchSemitones = newSemitones
        notifPitchEvent.tryEmit(newSemitones)
    }

    private val sessionCallback = object : MediaSession.Callback {
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            // Without these two additions, the session would refuse the custom commands sent by
            // the layout buttons.
            val sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS
                .buildUpon()
                .add(CMD_PITCH_UP)
                .add(CMD_PITCH_DOWN)
                .build()
            return MediaSession.ConnectionResult.accept(
                sessionCommands,
                MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS
            )
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            // Unknown actions change nothing but are still reported as a success.
            when (customCommand.customAction) {
                "ELOU4N_PITCH_UP"   -> adjustPitch(+1f)
                "ELOU4N_PITCH_DOWN" -> adjustPitch(-1f)
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }

    private fun setupAudioEffects(sessionId: Int) {
        try {
            // Releases any earlier effect before a new one is made on the session.
            bassBoost?.release()
            bassBoost = BassBoost(0, sessionId).apply {
                // Starts at strength 0, so it has no audible change until setBassBoost is called.
                setStrength(0)
                enabled = true
            }
        } catch (_: Exception) {}

        try {
            visualizer?.release()
            visualizer = Visualizer(sessionId).apply {
                // Uses the largest capture size the device supports.
                captureSize = Visualizer.getCaptureSizeRange()[1]
                setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                    override fun onWaveFormDataCapture(
                        visualizer: Visualizer,
                        waveform: ByteArray,
                        samplingRate: Int
                    ) {}

                    override fun onFftDataCapture(
                        visualizer: Visualizer,
                        fft: ByteArray,
                        samplingRate: Int
                    ) {
                        processFFT(fft)
                    }
                }, Visualizer.getMaxCaptureRate() / 2, false, true)
                enabled = true
            }
        } catch (_: Exception) {}
    }

    // Averages FFT magnitudes into 8 bands normalized to 0..1.
    private fun processFFT(fft: ByteArray) {
        // Treats the bytes as real/imaginary pairs, so for example 1024 bytes give 512 bins and 64
        // bins per band.
        val size = (fft.size / 2).coerceAtLeast(8)
        val bands = FloatArray(8)
        val bandSize = size / 8

        for (b in 0..7) {
            var sum = 0f
            val from = b * bandSize
            val to   = ((b + 1) * bandSize).coerceAtMost(size)
            for (i in from until to) {
                val realPart = fft[i * 2].toFloat()
                val imagPart = if (i * 2 + 1 < fft.size) fft[i * 2 + 1].toFloat() else 0f
                sum += sqrt(realPart * realPart + imagPart * imagPart)
            }
            // Guards against dividing by zero when a band is empty.
            val count = (to - from).coerceAtLeast(1)
            // Divides by 128, the byte magnitude scale, then clips the result to 1.
            bands[b] = (sum / count / 128f).coerceIn(0f, 1f)
        }

        spectrumBands.value = bands
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = mediaSession

    override fun onDestroy() {
        // Cleared first so the companion accessors stop reaching this service during teardown.
        instance = null
        visualizer?.release()
        bassBoost?.release()
        // The session's player is the same ExoPlayer passed to its builder, so that player is
        // released before the session.
        mediaSession?.run { player.release(); release() }
        mediaSession = null
        player = null
        super.onDestroy()
    }
}
