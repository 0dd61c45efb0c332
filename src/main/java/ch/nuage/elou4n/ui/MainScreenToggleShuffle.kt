/*
 * Builds a callback that calls toggleShuffle on the view model when invoked.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel

fun MainScreenToggleShuffle(viewModel: MainViewModel) = { viewModel.toggleShuffle() }
