/*
 * Drives playback through MainScreen, the view model, the MediaController that TestEnv returns for
 * it, and a separate controller built like the system's. The device library holds Chant by Anna
 * and Aube and Bleu by Zoé, sorted in that order, and each tap plays with the whole list as queue.
 * Tests check that UI actions reach the player and that play counts, likes, speed and pitch are
 * saved and restored in a new view model. They also check that pitch commands from the media
 * session change both pitch and speed within an octave.
 */
package ch.nuage.elou4n

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import ch.nuage.elou4n.models.RepeatMode
import ch.nuage.elou4n.services.LibraryService
import ch.nuage.elou4n.services.PlayerService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlaybackTest : ScreenTest() {

    @Test
    fun libraryListsTheDeviceSongsAndTheSearchFiltersThem() {
        open("Biblio")
        compose.onNodeWithText("Aube").assertExists()
        // Aube lasts 62 000 ms, shown as minutes and seconds.
        compose.onNodeWithText("1:02").assertExists()
        // Zoé is the artist of Aube and Bleu.
        compose.onAllNodesWithText("Zoé").assertCountEquals(2)
        compose.onNodeWithText("Rechercher un titre, un artiste…").performTextInput("anna")
        compose.onNodeWithText("Chant").assertExists()
        compose.onAllNodesWithText("Aube").assertCountEquals(0)
    }

    @Test
    fun scanKeepsMusicLongerThanFiveSecondsWithoutVoiceNotesSortedByArtistAlbumTrackTitle() {
        // Each of these files is rejected: five seconds is not longer than five, PTT- and aud_
        // titles are voice notes, and the Ringtones folder is skipped.
        TestEnv.wav(File(env.music, "short.wav"), 5.0, "Court", "Anna", "Mer", 2)
        TestEnv.wav(File(env.music, "ptt.wav"), 9.0, "PTT-20240101", "Anna")
        TestEnv.wav(File(env.music, "aud.wav"), 9.0, "aud_note", "Anna")
        TestEnv.wav(File(env.music, "Ringtones/ring.wav"), 9.0, "Sonnerie", "Anna")
        env.installDevice()
        val songs = LibraryService.scanLibrary(env.app)
        // Anna sorts before Zoé, then Zoé's track 1 before track 2.
        assertEquals(listOf("Chant", "Aube", "Bleu"), songs.map { it.title })
        assertEquals(listOf(1, 1, 2), songs.map { it.trackNumber })
        assertEquals(62_000L, songs[1].durationMs)
    }

    @Test
    fun tappingASongPlaysItAndTheBarAndSheetControlThePlayer() {
        open("Biblio")
        compose.onNodeWithText("Aube").performClick()
        until { vm.isPlaying.value }
        val mc = env.controller(vm)!!
        // Tapping one song queues all three.
        assertEquals(3, mc.mediaItemCount)
        // The controller's current item is Aube, index 1 in library order.
        until { vm.songs.value[1].id == mc.currentMediaItem!!.mediaId }
        until { vm.duration.value == 62_000L }
        compose.onNodeWithText("Zoé · 0:00 / 1:02", substring = true, useUnmergedTree = true).assertExists()

        compose.onNodeWithContentDescription("Pause").performClick()
        until { !vm.isPlaying.value }
        compose.onNodeWithContentDescription("Morceau suivant").performClick()
        until { vm.currentSong.value?.title == "Bleu" }

        // The sheet opens from the bar and drives the same player.
        compose.onNodeWithText("Zoé · ", substring = true, useUnmergedTree = true).performClick()
        compose.onNodeWithContentDescription("Baisser le pitch").assertExists()
        compose.onNode(hasContentDescription("Lecture") and TestEnv.inSheet).performClick()
        until { vm.isPlaying.value }
        compose.onNode(hasContentDescription("Pause") and TestEnv.inSheet).performClick()
        until { !vm.isPlaying.value }
        vm.seekTo(4000)
        until { mc.currentPosition >= 4000 }
        compose.onNode(hasContentDescription("Morceau précédent") and TestEnv.inSheet).performClick()
        // Four seconds in, previous restarts Bleu rather than going back; pressed again near the
        // start, it moves to Aube.
        until { mc.currentPosition < 1000 }
        assertEquals("Bleu", vm.currentSong.value?.title)
        compose.onNode(hasContentDescription("Morceau précédent") and TestEnv.inSheet).performClick()
        until { vm.currentSong.value?.title == "Aube" }
    }

    @Test
    fun repeatCyclesNoneAllOneAndShuffleToggleOnThePlayerAndInTheState() {
        open("Biblio")
        compose.onNodeWithText("Chant").performClick()
        until { vm.isPlaying.value }
        val mc = env.controller(vm)!!
        // Each tap moves NONE → ALL → ONE → NONE, and the controller's repeat mode follows.
        for ((mode, playerMode) in listOf(RepeatMode.ALL to Player.REPEAT_MODE_ALL, RepeatMode.ONE to Player.REPEAT_MODE_ONE,
            RepeatMode.NONE to Player.REPEAT_MODE_OFF)) {
            compose.onNodeWithContentDescription("Répétition").performClick()
            until { vm.appState.value.repeatMode == mode }
            assertEquals(playerMode, mc.repeatMode)
        }
        compose.onNodeWithContentDescription("Lecture aléatoire").performClick()
        until { vm.appState.value.isShuffled && mc.shuffleModeEnabled }
    }

    @Test
    fun eachPlayCountsOnceAndTheStateIsRestoredAtTheNextStart() {
        open("Biblio")
        compose.onNodeWithText("Chant").performClick()
        until { vm.isPlaying.value }
        // Over a second of listening, so totalListenSeconds reaches at least 1.
        Thread.sleep(1100)
        vm.toggleLike(vm.songs.value[0])
        vm.toggleShuffle()
        vm.setSpeed(1.25f)
        vm.setPitch(3f)
        vm.togglePlayPause()
        until { !vm.isPlaying.value }
        val chant = vm.songs.value[0]
        assertEquals(1, chant.playCount)
        assertTrue(chant.totalListenSeconds >= 1)
        assertTrue(chant.lastPlayedAt > 0)
        // Waits until the save reaches state.json before a second view model reads it.
        until { File(env.app.filesDir, "state.json").readTextOrNull()?.contains("\"speed\":1.25") == true }

        val next = env.vm()
        val s = next.appState.value
        assertEquals(chant.id, s.currentSongId)
        assertEquals(listOf(chant.id), s.likedSongIds)
        assertEquals(1, s.playCounts[chant.id])
        assertTrue(s.isShuffled)
        assertEquals(3f, s.pitchSemitones)
        until { next.currentSong.value?.let { it.title == "Chant" && it.isLiked && it.playCount == 1 } == true }
        val params = env.controller(next)!!.playbackParameters
        assertEquals(1.25f, params.speed)
        // Three semitones give a pitch factor of 2^(3/12), about 1.189.
        assertEquals(Math.pow(2.0, 3 / 12.0).toFloat(), params.pitch, 1e-4f)
    }

    @Test
    fun pitchCommandsFromTheMediaSessionShiftPitchAndSpeedAndNotifyOnlyWithoutAurora() {
        vm = env.installDevice().vm()
        vm.setAuroraEnabled(false)
        // A controller of its own, as the system's media notification has.
        val system = MediaController.Builder(env.app, SessionToken(env.app, ComponentName(env.app, PlayerService::class.java))).buildAsync()
        until { system.isDone }
        val up = SessionCommand("ELOU4N_PITCH_UP", Bundle.EMPTY)
        system.get().sendCustomCommand(up, Bundle.EMPTY)
        until { vm.appState.value.pitchSemitones == 1f }
        // One semitone up also raises speed from 1 to 1.05.
        assertEquals(1.05f, vm.appState.value.speed, 1e-4f)
        until { env.controller(vm)!!.playbackParameters.speed == 1.05f }
        val manager = env.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val nm = shadowOf(manager)
        // With Aurora off, the change is announced in the notification with id NOTIF_ID_SOLID + 2.
        assertEquals("Pitch modifié", nm.getNotification(PlayerService.NOTIF_ID_SOLID + 2).extras.getString(Notification.EXTRA_TITLE))

        // Clamped at an octave: speed follows the clamped semitones.
        val sent = (1..14).map { system.get().sendCustomCommand(up, Bundle.EMPTY) }
        until { sent.all { it.isDone } }
        until { vm.appState.value.pitchSemitones == 12f }
        assertEquals(1.6f, vm.appState.value.speed, 1e-4f)

        manager.cancelAll()
        // With Aurora on, a pitch change posts no notification; cancelAll cleared the earlier one,
        // so its absence below means something.
        vm.setAuroraEnabled(true)
        system.get().sendCustomCommand(SessionCommand("ELOU4N_PITCH_DOWN", Bundle.EMPTY), Bundle.EMPTY)
        until { vm.appState.value.pitchSemitones == 11f }
        assertEquals(null, nm.getNotification(PlayerService.NOTIF_ID_SOLID + 2))
        system.get().release()
    }

    /**
     * Null while nothing has been saved, so the wait keeps polling instead of throwing.
     */
    private fun File.readTextOrNull() = if (exists()) readText() else null
}
