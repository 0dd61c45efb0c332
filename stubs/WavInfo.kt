// Part of the device stand-in: reads what a media scanner would from a PCM WAV file (duration and
// the LIST/INFO tags INAM title, IART artist, IPRD album, ITRK track).
package stubs

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

data class WavInfo(val durationMs: Long, val tags: Map<String, String>) {
    companion object {
        fun read(file: File): WavInfo? {
            // Only .wav files are read, whereas the device's media scanner also indexes other
            // audio formats.
            if (!file.name.endsWith(".wav", ignoreCase = true)) return null
            RandomAccessFile(file, "r").use { f ->
                fun bytes(n: Int) = ByteArray(n).also { f.readFully(it) }
                fun int() = ByteBuffer.wrap(bytes(4)).order(ByteOrder.LITTLE_ENDIAN).int
                if (f.length() < 12 || String(bytes(4)) != "RIFF") return null
                f.seek(12)
                var byteRate = 0; var dataSize = 0L
                val tags = mutableMapOf<String, String>()
                while (f.filePointer + 8 <= f.length()) {
                    val id = String(bytes(4)); val size = int()
                    val next = f.filePointer + size + (size and 1)
                    when (id) {
                        "fmt " -> { f.skipBytes(8); byteRate = int() }
                        "data" -> dataSize = size.toLong()
                        "LIST" -> if (String(bytes(4)) == "INFO") {
                            while (f.filePointer + 8 <= next) {
                                val tag = String(bytes(4)); val len = int()
                                tags[tag] = String(bytes(len)).trimEnd('\u0000')
                                if (len % 2 == 1) f.skipBytes(1)
                            }
                        }
                    }
                    f.seek(next)
                }
                return WavInfo(if (byteRate > 0) dataSize * 1000 / byteRate else 0L, tags)
            }
        }
    }
}
