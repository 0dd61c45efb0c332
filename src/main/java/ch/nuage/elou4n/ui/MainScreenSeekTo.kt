/*
 * Builds a callback passing its Long argument straight to the view model's seekTo.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel

fun MainScreenSeekTo(viewModel: MainViewModel) = { ms: Long -> viewModel.seekTo(ms) }
