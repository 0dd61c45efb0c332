/*
 * Describes a video and formats its length, adding an hours field only when the length reaches an
 * hour.
 */
package ch.nuage.elou4n.models

data class YoutubeVideo(
    val videoId: String,
    val title: String,
    val author: String,
    val durationSeconds: Int,
    val thumbnailUrl: String
) {
    val durationDisplay: String
        get() {
            val h = durationSeconds / 3600
            val m = (durationSeconds % 3600) / 60
            val s = durationSeconds % 60
            // 3725 shows as 1:02:05, while 125 shows as 2:05.
            return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
        }
}
