/*
 * Builds a callback that calls prev on the view model only when invoked.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel

fun MainScreenPrev(viewModel: MainViewModel) = { viewModel.prev() }
