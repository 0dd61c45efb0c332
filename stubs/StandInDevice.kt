// Stand-in for what the device and its system would do under Robolectric: the audio codecs (a raw
// PCM decoder through Robolectric's ShadowMediaCodec/ShadowMediaCodecList), the MediaStore provider,
// and the binding of the app's MediaSessionService (Robolectric does not start a bound service).
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.MediaCodecInfo
import android.media.MediaFormat
import androidx.media3.session.MediaSessionService
import ch.nuage.elou4n.services.PlayerService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object StandInDevice {
    private const val RAW_DECODER = "OMX.google.raw.decoder"

    /** Installs the codecs and the MediaStore, and binds PlayerService; returns the service. */
    fun install(app: Application, musicDirs: List<java.io.File>): PlayerService {
        System.setProperty("elou4n.musicDirs", musicDirs.joinToString(":") { it.path })
        ShadowMediaCodecList.reset()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(RAW_DECODER).setIsEncoder(false).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_RAW) })
                    .setProfileLevels(arrayOf<MediaCodecInfo.CodecProfileLevel>())
                    .build()
            ).build()
        )
        // PCM passes through unchanged.
        ShadowMediaCodec.addDecoder(RAW_DECODER, ShadowMediaCodec.CodecConfig(64000, 64000) { input, output -> output.put(input) })
        Robolectric.setupContentProvider(StandInMediaStore::class.java, "media")

        val component = ComponentName(app, PlayerService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        val service = Robolectric.buildService(PlayerService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent))
        return service
    }
}
