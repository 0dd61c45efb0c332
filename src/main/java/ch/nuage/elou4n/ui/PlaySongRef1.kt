/*
 * Function object passing each song it receives to the view model's playSong.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel
import ch.nuage.elou4n.models.Song

internal class PlaySongRef1(private val vm: MainViewModel) : (Song) -> Unit {
    override fun invoke(song: Song) { vm.playSong(song) }
}
