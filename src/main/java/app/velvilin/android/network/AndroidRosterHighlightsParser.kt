/*
 * Builds AndroidRosterHighlights from JSON, reading the top-level items and a nested
 * personalContext that has its own title and items.
 */
@file:JvmName("AndroidRosterHighlightsKt")

package app.velvilin.android.network

import org.json.JSONArray
import org.json.JSONObject

internal fun parseRosterHighlights(json: JSONObject?): AndroidRosterHighlights? {
    if (json == null) return null
    val items = parseHighlightItems(json.optJSONArray("items"))
    val personal = json.optJSONObject("personalContext")
    val personalItems = parseHighlightItems(personal?.optJSONArray("items"))
    // Returns null when there is nothing to show. optString turns a missing headline into an empty
    // string, so it counts as blank.
    if (items.isEmpty() && personalItems.isEmpty() && json.optString("headline").isBlank()) return null
    return AndroidRosterHighlights(
        headline = json.optString("headline"),
        items = items,
        personalTitle = personal?.optString("title").orEmpty(),
        personalItems = personalItems,
    )
}

/**
 * A null array gives the range 0 until 0, so the !! is only reached when rows is non-null. Rows
 * whose title and text are both blank are dropped.
 */
private fun parseHighlightItems(rows: JSONArray?): List<AndroidHighlightItem> = (0 until (rows?.length() ?: 0)).map { index ->
    val row = rows!!.getJSONObject(index)
    AndroidHighlightItem(row.optString("title"), row.optString("text"))
}.filter { it.title.isNotBlank() || it.text.isNotBlank() }
