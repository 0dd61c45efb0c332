/*
 * Talks to a configurable video API over OkHttp. search turns a search response into YoutubeVideo
 * items, and getBestAudio picks a single audio stream for one video. Both run on the IO dispatcher
 * and read the base URL again on each call. Both turn every failure into a return value instead of
 * throwing. The private text helper reads optional string fields for both of them.
 */
package ch.nuage.elou4n.services

import ch.nuage.elou4n.models.YoutubeVideo
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** Recherche et flux audio via une API de type Invidious (/api/v1/search, /api/v1/videos/{id}). */
object YoutubeService {

    // Setting: the API's base URL (system property elou4n.youtubeApiUrl).
    private val API_URL get() = System.getProperty("elou4n.youtubeApiUrl", "https://yewtu.be")

    /**
     * One client is shared by both calls, so connections can be reused.
     */
    private val client = OkHttpClient()

    /** Vidéos trouvées pour la requête ; une liste vide en cas d'erreur. */
    suspend fun search(query: String): List<YoutubeVideo> = withContext(Dispatchers.IO) {
        try {
            // addQueryParameter encodes the query, so spaces and symbols arrive intact. A base URL
            // that OkHttp cannot parse throws here, and the call ends with the empty list.
            val url = "$API_URL/api/v1/search".toHttpUrl().newBuilder()
                .addQueryParameter("q", query).addQueryParameter("type", "video").build()
            // use closes the response on both early returns as well as on the normal path.
            val json = client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext emptyList()
                resp.body?.string() ?: return@withContext emptyList()
            }
            // The body must be a JSON array of objects; anything else throws and yields the empty
            // list. Missing fields become empty strings or 0, and the thumbnail is the first one
            // listed.
            JsonParser.parseString(json).asJsonArray.map { it.asJsonObject }
                .filter { it.text("type") == null || it.text("type") == "video" }
                .map { v ->
                    YoutubeVideo(
                        videoId = v.text("videoId") ?: "",
                        title = v.text("title") ?: "",
                        author = v.text("author") ?: "",
                        durationSeconds = v.get("lengthSeconds")?.asInt ?: 0,
                        thumbnailUrl = v.getAsJsonArray("videoThumbnails")?.firstOrNull()?.asJsonObject?.text("url") ?: "",
                    )
                }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Meilleur flux audio (débit le plus haut) : ((URL, extension) ou null, message d'erreur).
     */
    suspend fun getBestAudio(videoId: String): Pair<Pair<String, String>?, String> = withContext(Dispatchers.IO) {
        try {
            // On success the message is an empty string, so callers tell success apart by the
            // first value being non-null.
            val json = client.newCall(Request.Builder().url("$API_URL/api/v1/videos/$videoId").build()).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null to "HTTP ${resp.code}"
                resp.body?.string() ?: return@withContext null to "Réponse vide"
            }
            // Only audio formats that carry a url compete. Bitrate is read as text and parsed, and
            // a missing or non-numeric bitrate counts as 0. Example: streams with bitrates 128000
            // and 160000 give the 160000 one.
            val best = JsonParser.parseString(json).asJsonObject.getAsJsonArray("adaptiveFormats")
                ?.map { it.asJsonObject }
                ?.filter { it.text("type")?.startsWith("audio/") == true && it.text("url") != null }
                ?.maxByOrNull { it.text("bitrate")?.toLongOrNull() ?: 0L }
                ?: return@withContext null to "Aucun flux audio"
            // "audio/webm; codecs=opus" gives webm when no container is named.
            val ext = best.text("container") ?: best.text("type")!!.substringAfter('/').substringBefore(';')
            (best.text("url")!! to ext) to ""
        } catch (e: Exception) {
            // An exception without a message is reported by its class name.
            null to (e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Returns null for an absent field or a JSON null. asString throws for objects and arrays, and
     * the callers' catch blocks absorb that.
     */
    private fun JsonObject.text(name: String): String? =
        get(name)?.takeUnless(JsonElement::isJsonNull)?.asString
}
