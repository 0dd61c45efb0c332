/*
 * Posts one JSON report about the installed app and the device to an endpoint read from a system
 * property. The request runs on the IO dispatcher because OkHttp's execute() blocks the calling
 * thread.
 */
package ch.nuage.elou4n.services

import android.content.Context
import android.os.Build
import ch.nuage.elou4n.BuildConfig
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object TelemetryService {

    // Setting: the report endpoint (system property elou4n.telemetryUrl).
    private val TELEMETRY_URL get() =
        System.getProperty("elou4n.telemetryUrl", "https://downloads.example/Elou4nMusic/telemetry")

    /**
     * A single client serves every report, so its connection pool is reused.
     */
    private val client = OkHttpClient()

    /** Envoie un rapport de lancement (version, Android, appareil) ; les échecs sont ignorés. */
    suspend fun sendLaunchTelemetry(context: Context) = withContext(Dispatchers.IO) {
        try {
            // The report holds the package name, the version name, the Android release and SDK
            // level, and the manufacturer and model joined by a space.
            val report = JsonObject().apply {
                addProperty("app", context.packageName)
                addProperty("version", BuildConfig.VERSION_NAME)
                addProperty("android", Build.VERSION.RELEASE)
                addProperty("sdk", Build.VERSION.SDK_INT)
                addProperty("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            }
            val body = report.toString().toRequestBody("application/json".toMediaType())
            // The response is closed unread, which frees the connection. Its status is never
            // checked, so a server error is dropped just like an exception.
            client.newCall(Request.Builder().url(TELEMETRY_URL).post(body).build()).execute().close()
        } catch (_: Exception) {}
    }
}
