/*
 * Fetches the current user's game insights and turns the JSON body into AndroidGameInsights,
 * dropping malformed items and filling defaults for missing fields.
 */
package app.velvilin.android.network

import org.json.JSONArray
import org.json.JSONObject

/**
 * runCatching turns any thrown error, whether from the request or from parsing invalid text, into
 * a failed Result instead of an exception.
 */
fun fetchCurrentUserGameInsights(token: String): Result<AndroidGameInsights> = runCatching {
    val json = VelviLinHttp(tokenProvider = { token }).get("/v1/me/game-insights")
    parseGameInsights(json)
}

/**
 * JSONObject throws if the body is not a JSON object, so direct callers must handle that
 * themselves.
 */
fun parseGameInsights(body: String): AndroidGameInsights {
    val root = JSONObject(body)
    // A missing or non-array items field yields an empty list rather than a failure.
    val array = root.optJSONArray("items") ?: JSONArray()
    val items = buildList {
        for (index in 0 until array.length()) {
            // Non-object entries are skipped, so result positions can differ from the source
            // array.
            val item = array.optJSONObject(index) ?: continue
            val id = item.optString("id")
            val title = item.optString("title")
            val summary = item.optString("summary")
            // optString gives empty text for absent keys, so this check also drops items missing
            // id, title or summary.
            if (id.isBlank() || title.isBlank() || summary.isBlank()) continue
            // sampleSize stays null for an absent or JSON null value, so an unknown size is kept
            // apart from 0; confidence defaults to low.
            add(
                AndroidGameInsight(
                    id = id,
                    kind = item.optString("kind"),
                    title = title,
                    summary = summary,
                    // A JSON null comes back from optString as the text "null".
                    caution = item.optString("caution").takeIf { it.isNotBlank() && it != "null" },
                    confidence = item.optString("confidence", "low"),
                    sampleSize = item.takeIf { it.has("sampleSize") && !it.isNull("sampleSize") }
                        ?.optInt("sampleSize"),
                )
            )
        }
    }
    // With an empty object the result is collecting, personal, minimum 3, completed 0 and no
    // items.
    return AndroidGameInsights(
        status = root.optString("status", "collecting"),
        scope = root.optString("scope", "personal"),
        minimumGames = root.optInt("minimumGames", 3),
        completedGames = root.optInt("completedGames", 0),
        items = items,
    )
}
