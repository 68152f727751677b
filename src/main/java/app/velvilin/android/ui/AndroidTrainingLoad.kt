/*
 * Loads the training catalog from the learning API and keeps an offline copy under the "training"
 * cache key. On success the catalog is encoded to JSON and saved before being returned. On failure
 * the saved copy is parsed back, so a load without network still shows the last fetched catalog.
 * Callers get a pair of catalog and error text.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidTrainingCatalog
import app.velvilin.android.network.VelviLinLearningApi
import app.velvilin.android.network.parseGlossaryTerms
import app.velvilin.android.network.parseLearningSections
import app.velvilin.android.network.parseMasterClasses
import app.velvilin.android.session.AndroidOfflineCache
import org.json.JSONArray
import org.json.JSONObject

/**
 * Results: the fetch succeeds → (catalog, null); the fetch fails with a saved copy → (cached
 * catalog, null); the fetch fails with nothing saved → (null, message).
 */
fun loadTrainingCatalog(
    cache: AndroidOfflineCache,
): Pair<AndroidTrainingCatalog?, String?> =
    VelviLinLearningApi().fetchCatalog().fold(
        onSuccess = { catalog ->
            cache.save("training", encodeTrainingCache(catalog))
            catalog to null
        },
        onFailure = {
            val cached = cache.load("training")?.let(::parseTrainingCache)
            cached to if (cached == null) "Не удалось загрузить разделы обучения." else null
        },
    )

/**
 * Writes one object holding arrays under "sections", "terms" and "masterClasses". For master
 * classes only id, title and subtitle are written.
 */
fun encodeTrainingCache(catalog: AndroidTrainingCatalog): String =
    JSONObject()
        .put(
            "sections",
            JSONArray().apply {
                catalog.sections.forEach { section ->
                    put(
                        JSONObject()
                            .put("id", section.id)
                            .put("title", section.title)
                            .put("description", section.description)
                            .put("order", section.order),
                    )
                }
            },
        )
        .put(
            "terms",
            JSONArray().apply {
                catalog.terms.forEach { term ->
                    put(
                        JSONObject()
                            .put("id", term.id)
                            .put("term", term.term)
                            .put("definition", term.definition),
                    )
                }
            },
        )
        .put(
            "masterClasses",
            JSONArray().apply {
                catalog.masterClasses.forEach { item ->
                    put(
                        JSONObject()
                            .put("id", item.id)
                            .put("title", item.title)
                            .put("subtitle", item.subtitle),
                    )
                }
            },
        )
        .toString()

/**
 * Passes the whole cache body to each of the three parse functions, and each one builds one list
 * of the catalog.
 */
fun parseTrainingCache(body: String): AndroidTrainingCatalog =
    AndroidTrainingCatalog(
        sections = parseLearningSections(body),
        terms = parseGlossaryTerms(body),
        masterClasses = parseMasterClasses(body),
    )
