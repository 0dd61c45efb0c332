/*
 * Builds a callback that calls next on the view model only when invoked.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel

fun MainScreenNext(viewModel: MainViewModel) = { viewModel.next() }
