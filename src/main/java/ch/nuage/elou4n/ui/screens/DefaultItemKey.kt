/*
 * Key function that returns null for every item, so no item gets a key.
 */
package ch.nuage.elou4n.ui.screens

internal object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
