/*
 * Binds a MainViewModel so each Float given to the function reaches setPitch.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The Float is forwarded as given, with no conversion here.
 */
private class SetPitchReference(receiver: MainViewModel) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "setPitch", "setPitch(F)V", 0), (Float) -> Any? { override fun invoke(p1: Float) = (this.receiver as MainViewModel).setPitch(p1) }
