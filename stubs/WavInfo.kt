// Part of the device stand-in: reads what a media scanner would from a PCM WAV file (duration and
// the LIST/INFO tags INAM title, IART artist, IPRD album, ITRK track).
package stubs

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

data class WavInfo(val durationMs: Long, val tags: Map<String, String>) {
    companion object {
        fun read(file: File): WavInfo? {
            if (!file.name.endsWith(".wav", ignoreCase = true)) return null
            val b = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            if (b.limit() < 12 || String(b.array(), 0, 4) != "RIFF") return null
            var byteRate = 0; var dataSize = 0L
            val tags = mutableMapOf<String, String>()
            var pos = 12
            while (pos + 8 <= b.limit()) {
                val id = String(b.array(), pos, 4); val size = b.getInt(pos + 4)
                when (id) {
                    "fmt " -> byteRate = b.getInt(pos + 16)
                    "data" -> dataSize = size.toLong()
                    "LIST" -> if (String(b.array(), pos + 8, 4) == "INFO") {
                        var p = pos + 12
                        while (p + 8 <= pos + 8 + size) {
                            val tag = String(b.array(), p, 4); val len = b.getInt(p + 4)
                            tags[tag] = String(b.array(), p + 8, len).trimEnd('\u0000')
                            p += 8 + len + (len and 1)
                        }
                    }
                }
                pos += 8 + size + (size and 1)
            }
            return WavInfo(if (byteRate > 0) dataSize * 1000 / byteRate else 0L, tags)
        }
    }
}
