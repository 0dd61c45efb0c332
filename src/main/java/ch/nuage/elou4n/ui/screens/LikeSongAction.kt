/*
 * Binds one song to a like callback as a no-argument action for click handlers.
 */
package ch.nuage.elou4n.ui.screens

import ch.nuage.elou4n.models.Song

class LikeSongAction(private val onLike: (Song) -> Unit, private val song: Song) : () -> Unit{
		override operator fun invoke() {
			onLike(song)
		}
}
