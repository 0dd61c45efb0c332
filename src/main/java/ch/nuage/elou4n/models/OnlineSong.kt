/*
 * Describes a remote song whose download flags and progress can change in place.
 */
package ch.nuage.elou4n.models

data class OnlineSong(
    val fileName: String,
    val url: String,
    val title: String,
    val artist: String,
    var isDownloaded: Boolean = false,
    var isDownloading: Boolean = false,
    var progress: Int = 0
) {
    /**
     * Recomputed on each read, so it follows later flag changes.
     */
    val canDownload: Boolean get() = !isDownloaded && !isDownloading
    val downloadIcon: String get() = if (isDownloaded) "✓" else "⬇"
}
