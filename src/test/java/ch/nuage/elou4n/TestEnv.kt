package ch.nuage.elou4n

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isRoot
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.media3.session.MediaController
import androidx.test.core.app.ApplicationProvider
import ch.nuage.elou4n.services.PlayerService
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import stubs.StandInDevice
import stubs.StandInHost

/** The stand-ins of stubs/ with a few generated audio files: a device library, the hosts' folders. */
class TestEnv {
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Each instance gets its own temporary folder, and close() deletes it.
     */
    val root: File = Files.createTempDirectory("elou4n").toFile()
    val music = File(root, "music").apply { mkdirs() }
    val hostDir = File(root, "host").apply { mkdirs() }
    val host = StandInHost.start(hostDir)
    lateinit var service: PlayerService

    init {
        // b.wav is written first but is track 2 of Ciel, while a.wav is track 1; c.wav has another
        // artist and album.
        wav(File(music, "b.wav"), 61.0, "Bleu", "Zoé", "Ciel", 2)
        wav(File(music, "a.wav"), 62.0, "Aube", "Zoé", "Ciel", 1)
        wav(File(music, "c.wav"), 63.0, "Chant", "Anna", "Mer", 1)
    }

    /** Installs the device stand-ins; the library is music plus the app's external files (downloads). */
    fun installDevice(): TestEnv {
        // This must run before vm(). A test may call it again after service.onDestroy() to get a
        // new player.
        service = StandInDevice.install(app, listOf(music, app.getExternalFilesDir(null)!!))
        return this
    }

    /** Stops the host and the service (a MediaSession id stays taken until its session is released). */
    fun close() {
        stores.forEach { it.clear() }
        host.stop()
        root.deleteRecursively()
        // Tests that never install the device leave service unset.
        if (::service.isInitialized) service.onDestroy()
        app.contentResolver.acquireContentProviderClient("media")?.use { it.localContentProvider?.shutdown() }
    }

    private val stores = mutableListOf<ViewModelStore>()

    /** A view model as an activity would have it; close() clears it, as leaving the activity does. */
    fun vm(): MainViewModel {
        val store = ViewModelStore().also { stores += it }
        // A new store on each call gives a new view model rather than a cached one.
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[MainViewModel::class.java]
        // This waits up to 10 s for the library to load and the controller to connect.
        waitFor { vm.songs.value.isNotEmpty() && connected(vm) }
        return vm
    }

    private fun connected(vm: MainViewModel) = controller(vm) != null

    /** The view model's MediaController, once connected. */
    fun controller(vm: MainViewModel) =
        MainViewModel::class.java.getDeclaredField("mediaController").apply { isAccessible = true }.get(vm) as MediaController?

    companion object {
        /** Nodes of the NowPlayingSheet's window (the bar has the same buttons). */
        val inSheet = hasAnyAncestor(isRoot() and hasAnyDescendant(hasContentDescription("Baisser le pitch")))

        /** Idles the main looper (and runs [tick], a composition's frame) until [cond] holds, or fails after [ms]. */
        fun waitFor(ms: Long = 10_000, tick: () -> Unit = {}, cond: () -> Boolean) {
            val end = System.currentTimeMillis() + ms
            while (true) {
                tick()
                // The Robolectric clock moves 20 ms per loop, and the real sleep below lets
                // background threads and the HTTP server progress. cond is checked only after one
                // idle, so waitFor { true } idles once.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
                if (cond()) return
                // The deadline is wall time, not the Robolectric clock.
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
            }
        }

        /** A 16-bit mono PCM WAV of [seconds] with LIST/INFO tags, as a device's files would carry. */
        fun wav(file: File, seconds: Double, title: String? = null, artist: String? = null, album: String? = null, track: Int? = null): File {
            val rate = 8000
            // 61 s at 8000 Hz gives 488,000 samples, or 976,000 bytes of 16-bit PCM.
            val samples = (rate * seconds).toInt()
            // A 400 Hz tone: one period is 20 samples.
            val period = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN)
            repeat(20) { period.putShort((sin(it * 2 * Math.PI / 20) * 8000).toInt().toShort()) }
            val pcm = ByteArray(samples * 2) { period.array()[it % 40] }
            val info = ByteArrayOutputStream().apply {
                write("INFO".toByteArray())
                listOf("INAM" to title, "IART" to artist, "IPRD" to album, "ITRK" to track?.toString()).forEach { (tag, v) ->
                    if (v == null) return@forEach
                    // Each value is NUL-terminated and padded to an even size, as RIFF requires;
                    // "Bleu" is 5 bytes plus one pad byte.
                    val bytes = v.toByteArray() + 0
                    write(tag.toByteArray()); write(le(bytes.size)); write(bytes); if (bytes.size % 2 == 1) write(0)
                }
            }.toByteArray()
            val fmt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16).array()
            val body = ByteArrayOutputStream().apply {
                write("WAVE".toByteArray())
                write("fmt ".toByteArray()); write(le(16)); write(fmt)
                // The LIST size counts the "INFO" id too, just as the RIFF size counts "WAVE".
                write("LIST".toByteArray()); write(le(info.size)); write(info)
                write("data".toByteArray()); write(le(samples * 2)); write(pcm)
            }.toByteArray()
            file.parentFile.mkdirs()
            file.writeBytes("RIFF".toByteArray() + le(body.size) + body)
            return file
        }

        private fun le(v: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
    }
}
