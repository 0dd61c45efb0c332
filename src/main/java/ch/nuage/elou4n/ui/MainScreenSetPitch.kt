/*
 * Builds a callback passing its Float argument straight to the view model's setPitch.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel

fun MainScreenSetPitch(viewModel: MainViewModel) = { p: Float -> viewModel.setPitch(p) }
