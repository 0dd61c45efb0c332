/*
 * Binds a MainViewModel into a function value that forwards each Song to playSong.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel
import ch.nuage.elou4n.models.Song
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Each invoke casts the stored receiver back to MainViewModel.
 */
private class PlaySongReference(receiver: MainViewModel) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "playSong", "playSong(Lch/nuage/elou4n/models/Song;)V", 0), (Song) -> Any? { override fun invoke(p1: Song) = (this.receiver as MainViewModel).playSong(p1) }
