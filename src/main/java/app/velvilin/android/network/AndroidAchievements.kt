/*
 * Converts server JSON into achievement snapshots and unlocked-title lists for the player progress
 * screen. Each item's awardedAt timestamp passes through parseIsoDateEpochMillis, a strict
 * ISO-8601 parser that returns null instead of throwing.
 */
package app.velvilin.android.network

import app.velvilin.client.playerProgress.PlayerAchievementSnapshot
import org.json.JSONArray
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

fun parseAchievementProgress(rows: JSONArray?): List<PlayerAchievementSnapshot> {
    if (rows == null) return emptyList()
    // Entries that are not objects or have blank titles are skipped, but their index still counts
    // for fallback ids. For example, a third row with no id becomes achievement-2.
    return (0 until rows.length()).mapNotNull { index ->
        val item = rows.optJSONObject(index) ?: return@mapNotNull null
        val title = item.optString("title").trim()
        if (title.isBlank()) return@mapNotNull null
        PlayerAchievementSnapshot(
            id = item.optString("id").ifBlank { "achievement-$index" },
            title = title,
            description = item.optString("description"),
            isUnlocked = item.optBoolean("isUnlocked"),
            isHidden = item.optBoolean("isHidden"),
            currentValue = item.optInt("currentValue"),
            targetValue = item.optInt("targetValue"),
            category = item.optString("category"),
            tier = item.optString("tier"),
            icon = item.nullableString("icon"),
            progress = item.optDouble("progress", 0.0),
            unlockHint = item.optString("unlockHint"),
            awardedAtEpochMillis = item.nullableString("awardedAt")?.let(::parseIsoDateEpochMillis),
        )
    }
}

fun unlockedAchievementTitles(rows: JSONArray?, progress: List<PlayerAchievementSnapshot>): List<String> {
    // Blank entries are dropped. When rows is null or nothing is left, the titles of unlocked
    // progress items are used instead.
    val details = rows?.let { value -> (0 until value.length()).map(value::optString).filter { it.isNotBlank() } }.orEmpty()
    return details.ifEmpty { progress.filter { it.isUnlocked }.map { it.title } }
}

internal fun parseIsoDateEpochMillis(value: String): Long? {
    // Accepts only seconds-precision timestamps with an optional fraction and either Z or a ±HH:MM
    // offset. Any other shape returns null before SimpleDateFormat runs.
    val match = Regex("""^(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(?:\.(\d+))?(Z|[+-]\d{2}:\d{2})$""")
        .matchEntire(value.trim()) ?: return null
    val base = match.groupValues[1]
    val fraction = match.groupValues[2]
    val offset = match.groupValues[3]
    // Fractional seconds are cut or padded to exactly three digits (milliseconds)
    val normalizedValue = buildString {
        append(base)
        if (fraction.isNotEmpty()) {
            append('.')
            // For example, a fraction of 5 becomes 500 and 123456 becomes 123, which fits the
            // three-digit SSS pattern.
            append(fraction.padEnd(3, '0').take(3))
        }
        append(offset)
    }
    val pattern = if (fraction.isNotEmpty()) "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" else "yyyy-MM-dd'T'HH:mm:ssXXX"
    val format = SimpleDateFormat(pattern, Locale.US)
    format.isLenient = false
    // The offset written in the string decides the instant; UTC is only the formatter's default
    // zone.
    format.timeZone = TimeZone.getTimeZone("UTC")
    val position = ParsePosition(0)
    val date = format.parse(normalizedValue, position) ?: return null
    // A partial parse is rejected, so trailing characters make the result null.
    return if (position.index == normalizedValue.length) date.time else null
}
