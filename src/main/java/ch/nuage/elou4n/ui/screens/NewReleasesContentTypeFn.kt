/*
 * Maps an index to the content type of the item at that index.
 */
package ch.nuage.elou4n.ui.screens

internal class NewReleasesContentTypeFn(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
