/*
 * Binds one song to a play callback as a no-argument action for click handlers.
 */
package ch.nuage.elou4n.ui.screens

import ch.nuage.elou4n.models.Song

class PlaySongAction(private val onPlay: (Song) -> Unit, private val song: Song) : () -> Unit{
		override operator fun invoke() {
			onPlay(song)
		}
}
