/*
 * Decodes a history-import job response from JSON into typed models, rejecting it unless it has a
 * job object whose id and clubId are UUIDs. Optional parts degrade instead of failing: a missing
 * cursor stays null, a missing summary gives all-null counts, and list fields drop blank or null
 * entries. Server error codes pass through safeHistoryImportMessage, so only fixed user-facing
 * texts reach the job.
 */
package app.velvilin.android.network

import org.json.JSONObject

internal fun decodeHistoryImportResponse(json: String): AndroidHistoryImportResponse {
    val root = JSONObject(json)
    // Malformed JSON already throws from the JSONObject constructor; a missing or non-object job
    // is reported as invalid_response.
    val jobJson = root.optJSONObject("job") ?: throw AndroidHistoryImportApiException("invalid_response")
    val id = jobJson.optString("id").trim()
    val clubId = jobJson.optString("clubId").trim()
    if (!isHistoryImportUuid(id) || !isHistoryImportUuid(clubId)) {
        throw AndroidHistoryImportApiException("invalid_response")
    }
    val cursorJson = jobJson.optJSONObject("sourceCursor")
    val cursor = cursorJson?.let {
        AndroidHistoryImportSourceCursor(
            fullTournamentResults = it.optBoolean("fullTournamentResults"),
            explicitTournamentIds = it.optJSONArray("explicitTournamentIds")
                ?.let { values -> List(values.length()) { index -> values.optString(index).takeIf(String::isNotBlank) }.filterNotNull() }
                .orEmpty(),
            gameNumbers = it.optJSONArray("gameNumbers")
                ?.let { values -> List(values.length()) { index -> if (!values.isNull(index)) values.optInt(index) else null }.filterNotNull() }
                .orEmpty(),
        )
    }
    val summaryJson = jobJson.optJSONObject("summary") ?: JSONObject()
    val summary = AndroidHistoryImportSummary(
        seasonCount = summaryJson.optIntOrNull("seasonCount"),
        ratingRowCount = summaryJson.optIntOrNull("ratingRowCount"),
        tournamentCount = summaryJson.optIntOrNull("tournamentCount"),
        resultRowCount = summaryJson.optIntOrNull("resultRowCount"),
        nominationCount = summaryJson.optIntOrNull("nominationCount"),
        winnerCount = summaryJson.optIntOrNull("winnerCount"),
        gameCount = summaryJson.optIntOrNull("gameCount"),
        playerCount = summaryJson.optIntOrNull("playerCount"),
    )
    // optString yields the text "null" for a JSON null, so that case is excluded along with
    // blanks.
    val errorMessage = jobJson.optString("errorMessage").takeIf { it.isNotBlank() && it != "null" }
    return AndroidHistoryImportResponse(
        AndroidHistoryImportJob(
            id = id,
            clubId = clubId,
            status = AndroidHistoryImportStatus.fromWire(jobJson.optString("status")),
            requestedYears = jobJson.optJSONArray("requestedYears")
                ?.let { values -> List(values.length()) { index -> if (!values.isNull(index)) values.optInt(index) else null }.filterNotNull() }
                .orEmpty(),
            errorMessage = errorMessage?.let { safeHistoryImportMessage(it) },
            sourceCursor = cursor,
            summary = summary,
        ),
    )
}

internal fun isHistoryImportUuid(value: String): Boolean {
    val hex = "[0-9a-fA-F]"
    // matches requires the whole string to fit the 8-4-4-4-12 hex pattern, so surrounding spaces
    // or braces fail; decodeHistoryImportResponse trims before calling.
    return Regex("$hex{8}-$hex{4}-$hex{4}-$hex{4}-$hex{12}").matches(value)
}

/**
 * Absent keys and explicit nulls both give null, while a present non-numeric value gives 0 through
 * optInt.
 */
private fun JSONObject.optIntOrNull(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null

/**
 * Matching ignores case, and any unknown code, including free text from the server, falls back to
 * the generic retry message.
 */
internal fun safeHistoryImportMessage(code: String): String =
    when (code.lowercase()) {
        "club_history_import_forbidden", "club_history_import_purge_forbidden" ->
            "Нет доступа к импорту истории этого клуба."
        "club_history_import_not_found" ->
            "Задача импорта не найдена. Откройте импорт из Club OS снова."
        "mafiauniverse_club_integration_required" ->
            "Для клуба не настроено подключение MafiaUniverse."
        "mafiauniverse_authentication_required" ->
            "Нужно войти в MafiaUniverse и повторить импорт."
        else ->
            "Не удалось подготовить импорт. Проверьте подключение и попробуйте снова."
    }
