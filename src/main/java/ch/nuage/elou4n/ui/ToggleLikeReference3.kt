/*
 * Binds a MainViewModel so each Song goes to toggleLike, as ToggleLikeReference does.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel
import ch.nuage.elou4n.models.Song
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The JVM signature string names a Song argument and a void return.
 */
private class ToggleLikeReference3(receiver: MainViewModel) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "toggleLike", "toggleLike(Lch/nuage/elou4n/models/Song;)V", 0), (Song) -> Any? { override fun invoke(p1: Song) = (this.receiver as MainViewModel).toggleLike(p1) }
