/*
 * Binds a MainViewModel into a function value that forwards each Song to toggleLike.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel
import ch.nuage.elou4n.models.Song
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Invoke casts the stored receiver back to MainViewModel before calling toggleLike.
 */
private class ToggleLikeReference(receiver: MainViewModel) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "toggleLike", "toggleLike(Lch/nuage/elou4n/models/Song;)V", 0), (Song) -> Any? { override fun invoke(p1: Song) = (this.receiver as MainViewModel).toggleLike(p1) }
