package ch.nuage.elou4n

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import ch.nuage.elou4n.services.UpdateService
import ch.nuage.elou4n.ui.MainScreen
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class UpdateTest : ScreenTest() {
    private val downloads = File(env.hostDir, "Elou4nMusic/Download").apply { mkdirs() }
    private val versionFile = File(downloads, "ElounMusicPhoneVersion.txt")

    private val notifications get() = shadowOf(env.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** The view model behind the purchase check, with MainScreen and an update check as onResume makes it. */
    private fun offered(version: String) {
        versionFile.writeText(version)
        env.installDevice()
        vm = env.vm()
        // Waits out the purchase check first, so the update dialog below is offered to an app that
        // is already blocked.
        until { vm.isBlocked.value }
        compose.setContent { MainScreen(vm) }
        vm.checkForUpdateThrottled()
        until { vm.updateVersion.value != null }
    }

    @Test
    fun thePurchaseCheckRefusesSoTheAppIsBlocked() {
        env.installDevice()
        vm = env.vm()
        until { vm.isBlocked.value }
        // Blocked apps fetch no remote version.
        assertNull(vm.remoteVersion.value)
    }

    @Test
    fun aNewVersionShowsTheDialogAndTheNotificationWhichOpensTheApp() {
        // Only the number is kept: "Version 1.40\n" becomes "1.40", which the dialog shows as
        // v1.40.
        offered("Version 1.40\n")
        assertEquals("1.40", vm.updateVersion.value)
        compose.onNodeWithText("Une nouvelle version (v1.40) est disponible sur GitHub.").assertExists()
        val n = notifications.getNotification(9001)
        assertEquals("elou4n_update", n.channelId)
        assertEquals("Elou4n 1.40 est prête à télécharger", n.extras.getString(Notification.EXTRA_TEXT))
        // The notification's tap intent carries the version; given to MainActivity it sets that
        // activity's own view model, and a later intent replaces the version.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals("1.40", tap.getStringExtra(UpdateService.EXTRA_SHOW_UPDATE))
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap.setClassName(env.app, MainActivity::class.java.name)).setup()
        val activityVm = ViewModelProvider(activity.get())[MainViewModel::class.java]
        assertEquals("1.40", activityVm.updateVersion.value)
        activity.newIntent(Intent().putExtra(UpdateService.EXTRA_SHOW_UPDATE, "1.41"))
        assertEquals("1.41", activityVm.updateVersion.value)
        activity.pause().stop().destroy()
    }

    @Test
    fun theUpdateCheckRunsAtMostOnceAnHourAndNotForTheInstalledVersion() = runBlocking {
        // The installed version is 1.31: a prefixed newer number is offered, while an equal number
        // or text with no number gives null.
        versionFile.writeText("v1.40\n")
        assertEquals("1.40", UpdateService.checkForUpdate("1.31"))
        versionFile.writeText("1.31")
        assertNull(UpdateService.checkForUpdate("1.31"))
        versionFile.writeText("pas de version")
        assertNull(UpdateService.checkForUpdate("1.31"))

        versionFile.writeText("1.31")
        env.installDevice()
        vm = env.vm()
        // The first check finds 1.31, so nothing is offered; the second, within the hour, is
        // throttled, so the 1.40 written in between is never read.
        vm.checkForUpdateThrottled()
        Thread.sleep(300)
        versionFile.writeText("1.40")
        vm.checkForUpdateThrottled()
        Thread.sleep(300)
        // The sleeps let the background checks finish, and waitFor { true } idles the main looper
        // once so any result would be applied.
        TestEnv.waitFor { true }
        assertNull(vm.updateVersion.value)
    }

    @Test
    fun installDownloadsTheApkWithProgressThenOpensTheInstaller() {
        // 300,000 bytes of a repeating byte pattern; the copy in cacheDir must have exactly this
        // length.
        File(downloads, "ElounMusicForPhone.apk").writeBytes(ByteArray(300_000) { it.toByte() })
        shadowOf(env.app.packageManager).setCanRequestPackageInstalls(true)
        offered("1.40")
        val progress = mutableListOf<Int>()
        // Collecting in MainScope records every progress value; the assertions expect -1 before
        // and after the download, with 0 and 100 in between.
        val job = MainScope().launch { vm.updateProgress.collect { progress += it } }
        compose.onNodeWithText("Télécharger").performClick()
        var installer: Intent? = null
        until { shadowOf(env.app).nextStartedActivity?.also { installer = it } != null }
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        assertEquals("content://ch.nuage.elou4n.provider/update/update.apk", installer!!.data.toString())
        assertEquals(300_000L, File(env.app.cacheDir, "update.apk").length())
        until { vm.updateProgress.value == -1 }
        assertTrue(progress.containsAll(listOf(-1, 0, 100)))
        assertNull(vm.updateError.value)
        job.cancel()
    }

    @Test
    fun installShowsWhyItCannotRun() {
        // Without the install permission, the app opens the unknown-sources settings screen and
        // shows why.
        shadowOf(env.app.packageManager).setCanRequestPackageInstalls(false)
        offered("1.40")
        compose.onNodeWithText("Télécharger").performClick()
        until { vm.updateError.value != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(env.app).nextStartedActivity.action)
        compose.onNodeWithText("Autorisez l'installation depuis Elou4n dans les Paramètres, puis appuyez à nouveau sur Mettre à jour.").assertExists()

        // Allowed now, but the host has no APK.
        shadowOf(env.app.packageManager).setCanRequestPackageInstalls(true)
        // No APK exists in the downloads folder, so the host's 404 becomes the shown error.
        compose.onNodeWithText("Télécharger").performClick()
        until { vm.updateError.value == "Erreur réseau : 404" }
        compose.onNodeWithText("Erreur réseau : 404").assertExists()
    }

    @Test
    fun laterHidesTheDialogAndTheNotificationAndThatVersionIsNotOfferedAgain() {
        offered("1.40")
        compose.onNodeWithText("Plus tard").performClick()
        until { vm.updateVersion.value == null }
        assertNull(notifications.getNotification(9001))
        compose.onAllNodesWithText("Plus tard").assertCountEquals(0)
        // An hour later the same version is not offered again.
        env.app.getSharedPreferences("elou4n_prefs", Context.MODE_PRIVATE).edit().putLong("last_update_check", 0L).commit()
        // Zeroing last_update_check lifts the hourly throttle, so this check does run and still
        // skips the dismissed 1.40.
        vm.checkForUpdateThrottled()
        Thread.sleep(300)
        TestEnv.waitFor { true }
        assertNull(vm.updateVersion.value)
        assertNull(notifications.getNotification(9001))
    }

    @Test
    fun eachLaunchSendsOneTelemetryReportAndFailuresAreSilent() {
        env.installDevice()
        vm = env.vm()
        until { env.host.reports.size == 1 }
        assertTrue(env.host.reports.single().contains("\"version\":\"1.31\""))
        // With the host stopped, the second view model's report fails, yet env.vm() still gets its
        // songs and controller, and no report is recorded.
        env.host.stop()
        env.vm()
        Thread.sleep(300)
        assertEquals(1, env.host.reports.size)
    }
}
