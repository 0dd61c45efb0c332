/*
 * Binds a MainViewModel so that each Song passed to this function value reaches playSong, as
 * PlaySongReference does.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel
import ch.nuage.elou4n.models.Song
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Being private, it can only be constructed by code in this file.
 */
private class PlaySongReference2(receiver: MainViewModel) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "playSong", "playSong(Lch/nuage/elou4n/models/Song;)V", 0), (Song) -> Any? { override fun invoke(p1: Song) = (this.receiver as MainViewModel).playSong(p1) }
