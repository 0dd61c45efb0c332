/*
 * Binds a MainViewModel so each String given to the function reaches setSearch.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Kotlin's non-null String parameter type keeps null out of invoke.
 */
private class SetSearchReference(receiver: MainViewModel) : FunctionReferenceImpl(1, receiver, MainViewModel::class.java, "setSearch", "setSearch(Ljava/lang/String;)V", 0), (String) -> Any? { override fun invoke(p1: String) = (this.receiver as MainViewModel).setSearch(p1) }
