/*
 * Maps an index to the key of the item at that index.
 */
package ch.nuage.elou4n.ui.screens

internal class NewReleasesKeyFn(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
