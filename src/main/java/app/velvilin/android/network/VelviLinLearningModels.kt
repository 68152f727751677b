/*
 * Parses learning sections from a JSON body the same way articles are parsed: blank ids become
 * "section-<index>" and the list is sorted by order. TrainingContentPolicy decides from the
 * section id whether a section is premium.
 */
package app.velvilin.android.network

import app.velvilin.client.training.TrainingContentPolicy
import org.json.JSONArray
import org.json.JSONObject

fun AndroidLearningSection.isPremium(): Boolean = TrainingContentPolicy.premiumSection(id)

fun parseLearningSections(body: String): List<AndroidLearningSection> {
    val rows = JSONObject(body).optJSONArray("sections") ?: JSONArray()
    return (0 until rows.length()).map { index ->
        val row = rows.getJSONObject(index)
        AndroidLearningSection(
            id = row.optString("id").ifBlank { "section-$index" },
            title = row.optString("title"),
            description = row.optString("description"),
            icon = row.optString("icon"),
            coverMedia = row.optJSONObject("coverMedia")?.let(::parseLearningMediaItem),
            order = row.optInt("order")
        )
    }.sortedBy { it.order }
}
