/*
 * Parses a training-task JSON response into AndroidTrainingTask values ordered by their order
 * field, and fetches that response as raw text inside a Result, so callers unwrap it before
 * parsing. Private extensions turn optional arrays into non-blank string lists and read nullable
 * ints.
 */
package app.velvilin.android.network

import org.json.JSONArray
import org.json.JSONObject

internal fun parseTrainingTasks(body: String): List<AndroidTrainingTask> {
    // A missing tasks array yields an empty list, not an error.
    val rows = JSONObject(body).optJSONArray("tasks") ?: JSONArray()
    return (0 until rows.length()).map { index ->
        val row = rows.getJSONObject(index)
        AndroidTrainingTask(
            id = row.optString("id").ifBlank { "task-$index" },
            title = row.optString("title"),
            prompt = row.optString("prompt"),
            taskType = row.optString("taskType"),
            difficulty = row.optString("difficulty"),
            estimatedMinutes = row.optInt("estimatedMinutes"),
            options = row.optJSONArray("options").stringList(),
            correctOptionIndex = row.optIntOrAbsent("correctOptionIndex"),
            explanation = row.optString("explanation"),
            tags = row.optJSONArray("tags").stringList(),
            relatedLearningIds = row.optJSONArray("relatedLearningIds").stringList(),
            order = row.optInt("order"),
        )
    }.sortedBy { it.order }
}

internal fun List<AndroidTrainingTask>.visibleFor(premium: Boolean): List<AndroidTrainingTask> =
    filter { it.isPremium == premium }

internal fun fetchTrainingTasks(locale: String = "ru"): Result<String> =
    runCatching { VelviLinHttp().get("/v1/training-tasks?locale=$locale&status=published&limit=500") }

private fun JSONArray?.stringList(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { optString(it) }.filter { it.isNotBlank() }
}

private fun JSONObject.optIntOrAbsent(name: String): Int? =
    if (has(name) && !isNull(name)) optInt(name) else null
