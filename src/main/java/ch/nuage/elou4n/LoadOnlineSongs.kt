/*
 * Fetches the HTML page at base with httpClient, finds each quoted href ending in .mp3 and turns
 * each relative link into an online Song. Liked status, play count, listen time and last-played
 * time come from the current app state, keyed by the id "online:" plus the full URL. The result
 * replaces _onlineSongs, and any exception leaves the previous list in place. execute() blocks the
 * calling thread until the page arrives.
 */
package ch.nuage.elou4n

import ch.nuage.elou4n.models.Song

import java.net.URLDecoder

import okhttp3.Request

fun MainViewModel.loadOnlineSongs(base: String) {
    try {
        val req = Request.Builder().url(base).build()
        val html = httpClient.newCall(req).execute().use { it.body?.string() ?: "" }
        val hrefRegex = Regex("href=\"([^\"]+\\.mp3)\"", RegexOption.IGNORE_CASE)
        val state = _appState.value

        val onlineSongs = hrefRegex.findAll(html).mapNotNull { m ->
            val href = m.groupValues[1]
            // Links are joined to base by plain concatenation, so root-relative and parent paths
            // are skipped.
            if (href.startsWith("/") || href.startsWith("..")) return@mapNotNull null
            // A malformed escape keeps the href as it stands instead of dropping the whole list.
            val fileName = runCatching { URLDecoder.decode(href, "UTF-8") }.getOrDefault(href)
            val fullUrl = base + href
            // Try to parse "Artist - Title.mp3" format, else use filename
            val nameWithoutExt = fileName.removeSuffix(".mp3").removeSuffix(".MP3")
            // For "Band - Song.mp3", dashIndex is 4, so the artist is "Band" and the title is
            // "Song"; a name starting with " - " keeps the whole name as the title.
            val dashIndex = nameWithoutExt.indexOf(" - ")
            val (artist, title) = if (dashIndex > 0) {
                nameWithoutExt.substring(0, dashIndex).trim() to nameWithoutExt.substring(dashIndex + 3).trim()
            } else {
                "Inconnu" to nameWithoutExt
            }
            Song(
                "online:$fullUrl",
                title,
                artist,
                "Online",
                0,
                0L,
                fullUrl,
                "",
                isLiked = state.likedSongIds.contains("online:$fullUrl"),
                playCount = state.playCounts["online:$fullUrl"] ?: 0,
                totalListenSeconds = state.listenTimeSeconds["online:$fullUrl"] ?: 0L,
                lastPlayedAt = state.lastPlayedAt["online:$fullUrl"] ?: 0L,
                isOnline = true
            )
        }.toList()

        _onlineSongs.value = onlineSongs
    } catch (_: Exception) {}
}
