/*
 * Checks the Liked, Recent, Top and Home views of the library through MainScreen and the view
 * model. The device library holds Chant by Anna and Aube and Bleu by Zoé. Some tests add host
 * files for online songs, or write saved state with PersistenceService before building a fresh
 * view model, so that it starts from those play counts, likes and play times. Assertions mix UI
 * node counts with the view model's lists and with what is saved.
 */
package ch.nuage.elou4n

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasContentDescription
import androidx.test.espresso.Espresso
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ch.nuage.elou4n.models.AppState
import ch.nuage.elou4n.services.PersistenceService
import ch.nuage.elou4n.ui.MainScreen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryScreensTest : ScreenTest() {
    private fun titles(list: List<ch.nuage.elou4n.models.Song>) = list.map { it.title }

    @Test
    fun likesFromTheRowAndTheSheetShowInLikedAndAreSaved() {
        open("Aimés")
        compose.onNodeWithText("Aucun titre aimé").assertExists()
        compose.onNodeWithText("Biblio").performClick()
        // In library order Chant comes first, so this likes Chant from its row; exactly one row
        // then shows the unlike button.
        compose.onAllNodesWithContentDescription("Ajouter aux favoris").onFirst().performClick()
        compose.onAllNodesWithContentDescription("Retirer des favoris").assertCountEquals(1)

        compose.onNodeWithText("Aube").performClick()
        until { vm.currentSong.value?.title == "Aube" }
        compose.onNodeWithText("Zoé · ", substring = true, useUnmergedTree = true).performClick()
        compose.onNodeWithContentDescription("Baisser le pitch").assertExists()
        // Scoped to the sheet, since the Aube row in the list behind it carries the same
        // description.
        compose.onNode(hasContentDescription("Ajouter aux favoris") and TestEnv.inSheet).performClick()
        until { vm.currentSong.value?.isLiked == true }
        compose.onNode(hasContentDescription("Retirer des favoris") and TestEnv.inSheet).assertExists()
        vm.togglePlayPause()
        Espresso.pressBack()

        compose.onNodeWithText("Aimés").performClick()
        compose.onNodeWithText("Chant").assertExists()
        // Its row and the bar.
        compose.onAllNodesWithText("Aube").assertCountEquals(2)
        // Chant and Aube: both likes reach the saved state, not only the screen.
        until { PersistenceService.load(env.app).likedSongIds.size == 2 }
    }

    @Test
    fun likedListsNewestLikeFirstLocalAndOnlineAndASecondTapUnlikes() {
        TestEnv.wav(File(env.hostDir, "OnlineMusics/Musics/Nuit_Blanche.wav"), 1.0)
        env.installDevice()
        vm = env.vm()
        vm.loadOnlineSongs()
        until { vm.onlineSongs.value.isNotEmpty() }
        val (chant, aube) = vm.songs.value
        // Likes in the order Aube, the online song, Chant; the list shows the newest like first,
        // so it reverses that order.
        vm.toggleLike(aube)
        vm.toggleLike(vm.onlineSongs.value[0])
        vm.toggleLike(chant)
        until { vm.likedSongs.value.size == 3 }
        // Nuit_Blanche.wav shows as Nuit Blanche: the underscore becomes a space.
        assertEquals(listOf("Chant", "Nuit Blanche", "Aube"), titles(vm.likedSongs.value))
        // Index 1 is Aube; a second toggle removes it from the liked list and clears its flag.
        vm.toggleLike(vm.songs.value[1])
        until { vm.likedSongs.value.size == 2 }
        assertEquals(false, vm.songs.value[1].isLiked)
    }

    @Test
    fun recentShowsTheSongJustPlayedFirst() {
        open("Biblio")
        compose.onNodeWithText("Aube").performClick()
        until { vm.isPlaying.value }
        vm.next()
        until { vm.currentSong.value?.title == "Bleu" }
        vm.togglePlayPause()
        compose.onNodeWithText("Récents").performClick()
        compose.waitForIdle()
        // Bleu was played last; Chant was never played, so it is absent from Récents.
        assertEquals(listOf("Bleu", "Aube"), titles(vm.recentSongs()))
        compose.onNodeWithText("Aube").assertExists()
        compose.onAllNodesWithText("Chant").assertCountEquals(0)
    }

    @Test
    fun recentIsNewestFirstAndKeepsFifty() {
        // With the three device songs this makes 55, so ids 1 to 55 all exist and only fifty of
        // them may come back.
        repeat(52) { TestEnv.wav(File(env.music, "more/$it.wav"), 6.0, "Titre $it", "Band") }
        env.installDevice()
        // Played at times 1000 + i: the library order decides nothing.
        val ids = (1..55).map { "content://media/external/audio/media/$it" }
        PersistenceService.save(env.app, AppState(lastPlayedAt = ids.withIndex().associate { (i, id) -> id to 1000L + i }))
        vm = env.vm()
        val recent = vm.recentSongs()
        assertEquals(50, recent.size)
        // Id 55 has the highest time, 1000 + 54 = 1054, so it leads.
        assertEquals(ids.last(), recent.first().id)
        assertTrue(recent.zipWithNext().all { (a, b) -> a.lastPlayedAt > b.lastPlayedAt })
    }

    @Test
    fun topListsTheMostPlayedFirstWithTheirCounts() {
        env.installDevice()
        val ids = (1..3).map { "content://media/external/audio/media/$it" }
        // The second id has no count, so Top lists two songs, highest count first: 5, then 2.
        PersistenceService.save(env.app, AppState(playCounts = mapOf(ids[0] to 2, ids[2] to 5)))
        vm = env.vm()
        compose.setContent { MainScreen(vm) }
        compose.onNodeWithText("Top").performClick()
        assertEquals(listOf(ids[2], ids[0]), vm.mostPlayedSongs().map { it.id })
        compose.onNodeWithText("5 ×").assertExists()
        compose.onNodeWithText("2 ×").assertExists()
        compose.onAllNodesWithText("Aube").assertCountEquals(0)
    }

    @Test
    fun homeShowsCountsSectionsAndSearchAndPlaysWhatIsTapped() {
        TestEnv.wav(File(env.hostDir, "OnlineMusics/Musics/Nuit.wav"), 1.0)
        env.installDevice()
        PersistenceService.save(env.app, AppState(playCounts = mapOf("content://media/external/audio/media/1" to 1),
            likedSongIds = listOf("content://media/external/audio/media/2")))
        vm = env.vm()
        vm.loadOnlineSongs()
        until { vm.onlineSongs.value.isNotEmpty() }
        compose.setContent { MainScreen(vm) }
        compose.onNodeWithText("Accueil").performClick()
        // The three device songs plus the one host file.
        compose.onNodeWithText("4 titres • 3 locaux · 1 en ligne").assertExists()
        // Aube is liked (a card in Aimés), Bleu was played (not in À découvrir), all three are recently added rows.
        compose.onAllNodesWithText("Aube").assertCountEquals(3)
        compose.onAllNodesWithText("Bleu").assertCountEquals(1)
        compose.onAllNodesWithText("Chant").assertCountEquals(2)

        // The first Tout voir belongs to the liked section and switches the screen to LIKED.
        compose.onAllNodesWithText("Tout voir")[0].performClick()
        assertEquals(Screen.LIKED, vm.screen.value)
        compose.onNodeWithText("Accueil").performClick()

        // The lowercase query nui finds Nuit, and once a search is typed Chant no longer shows.
        compose.onNodeWithText("Rechercher un titre, un artiste…").performTextInput("nui")
        compose.onNodeWithText("Nuit").performClick()
        until { vm.currentSong.value?.title == "Nuit" }
        compose.onAllNodesWithText("Chant").assertCountEquals(0)
    }
}
