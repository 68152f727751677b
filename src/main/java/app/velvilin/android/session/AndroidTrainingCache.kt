/*
 * Serializes a training catalog to a JSON object with sections, terms and masterClasses arrays,
 * keeping only the listed fields of each item. The same network parsers that read server responses
 * read this string back.
 */
package app.velvilin.android.session

import app.velvilin.android.network.AndroidTrainingCatalog
import app.velvilin.android.network.parseLearningSections
import app.velvilin.android.network.parseGlossaryTerms
import app.velvilin.android.network.parseMasterClasses
import org.json.JSONArray
import org.json.JSONObject

fun encodeTrainingCache(catalog: AndroidTrainingCatalog): String {
    val sections = JSONArray().also { array ->
        catalog.sections.forEach { section ->
            array.put(JSONObject()
                .put("id", section.id)
                .put("title", section.title)
                .put("description", section.description)
                .put("order", section.order))
        }
    }
    val terms = JSONArray().also { array ->
        catalog.terms.forEach { term ->
            array.put(JSONObject()
                .put("id", term.id)
                .put("term", term.term)
                .put("definition", term.definition))
        }
    }
    val classes = JSONArray().also { array ->
        catalog.masterClasses.forEach { masterClass ->
            array.put(JSONObject()
                .put("id", masterClass.id)
                .put("title", masterClass.title)
                .put("subtitle", masterClass.subtitle))
        }
    }
    // The result is one JSON object holding the three arrays, for example
    // {"sections":[...],"terms":[...],"masterClasses":[...]}.
    return JSONObject().put("sections", sections).put("terms", terms)
        .put("masterClasses", classes).toString()
}

/**
 * Each parser is given the whole body and picks out its own part.
 */
fun parseTrainingCache(body: String): AndroidTrainingCatalog = AndroidTrainingCatalog(
    parseLearningSections(body), parseGlossaryTerms(body), parseMasterClasses(body)
)
