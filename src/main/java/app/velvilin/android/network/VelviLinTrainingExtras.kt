/*
 * Turns JSON response bodies into glossary-term and master-class lists, and splits a training
 * catalog's sections by isPremium. Each parser treats a missing top-level array as empty and
 * builds one item per entry, in array order.
 */
package app.velvilin.android.network

import org.json.JSONArray
import org.json.JSONObject

val AndroidTrainingCatalog.freeSections: List<AndroidLearningSection>
    get() = sections.filterNot { it.isPremium() }

val AndroidTrainingCatalog.paidSections: List<AndroidLearningSection>
    get() = sections.filter { it.isPremium() }

fun parseGlossaryTerms(body: String): List<AndroidGlossaryTerm> {
    // Text that isn't a JSON object makes the constructor throw JSONException.
    val terms = JSONObject(body).optJSONArray("terms") ?: JSONArray()
    return (0 until terms.length()).map { index ->
        val obj = terms.getJSONObject(index)
        // A blank or missing id becomes "term-" plus the index, for example "term-2" for the third
        // entry; absent string fields become empty strings.
        AndroidGlossaryTerm(
            id = obj.optString("id").ifBlank { "term-$index" },
            term = obj.optString("term"),
            definition = obj.optString("definition"),
        )
    }
}

fun parseMasterClasses(body: String): List<AndroidMasterClass> {
    val items = JSONObject(body).optJSONArray("masterClasses") ?: JSONArray()
    return (0 until items.length()).map { index ->
        val obj = items.getJSONObject(index)
        // A missing durationMinutes reads as 0.
        AndroidMasterClass(
            id = obj.optString("id").ifBlank { "mc-$index" },
            title = obj.optString("title"),
            subtitle = obj.optString("subtitle"),
            instructor = obj.optString("instructor"),
            durationMinutes = obj.optInt("durationMinutes"),
            videoUrl = obj.optString("videoUrl"),
        )
    }
}
