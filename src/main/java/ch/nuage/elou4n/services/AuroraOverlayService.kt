/*
 * Shows an AuroraCanvasView in a full-screen overlay window that takes no touch or focus. onCreate
 * adds the window and then starts two main-thread coroutines: one forwards
 * PlayerService.spectrumBands to the view, and the other calls tick about every 33 ms.
 * onStartCommand applies the colour, rainbow and intensity extras from each start intent.
 * onDestroy cancels the coroutines before it removes the window.
 */
package ch.nuage.elou4n.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.view.WindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AuroraOverlayService : Service() {

    private var wm: WindowManager? = null
    private var overlayView: AuroraCanvasView? = null
    /**
     * The Main dispatcher keeps view calls on the UI thread, and SupervisorJob stops a failure in
     * one coroutine from cancelling the other.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    companion object {
        const val EXTRA_ACCENT_COLOR = "aurora_accent_color"
        const val EXTRA_IS_RAINBOW = "aurora_is_rainbow"
        const val EXTRA_INTENSITY = "aurora_intensity"
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val view = AuroraCanvasView(this)
        overlayView = view

        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            android.graphics.PixelFormat.TRANSLUCENT
        )

        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        // If the window cannot be added, the service stops itself before any coroutine starts.
        try {
            wm?.addView(view, params)
        } catch (e: Exception) {
            stopSelf()
            return
        }

        // Capture global spectrum frame updates
        scope.launch {
            PlayerService.spectrumBands.collect { bands ->
                overlayView?.updateBands(bands)
            }
        }

        // Launch rendering clock at 30 FPS
        scope.launch {
            while (isActive) {
                overlayView?.tick()
                delay(33)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            // These defaults match the initial values in AuroraCanvasView.
            val color = intent.getIntExtra(EXTRA_ACCENT_COLOR, 0xFF1DB954.toInt())
            val rainbow = intent.getBooleanExtra(EXTRA_IS_RAINBOW, false)
            val intensity = intent.getFloatExtra(EXTRA_INTENSITY, 0.7f)
            overlayView?.updateConfig(color, rainbow, intensity)
        }
        // A sticky restart can deliver a null intent, which the check above skips, so the view
        // keeps its current config.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancelling first means no tick or band update reaches the view after it is removed.
        scope.cancel()
        overlayView?.let {
            try {
                wm?.removeView(it)
            } catch (e: Exception) {}
        }
        overlayView = null
        wm = null
        super.onDestroy()
    }
}
