/*
 * Binds a MainViewModel so each Float given to the function goes to setAuroraIntensity.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The F in the signature string is the JVM descriptor for a float argument.
 */
private class SetAuroraIntensityReference(receiver: MainViewModel) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "setAuroraIntensity", "setAuroraIntensity(F)V", 0), (Float) -> Any? { override fun invoke(p1: Float) = (this.receiver as MainViewModel).setAuroraIntensity(p1) }
