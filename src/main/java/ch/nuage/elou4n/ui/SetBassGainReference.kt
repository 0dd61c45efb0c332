/*
 * Binds a MainViewModel so each Int given to the function reaches setBassGain.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Nothing here limits the Int, so it is passed through as given.
 */
private class SetBassGainReference(receiver: MainViewModel) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "setBassGain", "setBassGain(I)V", 0), (Int) -> Any? { override fun invoke(p1: Int) = (this.receiver as MainViewModel).setBassGain(p1) }
