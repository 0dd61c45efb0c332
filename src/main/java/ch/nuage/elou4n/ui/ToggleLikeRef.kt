/*
 * Forwards each song it is invoked with to the view model's toggleLike.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel
import ch.nuage.elou4n.models.Song

internal class ToggleLikeRef(private val vm: MainViewModel) : (Song) -> Unit {
    override fun invoke(song: Song) { vm.toggleLike(song) }
}
