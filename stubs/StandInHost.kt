// Stand-in for the hosts the app talks to, which can't be had here: the media host (folder listings
// and audio files), the downloads host (version file, APK, phoneappinfo.txt), an Invidious-style
// YouTube API and the launch telemetry endpoint. One local HTTP server on 127.0.0.1 serves a folder
// that mirrors the hosts' paths; start() points the app's URL settings at it.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Collections

class StandInHost private constructor(val root: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    /** Bodies of the telemetry reports received, oldest first. */
    val reports: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { send(ex, 500, "text/plain", (e.message ?: "error").toByteArray()) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        when {
            // The purchase check: this stand-in never reports the app as free.
            path.endsWith("/phoneappinfo.txt") -> send(ex, 200, "text/plain", "IsFree=false\n".toByteArray())
            path.endsWith("/telemetry") && ex.requestMethod == "POST" -> {
                reports += ex.requestBody.readBytes().decodeToString()
                send(ex, 204, "text/plain", ByteArray(0))
            }
            path == "/api/v1/search" -> send(ex, 200, "application/json", search(query(ex)["q"] ?: "").toString().toByteArray())
            path.startsWith("/api/v1/videos/") -> {
                val name = catalogue().firstOrNull { videoId(it) == path.substringAfterLast('/') }
                if (name == null) send(ex, 404, "application/json", """{"error":"Video unavailable"}""".toByteArray())
                else send(ex, 200, "application/json", formats(name).toString().toByteArray())
            }
            else -> {
                val file = File(root, URLDecoder.decode(path, "UTF-8"))
                if (!file.canonicalPath.startsWith(root.canonicalPath)) send(ex, 403, "text/plain", ByteArray(0))
                else if (file.isDirectory) send(ex, 200, "text/html", listing(path, file).toByteArray())
                else if (file.isFile) send(ex, 200, mime(file.name), file.readBytes())
                else send(ex, 404, "text/plain", "Not Found".toByteArray())
            }
        }
    }

    /** An Apache-style index: sort links, the parent link, then one link per file, hrefs URL-encoded. */
    private fun listing(path: String, dir: File): String = buildString {
        append("<html><body><h1>Index of ${URLDecoder.decode(path, "UTF-8")}</h1><pre>")
        append("""<a href="?C=N;O=D">Name</a> <a href="?C=M;O=A">Last modified</a>""").append('\n')
        append("""<a href="${path.trimEnd('/').substringBeforeLast('/')}/">Parent Directory</a>""").append('\n')
        dir.listFiles()!!.sortedBy { it.name }.forEach { f ->
            val href = encode(f.name) + if (f.isDirectory) "/" else ""
            append("""<a href="$href">${f.name}${if (f.isDirectory) "/" else ""}</a>""").append('\n')
        }
        append("</pre></body></html>")
    }

    // ── YouTube API: the catalogue is the folder youtube/, one "Author - Title.ext" per format ──
    private fun catalogue(): List<String> =
        File(root, "youtube").listFiles().orEmpty().map { it.nameWithoutExtension }.distinct().sorted()

    private fun videoId(name: String) =
        MessageDigest.getInstance("SHA-1").digest(name.toByteArray()).joinToString("") { "%02x".format(it) }.take(11)

    private fun search(q: String): JsonArray {
        val words = q.lowercase().split(' ').filter { it.isNotBlank() }
        val out = JsonArray()
        catalogue().filter { name -> words.all { name.lowercase().contains(it) } }.forEach { name ->
            val files = File(root, "youtube").listFiles()!!.filter { it.nameWithoutExtension == name }
            out.add(JsonObject().apply {
                addProperty("type", "video")
                addProperty("videoId", videoId(name))
                addProperty("author", name.substringBefore(" - ", ""))
                addProperty("title", name.substringAfter(" - "))
                addProperty("lengthSeconds", files.firstNotNullOfOrNull { WavInfo.read(it) }?.durationMs?.div(1000) ?: 0)
                // Invidious search results carry thumbnails, but here the list is always empty.
                add("videoThumbnails", JsonArray())
            })
        }
        return out
    }

    private fun formats(name: String): JsonObject {
        val list = JsonArray()
        val files = File(root, "youtube").listFiles()!!.filter { it.nameWithoutExtension == name }
        // The video's length is its WAV's; each format's bitrate follows from its size.
        val seconds = ((files.firstNotNullOfOrNull { WavInfo.read(it) }?.durationMs ?: 1000L) / 1000.0).coerceAtLeast(1.0)
        files.forEach { f ->
            list.add(JsonObject().apply {
                addProperty("url", "$url/youtube/" + encode(f.name))
                addProperty("type", mime(f.name))
                addProperty("container", f.extension)
                addProperty("bitrate", (f.length() * 8 / seconds).toLong().toString())
            })
        }
        return JsonObject().apply { addProperty("videoId", videoId(name)); add("adaptiveFormats", list) }
    }

    private fun encode(name: String) = URLEncoder.encode(name, "UTF-8").replace("+", "%20")

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun mime(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "wav" -> "audio/wav"; "mp3" -> "audio/mpeg"; "m4a" -> "audio/mp4"; "webm" -> "audio/webm"
        "mp4" -> "video/mp4"; "apk" -> "application/vnd.android.package-archive"; "txt" -> "text/plain"
        else -> "application/octet-stream"
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    companion object {
        /** Serves [root] and points the app's URL settings (system properties) at it. */
        fun start(root: File): StandInHost = StandInHost(root).also { host ->
            listOf("elou4n.mediaHostUrl", "elou4n.downloadsUrl", "elou4n.youtubeApiUrl").forEach { System.setProperty(it, host.url) }
            System.setProperty("elou4n.telemetryUrl", host.url + "/Elou4nMusic/telemetry")
        }
    }
}
