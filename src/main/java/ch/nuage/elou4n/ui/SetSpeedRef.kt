/*
 * Forwards each speed value it is invoked with to the view model's setSpeed.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel

internal class SetSpeedRef(private val vm: MainViewModel) : (Float) -> Unit {
    override fun invoke(speed: Float) { vm.setSpeed(speed) }
}
