/*
 * Builds and submits a closed-table request. A default start of tomorrow at 19:00 local time is
 * formatted as a UTC timestamp, players are serialized to JSON and posted, and the created
 * request's id is read back from the response. Any parse or HTTP failure is captured in the
 * returned Result.
 */
@file:JvmName("AndroidClosedTableKt")

package app.velvilin.android.network

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

fun tomorrowEveningMillis(): Long {
    // Uses the device zone and adds the day before setting the clock, so 22:00 on Monday yields
    // Tuesday 19:00:00.000 local.
    val calendar = Calendar.getInstance()
    calendar.add(Calendar.DAY_OF_YEAR, 1)
    calendar.set(Calendar.HOUR_OF_DAY, 19)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}

fun closedTableIso(millis: Long = tomorrowEveningMillis()): String {
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    // The literal 'Z' is only correct because the zone is forced to UTC: 19:00 local in UTC+3
    // becomes 16:00:00Z.
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return formatter.format(Date(millis))
}

fun tomorrowEveningIso(): String = closedTableIso()

fun closedTableDateLabel(millis: Long): String =
    SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).format(Date(millis))

fun parseClosedTableId(body: String): String {
    val id = JSONObject(body).optJSONObject("request")?.optString("id").orEmpty()
    // Throwing here makes submitClosedTable return a failed Result when the request object or its
    // id is absent or blank.
    require(id.isNotBlank()) { "table request missing" }
    return id
}

fun submitClosedTable(
    clubId: String,
    title: String,
    notes: String,
    players: List<AndroidClosedPlayer>,
    token: String,
    scheduledAt: String = tomorrowEveningIso(),
): Result<String> = runCatching {
    val participants = JSONArray()
    players.forEach { player ->
        participants.put(
            JSONObject()
                .put("nickname", player.nickname)
                .apply {
                    // Only players with a known account are linked by id
                    if (player.id.isNotBlank()) put("playerId", player.id)
                },
        )
    }
    val payload = JSONObject()
        .put("clubId", clubId)
        .put("title", title.ifBlank { "Закрытый стол" })
        .put("scheduledAt", scheduledAt)
        .put("notes", notes)
        .put("players", participants)
    parseClosedTableId(VelviLinHttp(tokenProvider = { token }).postJson("/v1/table-requests", payload))
}
