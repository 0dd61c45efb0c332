/*
 * Binds a MainViewModel so a Boolean passed to the function reaches setRainbowMode.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 matches invoke's single Boolean parameter.
 */
private class SetRainbowModeReference(receiver: MainViewModel) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "setRainbowMode", "setRainbowMode(Z)V", 0), (Boolean) -> Any? { override fun invoke(p1: Boolean) = (this.receiver as MainViewModel).setRainbowMode(p1) }
