package ch.nuage.elou4n.ui.screens

// Default selector for items(): yields no key / content type
internal class NewReleasesNullKey : (Any?) -> Nothing? {
    /**
     * A null key lets the lazy list fall back to its position-based default.
     */
    override fun invoke(item: Any?): Nothing? = null
}
