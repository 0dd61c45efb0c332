/*
 * Checks the settings screen and the settings behind it: accent colour parsing and saving, the
 * speed, pitch and bass sliders with their resets, large text, the Aurora overlay service, the
 * version rows and the overlay permission request. Sliders are found by their value range and
 * switches by index. Bass strength is read by reflection from the private bassBoost field of
 * env.service, and font sizes from the text layout a node reports. Most tests start through open,
 * which builds a view model on the device and taps Réglages.
 */
package ch.nuage.elou4n

import android.content.Intent
import android.media.audiofx.BassBoost
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.text.TextLayoutResult
import ch.nuage.elou4n.services.AuroraOverlayService
import ch.nuage.elou4n.services.PersistenceService
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertCountEquals
import ch.nuage.elou4n.models.AppState
import ch.nuage.elou4n.ui.screens.SettingsScreen
import ch.nuage.elou4n.ui.theme.buildAccentColors
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

@Config(qualifiers = "w400dp-h2400dp")
class SettingsTest : ScreenTest() {

    /**
     * Matches the one slider whose range equals range: 0.5..2 speed, -12..12 pitch, 0..24 bass,
     * 0..1 Aurora intensity.
     */
    private fun slider(range: ClosedFloatingPointRange<Float>) = compose.onNode(SemanticsMatcher("slider $range") {
        it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range == range
    })

    /** The switches, in order: rainbow, Aurora, large text. */
    private fun switch(i: Int) = compose.onAllNodes(isToggleable())[i]

    /**
     * Reflection ties this to the field name bassBoost; renaming the field breaks the test.
     */
    private fun bassStrength() =
        (env.service.javaClass.getDeclaredField("bassBoost").apply { isAccessible = true }.get(env.service) as BassBoost).roundedStrength

    private fun fontSize(text: String): Float {
        val results = mutableListOf<TextLayoutResult>()
        // The action fills results with the node's layout, whose input style holds the font size
        // read below.
        compose.onNodeWithText(text, useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(results) }
        return results.single().layoutInput.style.fontSize.value
    }

    @Test
    fun aTypedHexRecoloursTheAppAndIsSaved() {
        open("Réglages")
        compose.onNodeWithText("Hex").performTextReplacement("#FF9800")
        compose.onNodeWithText("Appliquer").performClick()
        until { vm.appState.value.accentColor == "#FF9800" }
        // Saved too, not only held in the view model.
        until { PersistenceService.load(env.app).accentColor == "#FF9800" }
        compose.onNodeWithText("Couleur d'accentuation").assertExists()
    }

    @Test
    fun hexParsingFallsBackToGreenAndAcceptsAMissingHash() {
        assertEquals(0xFFFF9800.toInt(), buildAccentColors("FF9800").accent.toArgb())
        // Invalid hex and an empty string both give the same fallback accent.
        assertEquals(0xFF1DB954.toInt(), buildAccentColors("#XYZ").accent.toArgb())
        assertEquals(0xFF1DB954.toInt(), buildAccentColors("").accent.toArgb())
    }

    @Test
    fun audioSlidersAndResetsReachThePlayerAndTheBassIsAppliedAgainAtTheNextStart() {
        open("Réglages")
        slider(0.5f..2f).performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        slider(-12f..12f).performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        slider(0f..24f).performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        val mc = env.controller(vm)!!
        // Twelve semitones is an octave, a pitch factor of 2.
        until { mc.playbackParameters.speed == 1.5f && mc.playbackParameters.pitch == 2f }
        assertEquals(12, vm.appState.value.bassGain)
        // Gain 12 sets bass strength 499.
        assertEquals(499.toShort(), bassStrength())

        // The first reset restores speed only; the saved bass gain stays 12.
        compose.onAllNodesWithText("↺")[0].performClick()
        until { mc.playbackParameters.speed == 1f && vm.appState.value.speed == 1f }
        until { PersistenceService.load(env.app).bassGain == 12 }

        // A new start: a fresh player, the saved gain.
        env.service.onDestroy()
        env.installDevice()
        env.vm()
        until { bassStrength() == 499.toShort() }
    }

    @Test
    fun bassGainIsClampedAndScaledPitchClampedToAnOctave() {
        env.installDevice()
        vm = env.vm()
        vm.setBassGain(30)
        // Gain 30 is stored as given, but strength stops at 998.
        assertEquals(998.toShort(), bassStrength())
        assertEquals(30, vm.appState.value.bassGain)
        vm.setSpeed(0.8f)
        vm.setPitch(-15f)
        val mc = env.controller(vm)!!
        // -15 semitones is clamped to -12, one octave down, factor 0.5, while speed stays as set.
        until { mc.playbackParameters.pitch == 0.5f }
        assertEquals(0.8f, mc.playbackParameters.speed)
        assertEquals(-12f, vm.appState.value.pitchSemitones)
    }

    @Test
    fun largeTextScalesTheTexts() {
        open("Réglages")
        // 13 without large text; the switch scales it by 1.35.
        assertEquals(13f, fontSize("Grand texte"))
        switch(2).performClick()
        until { vm.appState.value.isLargeText }
        compose.waitForIdle()
        assertEquals(13f * 1.35f, fontSize("Grand texte"), 0.01f)
    }

    @Test
    fun auroraOverlayRunsWhilePlayingWithItsSettingsAndStopsOnPauseOrSwitchOff() {
        ShadowSettings.setCanDrawOverlays(true)
        open("Réglages")
        compose.onNodeWithText("Aurora visible sur toutes les apps ✓").assertExists()
        switch(0).performClick()
        // Rainbow on, intensity 0.5; the start intent below must carry both, with the default
        // accent.
        slider(0f..1f).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        val app = shadowOf(env.app)
        vm.play(vm.songs.value[0])
        until { vm.isPlaying.value }
        var started: Intent? = null
        // Keeps the matching intent, since other services may be started before it.
        until { app.nextStartedService?.also { started = it }?.component?.className == AuroraOverlayService::class.java.name }
        assertEquals(true, started!!.getBooleanExtra(AuroraOverlayService.EXTRA_IS_RAINBOW, false))
        assertEquals(0.5f, started!!.getFloatExtra(AuroraOverlayService.EXTRA_INTENSITY, 0f))
        assertEquals(0xFF1DB954.toInt(), started!!.getIntExtra(AuroraOverlayService.EXTRA_ACCENT_COLOR, 0))

        vm.togglePlayPause()
        // Pausing stops the overlay, and playing again starts it.
        until { app.nextStoppedService?.component?.className == AuroraOverlayService::class.java.name }
        vm.togglePlayPause()
        until { app.nextStartedService?.component?.className == AuroraOverlayService::class.java.name }
        // switch(1) is Aurora: turning it off stops the service even while playing.
        switch(1).performClick()
        until { app.nextStoppedService?.component?.className == AuroraOverlayService::class.java.name }
        vm.togglePlayPause()
    }

    @Test
    fun versionShowsTheInstalledBuildAndTheRemoteOneWhenKnown() {
        open("Réglages")
        compose.onNodeWithText("Installée : 1.31").assertExists()
        // The purchase check refuses, so no remote version is fetched.
        compose.onAllNodesWithText("Disponible", substring = true).assertCountEquals(0)
    }

    @Test
    fun versionShowsTheRemoteVersion() {
        // The remote version is passed directly, so no check has to run.
        compose.setContent { SettingsScreen(AppState(), Color.Green, "1.40", {}, {}, {}, {}, {}, {}, {}) }
        compose.onNodeWithText("Installée : 1.31").assertExists()
        compose.onNodeWithText("Disponible : 1.40").assertExists()
    }

    @Test
    fun withoutTheOverlayPermissionTheRowAndThePlayerAskForIt() {
        ShadowSettings.setCanDrawOverlays(false)
        open("Réglages")
        var asked = 0
        // Counts each emission of the request flow; collected on the main scope and cancelled at
        // the end.
        val job = MainScope().launch { vm.requestOverlayPermission.collect { asked++ } }
        compose.onNodeWithText("Activer par-dessus toutes les apps").performClick()
        until { asked == 1 }
        vm.play(vm.songs.value[0])
        until { asked == 2 }
        // Asked for instead of started: no overlay service runs without the permission.
        assertTrue(generateSequence { shadowOf(env.app).nextStartedService }.none { it.component?.className == AuroraOverlayService::class.java.name })
        vm.togglePlayPause()
        job.cancel()
    }
}
