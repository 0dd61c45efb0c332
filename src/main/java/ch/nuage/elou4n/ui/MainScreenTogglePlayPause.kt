/*
 * Builds a callback that calls togglePlayPause on the view model when invoked.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel

fun MainScreenTogglePlayPause(viewModel: MainViewModel) = { viewModel.togglePlayPause() }
