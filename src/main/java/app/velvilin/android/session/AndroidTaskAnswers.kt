package app.velvilin.android.session

import android.content.Context
import org.json.JSONObject

fun loadTaskAnswers(context: Context): Map<String, Int> {
    // A missing or blank stored value becomes "{}", so the parse below yields an empty map rather
    // than failing.
    val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(ANSWERS, "{}")
        .orEmpty()
        .ifBlank { "{}" }
    // Stored text that is not valid JSON makes this constructor throw JSONException.
    val value = JSONObject(raw)
    // Negative or missing answers are skipped.
    return value.keys().asSequence().mapNotNull { key ->
        value.optInt(key, -1).takeIf { it >= 0 }?.let { key to it }
    }.toMap()
}

fun saveTaskAnswers(context: Context, answers: Map<String, Int>) {
    val value = JSONObject()
    answers.forEach { (id, answer) -> value.put(id, answer) }
    // The whole stored object is replaced, so ids absent from answers are dropped; apply writes
    // asynchronously.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(ANSWERS, value.toString())
        .apply()
}

private const val PREFS = "velvilin.training-tasks"
private const val ANSWERS = "answers"
