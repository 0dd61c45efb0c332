/*
 * Turns an item-based key function into a lookup by list index, so each index yields its item's
 * key.
 */
package ch.nuage.elou4n.ui.screens

// ── YouTube callbacks ─────────────────────────────────────────────────────────

private class YoutubeItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
