/*
 * Function object whose invoke calls model.installUpdate, so it can be passed as a () -> Unit
 * click handler.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel

internal class InstallUpdateAction(private val model: MainViewModel) :
    () -> Unit {
    override fun invoke() =
            model.installUpdate()
}
