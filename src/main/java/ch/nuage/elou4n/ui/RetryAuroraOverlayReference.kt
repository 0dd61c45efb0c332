/*
 * Turns a MainViewModel into a no-argument function value whose call runs retryAuroraOverlay.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 matches invoke taking no parameters.
 */
private class RetryAuroraOverlayReference(receiver: MainViewModel) : FunctionReferenceImpl(0, receiver, MainViewModel::class.java, "retryAuroraOverlay", "retryAuroraOverlay()V", 0), () -> Any? { override fun invoke() = (this.receiver as MainViewModel).retryAuroraOverlay() }
