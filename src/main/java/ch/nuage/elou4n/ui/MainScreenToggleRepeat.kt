/*
 * Builds a callback that calls toggleRepeat on the view model when invoked.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel

fun MainScreenToggleRepeat(viewModel: MainViewModel) = { viewModel.toggleRepeat() }
