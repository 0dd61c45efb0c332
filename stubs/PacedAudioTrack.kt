// Part of the device stand-in: an audio output that plays its samples at their real pace on the
// (Robolectric) clock. Robolectric's own AudioTrack shadow reports every frame written as played at
// once, so a player would run through a whole song in a moment. Registered in robolectric.properties.
package stubs

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playedFrames = 0L
    private var playingSince = -1L

    private fun played(): Long =
        playedFrames + if (playingSince < 0) 0 else (SystemClock.uptimeMillis() - playingSince) * track.sampleRate / 1000

    @Implementation
    override fun play() {
        super.play()
        if (playingSince < 0) playingSince = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        playedFrames = minOf(played(), super.getPlaybackHeadPosition().toLong())
        playingSince = -1
    }

    @Implementation
    protected fun native_stop() = native_pause()

    @Implementation
    override fun flush() {
        super.flush()
        playedFrames = 0
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis()
    }

    // Never ahead of what was written: an output that runs dry waits for more.
    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val written = super.getPlaybackHeadPosition().toLong()
        if (played() > written) {
            playedFrames = written
            if (playingSince >= 0) playingSince = SystemClock.uptimeMillis()
        }
        return played().toInt()
    }
}
