/*
 * Converts a highlights JSON object into AndroidRosterHighlights, sending both the top-level items
 * and those under personalContext through one item parser, which drops rows whose title and text
 * are both blank.
 */
@file:JvmName("AndroidRosterHighlightsKt")

package app.velvilin.android.network

import org.json.JSONArray
import org.json.JSONObject

fun parseRosterHighlights(json: JSONObject?): AndroidRosterHighlights? {
    if (json == null) return null
    val items = parseHighlightItems(json.optJSONArray("items"))
    val personalContext = json.optJSONObject("personalContext")
    // A missing personalContext yields an empty list here and an empty personalTitle.
    val personalItems = parseHighlightItems(personalContext?.optJSONArray("items"))
    // A blank headline with no surviving items gives null, but a headline alone still builds a
    // result.
    if (items.isEmpty() && personalItems.isEmpty() && json.optString("headline").isBlank()) return null
    return AndroidRosterHighlights(
        headline = json.optString("headline"),
        items = items,
        personalTitle = personalContext?.optString("title").orEmpty(),
        personalItems = personalItems
    )
}

private fun parseHighlightItems(rows: JSONArray?): List<AndroidHighlightItem> {
    if (rows == null) return emptyList()
    return (0 until rows.length()).map { index ->
        rows.getJSONObject(index).let {
            AndroidHighlightItem(
                title = it.optString("title"),
                text = it.optString("text")
            )
        }
    }.filter { it.title.isNotBlank() || it.text.isNotBlank() }
}
