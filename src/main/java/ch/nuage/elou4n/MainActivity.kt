/*
 * Hosts the app's single Compose tree and the start-up work around it. onCreate creates the
 * notification channels, reads an update offer from the launch intent, starts a collector that
 * opens the overlay settings page on each event from the view model, asks for missing permissions
 * and then sets the content. onNewIntent repeats the update step for intents that reach an
 * instance that is already running. The view model is the only shared state: its appState flow
 * picks the theme colour, and its isBlocked flow picks whether BlockedScreen replaces MainScreen.
 */
package ch.nuage.elou4n

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import ch.nuage.elou4n.services.PlayerService
import ch.nuage.elou4n.services.UpdateService
import ch.nuage.elou4n.ui.MainScreen
import ch.nuage.elou4n.ui.screens.BlockedScreen
import ch.nuage.elou4n.ui.theme.Elou4nTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * The viewModels delegate keeps this across configuration changes, so its flows and loaded
     * data outlive a recreated activity.
     */
    private val vm: MainViewModel by viewModels()

    // The library is scanned again once the audio files may be read.
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted[audioPermission] == true) vm.loadLibrary()
    }

    /**
     * This is declared after permissionRequest but is read only inside that callback, which runs
     * long after construction, so it is set by then. From API 33, audio files are read under
     * READ_MEDIA_AUDIO instead of the general storage permission.
     */
    private val audioPermission =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createNotificationChannels()
        showUpdateFrom(intent)
        lifecycleScope.launch {
            vm.requestOverlayPermission.collect {
                // Each emission opens the system page for this app's draw-over-other-apps
                // permission; the package: URI points that page at this package.
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            }
        }
        requestMissingPermissions()
        setContent {
            val appState by vm.appState.collectAsStateWithLifecycle()
            val isBlocked by vm.isBlocked.collectAsStateWithLifecycle()
            Elou4nTheme(appState.accentColor) { if (isBlocked) BlockedScreen() else MainScreen(vm) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, getIntent would keep returning the intent the activity was first
        // started with.
        setIntent(intent)
        showUpdateFrom(intent)
    }

    override fun onResume() {
        super.onResume()
        // Both calls run on every return to the foreground, and that includes coming back from the
        // overlay settings page opened in onCreate.
        vm.retryAuroraOverlay()
        vm.checkForUpdateThrottled()
    }

    // The update notification opens this activity with the version to offer.
    private fun showUpdateFrom(intent: Intent?) {
        // An intent without the extra leaves the view model untouched.
        intent?.getStringExtra(UpdateService.EXTRA_SHOW_UPDATE)?.let { vm.forceShowUpdate(it) }
    }

    private fun requestMissingPermissions() {
        // POST_NOTIFICATIONS only exists from API 33, so listOfNotNull drops it below that. The
        // callback's granted map only holds the permissions asked for here. If the audio
        // permission was already held, the map has no entry for it and no rescan follows.
        val wanted = listOfNotNull(
            audioPermission,
            Manifest.permission.RECORD_AUDIO,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null,
        ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (wanted.isNotEmpty()) permissionRequest.launch(wanted.toTypedArray())
    }

    private fun createNotificationChannels() {
        // Creating a channel whose id already exists does not reset the user's settings for it, so
        // this can run on every onCreate. The update channel id is a literal here, so whatever
        // posts update notifications must use the same string.
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel("elou4n_update", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
        )
        manager.createNotificationChannel(
            NotificationChannel(PlayerService.CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.channel_description) }
        )
    }
}
