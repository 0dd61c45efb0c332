/*
 * Binds a MainViewModel into a one-argument function value that forwards each Song to play.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel
import ch.nuage.elou4n.models.Song
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 matches invoke's single Song parameter.
 */
private class PlayReference(receiver: MainViewModel) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "play", "play(Lch/nuage/elou4n/models/Song;)V", 0), (Song) -> Any? { override fun invoke(p1: Song) = (this.receiver as MainViewModel).play(p1) }
