package ch.nuage.elou4n

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ch.nuage.elou4n.models.YoutubeVideo
import ch.nuage.elou4n.models.YtDownloadState
import ch.nuage.elou4n.services.YoutubeService
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaScannerConnection

class YoutubeTest : ScreenTest() {
    private val catalogue = File(env.hostDir, "youtube").apply { mkdirs() }

    private fun search(query: String) {
        open("YT")
        compose.onNodeWithText("Rechercher sur YouTube").performTextInput(query)
        compose.onNodeWithText("Chercher").performClick()
        // Returns once searching has ended, whether the search succeeded or failed.
        until { !vm.ytSearching.value }
    }

    @Test
    fun searchListsTheResultsAndDownloadSavesTheAudioInTheYoutubeFolder() {
        TestEnv.wav(File(catalogue, "Lou - Back: In Black?.wav"), 125.0)
        TestEnv.wav(File(catalogue, "Max - Autre.wav"), 6.0)
        // Every query word must appear in the name, ignoring case, so only "Lou - Back: In Black?"
        // matches; its 125 s WAV shows as 2:05.
        search("black lou")
        assertEquals(1, vm.ytResults.value.size)
        compose.onNodeWithText("Back: In Black?").assertExists()
        compose.onNodeWithText("Lou · 2:05").assertExists()

        compose.onNodeWithText("Télécharger").performClick()
        until { vm.ytDownloadStates.value.values.singleOrNull() == YtDownloadState.DONE }
        compose.onNodeWithText("Téléchargé ✓").assertExists()
        // Characters a file name can't hold are replaced.
        val saved = File(env.app.getExternalFilesDir("youtube"), "Lou - Back_ In Black_.wav")
        assertEquals(File(catalogue, "Lou - Back: In Black?.wav").length(), saved.length())
        assertEquals(listOf(saved.absolutePath), ShadowMediaScannerConnection.getSavedPaths().toList())
    }

    @Test
    fun aFailedSearchShowsNoResultsAndEndsSearching() {
        TestEnv.wav(File(catalogue, "Lou - Nuit.wav"), 6.0)
        // With the host down the search fails, leaving no results and the Chercher button back.
        env.host.stop()
        search("nuit")
        assertEquals(emptyList<YoutubeVideo>(), vm.ytResults.value)
        compose.onNodeWithText("Chercher").assertExists()
    }

    @Test
    fun bestAudioIsTheAudioFormatOfHighestBitrate() = runBlocking {
        TestEnv.wav(File(catalogue, "Lou - Nuit.wav"), 6.0)
        // Bitrate is size × 8 / duration: the 6 s WAV holds about 96,000 bytes, about 128 kbit/s,
        // beating the 20,000-byte m4a's 27 kbit/s; the mp4, though about 667 kbit/s, is typed
        // video/mp4 and is not chosen.
        File(catalogue, "Lou - Nuit.m4a").writeBytes(ByteArray(20_000))
        File(catalogue, "Lou - Nuit.mp4").writeBytes(ByteArray(500_000))
        val video = YoutubeService.search("nuit").single()
        assertEquals(6, video.durationSeconds)
        val (best, error) = YoutubeService.getBestAudio(video.videoId)
        assertEquals(env.host.url + "/youtube/Lou%20-%20Nuit.wav" to "wav", best)
        assertEquals("", error)
    }

    @Test
    fun downloadErrorsShowTheirMessage() {
        // A video with no audio stream; one whose stream is gone (both attempts fail); one unknown to the API.
        File(catalogue, "Lou - Clip.mp4").writeBytes(ByteArray(1000))
        Files.createSymbolicLink(File(catalogue, "Lou - Parti.m4a").toPath(), File(catalogue, "missing").toPath())
        search("lou")
        // Results come in the catalogue's sorted name order, so Clip precedes Parti.
        val (clip, gone) = vm.ytResults.value
        vm.ytDownload(clip)
        vm.ytDownload(gone)
        vm.ytDownload(YoutubeVideo("nope", "Inconnu", "X", 1, ""))
        until { vm.ytDownloadStates.value.size == 3 && vm.ytDownloadStates.value.values.all { it == YtDownloadState.ERROR } }
        // Parti is a dangling link, listed by name but served as 404, and nope is unknown to the
        // API; only the two listed results show a Réessayer button.
        assertEquals(mapOf(clip.videoId to "Aucun flux audio", gone.videoId to "HTTP 404", "nope" to "HTTP 404"), vm.ytDownloadErrors.value)
        compose.onNodeWithText("Aucun flux audio").assertExists()
        compose.onAllNodesWithText("Réessayer").assertCountEquals(2)
    }
}
