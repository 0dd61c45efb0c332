/*
 * Sends each query string it receives unchanged to the view model's ytSearch.
 */
package ch.nuage.elou4n.ui

import ch.nuage.elou4n.MainViewModel

internal class YtSearchRef(private val vm: MainViewModel) : (String) -> Unit {
    override fun invoke(query: String) { vm.ytSearch(query) }
}
