/*
 * Turns a JSON response body into a list of learning articles, each with its media items. Articles
 * are ordered by their order field. Whether a media item is visual or reference material is
 * decided by TrainingContentPolicy from its type.
 */
package app.velvilin.android.network

import app.velvilin.client.training.TrainingContentPolicy
import org.json.JSONArray
import org.json.JSONObject

fun AndroidLearningMedia.isVisual(): Boolean = TrainingContentPolicy.visualMedia(type)

fun AndroidLearningMedia.isReference(): Boolean = TrainingContentPolicy.referenceMedia(type)

fun parseLearningArticles(body: String): List<AndroidLearningArticle> {
    // A body without an "articles" array gives an empty list. A body or row that is not a JSON
    // object makes the parse throw.
    val rows = JSONObject(body).optJSONArray("articles") ?: JSONArray()
    return (0 until rows.length()).map { index ->
        val row = rows.getJSONObject(index)
        AndroidLearningArticle(
            id = row.optString("id").ifBlank { "article-$index" },
            title = row.optString("title"),
            text = row.optString("text"),
            duration = row.optInt("duration"),
            order = row.optInt("order"),
            media = parseLearningMedia(row.optJSONArray("media") ?: JSONArray())
        )
    }.sortedBy { it.order }
}

fun parseLearningMediaItem(row: JSONObject): AndroidLearningMedia =
    AndroidLearningMedia(
        type = row.optString("type"),
        url = row.optString("url"),
        title = row.optString("title"),
        caption = row.optString("caption")
    )

private fun parseLearningMedia(rows: JSONArray): List<AndroidLearningMedia> =
    (0 until rows.length()).map { index ->
        parseLearningMediaItem(rows.getJSONObject(index))
    }
