/*
 * Function object whose invoke calls model.dismissUpdate, so it can be passed as a () -> Unit
 * handler.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel

internal class DismissUpdateButtonAction(private val model: MainViewModel) :
    () -> Unit {
    override fun invoke() =
            model.dismissUpdate()
}
