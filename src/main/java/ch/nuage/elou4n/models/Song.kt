/*
 * Holds one track's metadata and its mutable listening stats, and turns them into display text:
 * the duration as m:ss, the total listening time as seconds, minutes or hours and minutes, and a
 * dash when the track has never been played.
 */
package ch.nuage.elou4n.models

data class Song(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val trackNumber: Int,
    val durationMs: Long,
    val uri: String,
    val albumArtUri: String = "",
    var isLiked: Boolean = false,
    var playCount: Int = 0,
    var totalListenSeconds: Long = 0,
    var lastPlayedAt: Long = 0,
    val isOnline: Boolean = false,
    val isDownloading: Boolean = false,
    val isDownloaded: Boolean = false
) {
    // Affichage format (m:ss)
    val durationString: String
        get() {
            // Integer division truncates, so 125999 ms shows as 2:05 and any partial second is
            // dropped.
            val min = (durationMs / 1000) / 60
            val sec = (durationMs / 1000) % 60
            return "%d:%02d".format(min, sec)
        }

    val listenTimeDisplay: String
        get() = when {
            totalListenSeconds < 60   -> "${totalListenSeconds}s"
            totalListenSeconds < 3600 -> "${totalListenSeconds / 60} min"
            else -> {
                // For example, 3725 s shows as 1h 2min, and the leftover seconds are dropped.
                val h = totalListenSeconds / 3600
                val m = (totalListenSeconds % 3600) / 60
                "${h}h ${m}min"
            }
        }

    val playCountDisplay: String
        get() = if (playCount == 0) "—" else "$playCount"
}
