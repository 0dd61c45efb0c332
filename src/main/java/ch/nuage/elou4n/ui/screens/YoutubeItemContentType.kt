/*
 * Turns an item-based content-type function into a lookup by list index.
 */
package ch.nuage.elou4n.ui.screens

private class YoutubeItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
