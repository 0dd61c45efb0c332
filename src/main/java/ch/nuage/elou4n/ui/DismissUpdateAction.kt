/*
 * Function object that forwards every call to model.dismissUpdate, usable wherever a () -> Unit
 * callback is expected.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel

internal class DismissUpdateAction(private val model: MainViewModel) :
    () -> Unit {
    override fun invoke() =
            model.dismissUpdate()
}
