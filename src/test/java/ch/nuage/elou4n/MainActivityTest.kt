/*
 * Runs the real MainActivity under Robolectric and checks what it does at start. It shows the
 * blocked screen when the purchase check refuses, creates its notification channels, scans the
 * library again once the audio permission is granted, and opens the system overlay settings when
 * the view model asks for it. Each test builds its own TestEnv, installs the device and closes the
 * env after the activity is gone.
 */
package ch.nuage.elou4n

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import ch.nuage.elou4n.services.PlayerService
import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import java.io.File
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startsAndShowsBlockedScreenWhenThePurchaseCheckRefuses() {
        val env = TestEnv().installDevice()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) {
                compose.onAllNodesWithText("Cette application n'est plus disponible gratuitement.").fetchSemanticsNodes().isNotEmpty()
            }
            val nm = env.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Both channels exist after start, even on the blocked path.
            assertNotNull(nm.getNotificationChannel("elou4n_update"))
            assertNotNull(nm.getNotificationChannel(PlayerService.CHANNEL_ID))
        }
        env.close()
    }

    @Test
    fun theLibraryIsScannedAgainOnceAudioMayBeRead() {
        val env = TestEnv().installDevice()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val vm = ViewModelProvider(activity.get())[MainViewModel::class.java]
        TestEnv.waitFor { vm.songs.value.size == 3 }
        // Added after the first scan of three songs, so only a new scan can find Dune.
        TestEnv.wav(File(env.music, "d.wav"), 9.0, "Dune")
        val request = shadowOf(activity.get()).lastRequestedPermission
        assertTrue(Manifest.permission.READ_MEDIA_AUDIO in request.requestedPermissions)
        // Grants in the shadow first, then delivers the result by hand, since Robolectric shows no
        // dialog that would call back.
        shadowOf(env.app).grantPermissions(*request.requestedPermissions)
        activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        TestEnv.waitFor { vm.songs.value.any { it.title == "Dune" } }
        activity.pause().stop().destroy()
        env.close()
    }

    @Test
    fun anOverlayRequestOpensTheSystemScreen() {
        val env = TestEnv().installDevice()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // tryEmit does not suspend; the activity has to collect this flow and start the settings
        // screen.
        ViewModelProvider(activity.get())[MainViewModel::class.java].requestOverlayPermission.tryEmit(Unit)
        TestEnv.waitFor { true }
        // Drains every started activity intent, since other starts may come before the settings
        // one.
        val opened = generateSequence { shadowOf(env.app).nextStartedActivity }.map { it.action }.toList()
        assertTrue(Settings.ACTION_MANAGE_OVERLAY_PERMISSION in opened)
        activity.pause().stop().destroy()
        env.close()
    }
}
