/*
 * Binds a MainViewModel so a Boolean reaches setLargeText through a function value.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Invoke returns whatever setLargeText returns, typed as Any?.
 */
private class SetLargeTextReference(receiver: MainViewModel) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "setLargeText", "setLargeText(Z)V", 0), (Boolean) -> Any? { override fun invoke(p1: Boolean) = (this.receiver as MainViewModel).setLargeText(p1) }
