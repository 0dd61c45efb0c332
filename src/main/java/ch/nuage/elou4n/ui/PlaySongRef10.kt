/*
 * Passes each song it is invoked with straight to the view model's playSong.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel
import ch.nuage.elou4n.models.Song

internal class PlaySongRef10(private val vm: MainViewModel) : (Song) -> Unit {
    override fun invoke(song: Song) { vm.playSong(song) }
}
