/*
 * Binds a song to onPlay, giving a no-argument click callback.
 */
package ch.nuage.elou4n.ui.screens

import ch.nuage.elou4n.models.Song

internal class LargeCardPlayAction(val onPlay: (Song) -> Unit, val song: Song) : () -> Unit {
    override fun invoke() {
        onPlay(song)
    }
}
