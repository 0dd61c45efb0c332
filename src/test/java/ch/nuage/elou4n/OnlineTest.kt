/*
 * Checks the online tab against a local host serving OnlineMusics/Musics and
 * OnlineMusics/SecretMusics. Files written into those folders before a load or refresh appear as
 * online songs whose uri is the host url plus the file path. Tapping one plays it with the online
 * list as queue. Downloading writes into the app's external files folder and rescans the library.
 * Five quick taps on the Online tab switch between the two folders.
 */
package ch.nuage.elou4n

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ch.nuage.elou4n.models.Song
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OnlineTest : ScreenTest() {
    private val normal = File(env.hostDir, "OnlineMusics/Musics")
    private val secret = File(env.hostDir, "OnlineMusics/SecretMusics")

    private fun openOnline() {
        open("Online")
        until { vm.onlineSongs.value.isNotEmpty() }
    }

    @Test
    fun theOnlineTabListsTheHostFolderAndRefreshReloadsIt() {
        TestEnv.wav(File(normal, "Mon_Titre.wav"), 6.0)
        // A non-audio file, which the list must skip: the count below stays at 1.
        TestEnv.wav(File(normal, "notes.txt"), 1.0)
        openOnline()
        compose.onNodeWithText("Mon Titre").assertExists()
        compose.onNodeWithText("En ligne · 1 titres").assertExists()
        TestEnv.wav(File(normal, "Deux.wav"), 6.0)
        compose.onNodeWithContentDescription("Actualiser").performClick()
        until { vm.onlineSongs.value.size == 2 }
        compose.onNodeWithText("Deux").assertExists()
        // Only audio files are listed, not the sort links, the parent link or other files.
        assertEquals(listOf("Deux", "Mon Titre"), vm.onlineSongs.value.map { it.title })
        // Titles sort alphabetically, so Deux is at index 0.
        assertEquals(env.host.url + "/OnlineMusics/Musics/Deux.wav", vm.onlineSongs.value[0].uri)
    }

    @Test
    fun tappingAnOnlineSongPlaysItWithTheOnlineListAsQueueAndItCanBeLiked() {
        TestEnv.wav(File(normal, "A.wav"), 20.0)
        TestEnv.wav(File(normal, "B.wav"), 20.0)
        openOnline()
        compose.onNodeWithText("B").performClick()
        until { vm.isPlaying.value }
        vm.togglePlayPause()
        val mc = env.controller(vm)!!
        // The queue holds the two online songs, with B at index 1 as current.
        assertEquals(2, mc.mediaItemCount)
        assertEquals(vm.onlineSongs.value[1].id, mc.currentMediaItem!!.mediaId)
        // Online songs get a play counted too.
        until { vm.onlineSongs.value[1].playCount == 1 }

        compose.onAllNodesWithText("B")[0].assertExists()
        vm.toggleLike(vm.onlineSongs.value[1])
        until { vm.likedSongs.value.map { it.title } == listOf("B") }
        assertTrue(vm.onlineSongs.value[1].isLiked)
    }

    @Test
    fun downloadSavesTheDecodedNameMarksItAlsoAfterAReloadAndRescansTheLibrary() {
        TestEnv.wav(File(normal, "Été en ville.wav"), 7.0, "Été en ville", "Lou")
        openOnline()
        compose.onNodeWithText("⬇").performClick()
        val saved = File(env.app.getExternalFilesDir(null), "Été en ville.wav")
        // The name in the url is decoded, so the file keeps its accents and spaces.
        until { vm.onlineSongs.value[0].isDownloaded }
        assertTrue(saved.length() > 0)
        until { vm.songs.value.any { it.title == "Été en ville" } }
        compose.onNodeWithText("✓").assertExists()
        // At the next start the list marks it from the files saved.
        val next = env.vm()
        next.loadOnlineSongs()
        until { next.onlineSongs.value.isNotEmpty() }
        assertTrue(next.onlineSongs.value.single().isDownloaded)
    }

    @Test
    fun downloadRefusesNamesThatLeaveTheFilesFolder() {
        env.installDevice()
        vm = env.vm()
        val root = env.app.getExternalFilesDir(null)!!
        // A percent-encoded ../ and an empty name: neither may produce a file, inside the files
        // folder or above it.
        for (name in listOf("%2E%2E%2Fescape.wav", "")) {
            vm.downloadOnline(Song("x", "x", "x", "x", 0, 0, env.host.url + "/OnlineMusics/Musics/" + name, isOnline = true))
        }
        // No completion is awaited, so the test gives any download half a second before checking.
        Thread.sleep(500)
        assertFalse(File(root.parentFile, "escape.wav").exists())
        assertEquals(0, root.listFiles()!!.size)
    }

    @Test
    fun fiveQuickTapsOnOnlineSwitchToTheSecretListAndBack() {
        TestEnv.wav(File(normal, "Public.wav"), 6.0)
        TestEnv.wav(File(secret, "Secret.wav"), 6.0)
        openOnline()
        // open already made the first tap.
        repeat(3) { compose.onNodeWithText("Online").performClick() }
        // Four taps in all: no switch.
        assertFalse(vm.isSecretOnline.value)
        compose.onNodeWithText("Online").performClick()
        assertTrue(vm.isSecretOnline.value)
        until { vm.onlineSongs.value.map { it.title } == listOf("Secret") }
        compose.onNodeWithText("Secret").assertExists()

        // Taps spread over more than 2 s start the count again.
        repeat(3) { compose.onNodeWithText("Online").performClick() }
        // Longer than the 2 s window, so the three taps before it no longer count.
        Thread.sleep(2100)
        repeat(2) { compose.onNodeWithText("Online").performClick() }
        // Only two taps since the reset: still secret.
        assertTrue(vm.isSecretOnline.value)
        repeat(3) { compose.onNodeWithText("Online").performClick() }
        // Five taps in the new window: back to the public list.
        assertFalse(vm.isSecretOnline.value)
        until { vm.onlineSongs.value.map { it.title } == listOf("Public") }
    }
}
