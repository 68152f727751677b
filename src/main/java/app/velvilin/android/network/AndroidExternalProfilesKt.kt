/*
 * Builds the external-profile picker: a search fetches MafiaUniverse players and GoMafia profiles,
 * maps each into suggestions with source-prefixed ids, and merges them, and a chosen profile is
 * linked with the user's token. Each parser has its own JSON field fallbacks.
 */
package app.velvilin.android.network

import java.net.URLEncoder
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Two-source picker feed. MafiaUniverse players are first class; GoMafia is
 * secondary and may be absent or return an error without breaking the picker.
 */
fun parseExternalSuggestions(playersBody: String, gomafiaBody: String): List<AndroidExternalSuggestion> {
    val universe = parsePlayersAsExternal(playersBody)
    val gomafia = parseGomafiaProfiles(gomafiaBody)
    val seen = mutableSetOf<String>()
    // Universe entries come first, so when an id is duplicated the set keeps the earlier entry; at
    // most eight survive, so 6 universe plus 5 GoMafia gives all 6 plus 2.
    return (universe + gomafia).filter { seen.add(it.id) }.take(8)
}

fun searchExternalSuggestions(query: String): Result<List<AndroidExternalSuggestion>> = runCatching {
    val encoded = URLEncoder.encode(query.trim(), Charsets.UTF_8.name())
    val http = VelviLinHttp()
    val playersBody = http.get("/v1/players?query=$encoded&limit=8")
    // Any GoMafia failure becomes an empty profile list, while a failure on the players call
    // propagates into the outer Result.
    val gomafiaBody = runCatching<String> {
        http.get("/v1/external-profiles?source=gomafia&query=$encoded&limit=8")
    }.getOrElse { "{\"externalProfiles\":[]}" }
    parseExternalSuggestions(playersBody, gomafiaBody)
}

fun linkExternalProfile(
    token: String,
    source: String,
    externalId: String,
): Result<Unit> = runCatching {
    val body = JSONObject()
        .put("source", source)
        .put("externalId", externalId)
    VelviLinHttp(tokenProvider = { token }).postJson("/v1/me/external-profiles", body)
    // The response body is ignored; success only means postJson returned without throwing.
    Unit
}

private fun parsePlayersAsExternal(body: String): List<AndroidExternalSuggestion> {
    // A missing players array counts as empty, but invalid JSON throws.
    val array = JSONObject(body).optJSONArray("players") ?: JSONArray()
    val result = mutableListOf<AndroidExternalSuggestion>()
    for (index in 0 until array.length()) {
        val item = array.getJSONObject(index)
        // mafiaUniverseId takes precedence, and externalId is used only when the former is blank
        // or absent, because optString returns an empty string in that case.
        val externalId = item.optString("mafiaUniverseId").ifBlank {
            item.optString("externalId")
        }
        // Entries with neither id field set are dropped.
        if (externalId.isBlank()) continue
        result += AndroidExternalSuggestion(
            id = "mafiauniverse:$externalId",
            source = "mafiauniverse",
            externalId = externalId,
            nickname = item.optString("canonicalName")
                .ifBlank { item.optString("nickname") },
            detail = item.optString("clubName")
                .ifBlank { item.optString("fullName") },
        )
    }
    return result
}

private fun parseGomafiaProfiles(body: String): List<AndroidExternalSuggestion> {
    val array = JSONObject(body).optJSONArray("externalProfiles") ?: JSONArray()
    val result = mutableListOf<AndroidExternalSuggestion>()
    for (index in 0 until array.length()) {
        val item = array.getJSONObject(index)
        val externalId = item.optString("externalId").ifBlank {
            item.optString("id")
        }
        result += AndroidExternalSuggestion(
            id = "gomafia:$externalId",
            source = "gomafia",
            externalId = externalId,
            nickname = item.optString("nickname")
                .ifBlank { item.optString("displayName") },
            detail = item.optString("clubName"),
        )
    }
    return result
}
