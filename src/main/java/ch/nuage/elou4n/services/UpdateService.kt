package ch.nuage.elou4n.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import ch.nuage.elou4n.MainActivity
import ch.nuage.elou4n.R

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

object UpdateService {

    // Setting: the downloads host (system property elou4n.downloadsUrl).
    private val DOWNLOADS      get() = System.getProperty("elou4n.downloadsUrl", "https://downloads.example")
    /**
     * These are getters, so a changed system property applies to the next request.
     */
    private val VERSION_URL  get() = "$DOWNLOADS/Elou4nMusic/Download/ElounMusicPhoneVersion.txt"
    private val APK_URL      get() = "$DOWNLOADS/Elou4nMusic/Download/ElounMusicForPhone.apk"
    private val APP_INFO_URL get() = "$DOWNLOADS/Elou4nMusic/Download/phoneappinfo.txt"
    const val EXTRA_SHOW_UPDATE   = "show_update"

    private val client = OkHttpClient()

    // ── Vérification des mises à jour ────────────────────────────────────────

    /**
     * Vérifie si une nouvelle version est disponible.
     * @return le numéro de version distant, ou null si à jour ou erreur.
     */
    suspend fun checkForUpdate(currentVersion: String): String? =
        withContext(Dispatchers.IO) {
            try {
                val remote = client.newCall(
                    Request.Builder().url(VERSION_URL).build()
                ).execute().use { if (it.isSuccessful) parseVersion(it.body?.string()) else null }
                // This is plain string equality, not an ordering. Any readable remote version that
                // differs from the current one, even a lower one, is reported.
                if (remote.isNullOrBlank() || remote == currentVersion) null else remote
            } catch (_: Exception) { null }
        }

    /**
     * Récupère la version distante.
     * @return la version, ou null si le réseau échoue ou si elle est illisible.
     */
    suspend fun fetchRemoteVersion(): String? = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().url(VERSION_URL).build())
                .execute()
                .use { if (it.isSuccessful) parseVersion(it.body?.string()) else null }
        } catch (_: Exception) { null }
    }

    /**
     * Lit le fichier distant phoneappinfo.txt et retourne la valeur de IsFree.
     * @return true (défaut) si le fichier est absent ou inaccessible.
     */
    suspend fun fetchIsFree(): Boolean = withContext(Dispatchers.IO) {
        try {
            val text = client.newCall(Request.Builder().url(APP_INFO_URL).build())
                .execute()
                .use { it.body?.string() ?: "" }
            // Only an explicit "false" (case and spaces ignored) returns false. A missing line, a
            // missing '=', or any other value keeps true.
            text.lines()
                .firstOrNull { it.trim().startsWith("IsFree", ignoreCase = true) }
                ?.substringAfter('=')
                ?.trim()
                ?.lowercase() != "false"
        } catch (_: Exception) { true }
    }

    /**
     * This keeps only digits and dots, then trims edge dots. "v1.2.3\n" gives "1.2.3", and ".4."
     * gives "4". Text with no digits gives null.
     */
    private fun parseVersion(raw: String?): String? =
        raw?.filter { it.isDigit() || it == '.' }?.trim('.')?.takeIf { it.isNotBlank() }

    // ── Téléchargement & installation ────────────────────────────────────────

    /**
     * Télécharge l'APK et lance l'installation.
     *
     * @param onProgress reçoit un entier entre 0 et 100.
     * @return null en cas de succès, sinon un message d'erreur lisible.
     *
     * Flux :
     *  - Vérifie REQUEST_INSTALL_PACKAGES ; si absent, ouvre les paramètres
     *    de "Sources inconnues" pour l'app et retourne un message guide.
     *  - Télécharge l'APK dans le cache interne (File Provider friendly).
     *  - Ouvre l'installeur système via FLAG_ACTIVITY_NEW_TASK.
     */
    suspend fun downloadAndInstall(
        context: Context,
        onProgress: (Int) -> Unit
    ): String? = withContext(Dispatchers.IO) {
        // Demander la permission si nécessaire (Android 8+)
        if (!context.packageManager.canRequestPackageInstalls()) {
            withContext(Dispatchers.Main) {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        .apply {
                            data = Uri.parse("package:${context.packageName}")
                            // NEW_TASK is required because context may not be an Activity.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                )
            }
            // Nothing is downloaded in this case. The user must grant access and then call again.
            return@withContext "Autorisez l'installation depuis Elou4n dans les Paramètres, puis appuyez à nouveau sur Mettre à jour."
        }

        // There is a fixed name in the cache dir, so each download overwrites the previous APK.
        val apkFile = File(context.cacheDir, "update.apk")

        try {
            client.newCall(Request.Builder().url(APK_URL).build()).execute().use { response ->
                if (!response.isSuccessful)
                    return@withContext "Erreur réseau : ${response.code}"

                // contentLength() is -1 when the length is unknown. Zero and negative values fall
                // back to 1 so the division below can't fail.
                val total = response.body?.contentLength()
                    ?.takeIf { it > 0 } ?: 1L
                val input = response.body?.byteStream()
                    ?: return@withContext "Impossible de lire le fichier distant"

                FileOutputStream(apkFile).use { out ->
                    val buf  = ByteArray(8 * 1024)
                    var read = 0L
                    var n: Int
                    while (input.read(buf).also { n = it } != -1) {
                        out.write(buf, 0, n)
                        read += n
                        // Progress uses Long math so read * 100 can't overflow. For example, 5 MB
                        // read of 10 MB gives 50. With an unknown length, total is 1, so the first
                        // chunk already reports 100.
                        onProgress(((read * 100) / total).toInt().coerceIn(0, 100))
                    }
                }
            }

            // Lancer l'installeur système
            withContext(Dispatchers.Main) { installApk(context, apkFile) }
            // Success only means the installer was opened, not that installation completed.
            null  // null = succès

        } catch (e: Exception) {
            "Erreur : ${e.localizedMessage ?: e.javaClass.simpleName}"
        }
    }

    private fun installApk(context: Context, apkFile: File) {
        // The authority must match the FileProvider declared for "<package>.provider", and its
        // paths must cover cacheDir. Otherwise this throws, and the exception is returned as an
        // error message.
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.provider", apkFile
        )
        context.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // This lets the system installer read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
    }

    // ── Notification ─────────────────────────────────────────────────────────

    /**
     * Affiche une notification de mise à jour. Le tap ouvre MainActivity
     * avec la version transmise dans EXTRA_SHOW_UPDATE.
     */
    fun postUpdateNotification(context: Context, newVersion: String) {
        val tapIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_SHOW_UPDATE, newVersion)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means a later post replaces the extra with the
        // newest version.
        val tapPending = PendingIntent.getActivity(
            context, 0, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // On Android 8+, the "elou4n_update" channel must already exist, or the notification isn't
        // shown.
        val notif = NotificationCompat.Builder(context, "elou4n_update")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Mise à jour disponible")
            .setContentText("Elou4n $newVersion est prête à télécharger")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("Une nouvelle version d'Elou4n ($newVersion) est disponible. Appuyez pour mettre à jour.")
            )
            .setContentIntent(tapPending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .addAction(android.R.drawable.stat_sys_download_done, "Mettre à jour", tapPending)
            .build()

        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(9001, notif)
    }

    /**
     * The id 9001 must match the one used in postUpdateNotification.
     */
    fun cancelUpdateNotification(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(9001)
    }
}
