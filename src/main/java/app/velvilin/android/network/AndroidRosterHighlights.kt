/*
 * Holds a highlights headline with its items, plus an optional personal section that defaults to
 * empty.
 */
package app.velvilin.android.network

data class AndroidRosterHighlights(
    val headline: String,
    val items: List<AndroidHighlightItem>,
    val personalTitle: String = "",
    val personalItems: List<AndroidHighlightItem> = emptyList(),
)
