/*
 * No-argument function object that calls the view model's loadOnlineSongs when invoked.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel

internal class LoadOnlineSongsRef(private val vm: MainViewModel) : () -> Unit {
    override fun invoke() { vm.loadOnlineSongs() }
}
