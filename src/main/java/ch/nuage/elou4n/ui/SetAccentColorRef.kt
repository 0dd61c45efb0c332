/*
 * Passes each color string it receives unchanged to the view model's setAccentColor.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel

internal class SetAccentColorRef(private val vm: MainViewModel) : (String) -> Unit {
    override fun invoke(color: String) { vm.setAccentColor(color) }
}
