package app.velvilin.android.ui

// Default per-item lambda of the lazy list: every tournament maps to null.
object TournamentItemsDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
