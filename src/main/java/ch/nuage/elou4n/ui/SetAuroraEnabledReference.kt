/*
 * Binds a MainViewModel so a Boolean passed to the function reaches setAuroraEnabled.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The Z in the signature string is the JVM descriptor for a boolean argument.
 */
private class SetAuroraEnabledReference(receiver: MainViewModel) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "setAuroraEnabled", "setAuroraEnabled(Z)V", 0), (Boolean) -> Any? { override fun invoke(p1: Boolean) = (this.receiver as MainViewModel).setAuroraEnabled(p1) }
