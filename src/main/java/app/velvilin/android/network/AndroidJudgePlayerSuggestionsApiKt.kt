/*
 * Turns a suggestions JSON body into AndroidJudgePlayerSuggestion values, skipping incomplete
 * entries and normalising optional text through optionalSuggestionString.
 */
@file:JvmName("AndroidJudgePlayerSuggestionsApiKt")

package app.velvilin.android.network

import org.json.JSONObject

fun parseJudgePlayerSuggestions(body: String): List<AndroidJudgePlayerSuggestion> {
    val suggestions = JSONObject(body).getJSONArray("suggestions")
    return buildList(suggestions.length()) {
        for (i in 0 until suggestions.length()) {
            val suggestion = suggestions.getJSONObject(i)
            val id = suggestion.optString("id")
            val nickname = suggestion.optString("nickname")
            // optString gives an empty string for a missing key, so such entries are dropped
            // instead of failing the whole list.
            if (id.isBlank() || nickname.isBlank()) continue
            // elo is kept only when present, not JSON null and finite; optDouble yields NaN for
            // missing or unparsable values, so "abc" ends as null.
            add(
                AndroidJudgePlayerSuggestion(
                    id = id,
                    nickname = nickname,
                    clubName = suggestion.optionalSuggestionString("clubName"),
                    avatarUrl = suggestion.optionalSuggestionString("avatarUrl"),
                    fullName = suggestion.optionalSuggestionString("fullName"),
                    elo = suggestion.optDouble("elo").takeIf { !suggestion.isNull("elo") && it.isFinite() },
                    eloSource = suggestion.optionalSuggestionString("eloSource"),
                ),
            )
        }
    }
}

/**
 * Returns null for a missing key, JSON null, blank text or the literal text "null", else the
 * trimmed value, so "  Reds " becomes "Reds".
 */
private fun JSONObject.optionalSuggestionString(key: String): String? {
    if (isNull(key)) return null
    val raw = optString(key).trim()
    return raw.takeIf { it.isNotEmpty() && it != "null" }
}
