/*
 * Builds the training content sources, each made of a key, a cached loader, a network loader and
 * an offline check. `live` backs them with HTTP plus an on-device offline cache, and `fixture`
 * backs them with fixed in-memory values. In `live`, a response body must pass the envelope check
 * before it is parsed, and the raw body is written to the cache only when the returned snapshot's
 * save is invoked. Articles vary by section, so that member is a factory that makes a new source
 * for each section id.
 */
package app.velvilin.android.training

import android.content.Context
import android.net.ConnectivityManager

import app.velvilin.android.network.AndroidGlossaryTerm
import app.velvilin.android.network.AndroidLearningArticle
import app.velvilin.android.network.AndroidLearningSection
import app.velvilin.android.network.AndroidMasterClass
import app.velvilin.android.network.AndroidTrainingCatalog
import app.velvilin.android.network.AndroidTrainingTask
import app.velvilin.android.network.VelviLinHttp
import app.velvilin.android.network.VelviLinHttpError
import app.velvilin.android.network.parseGlossaryTerms
import app.velvilin.android.network.parseLearningArticles
import app.velvilin.android.network.parseLearningSections
import app.velvilin.android.network.parseMasterClasses
import app.velvilin.android.network.parseTrainingTasks
import app.velvilin.android.session.AndroidOfflineCache
import app.velvilin.android.session.parseTrainingCache
import app.velvilin.client.http.ClientCacheMode
import app.velvilin.client.training.TrainingContentPolicy

import java.net.URLEncoder

class AndroidTrainingSources(
    val sections: AndroidTrainingSource<List<AndroidLearningSection>>,
    val terms: AndroidTrainingSource<List<AndroidGlossaryTerm>>,
    val masters: AndroidTrainingSource<List<AndroidMasterClass>>,
    val tasks: AndroidTrainingSource<List<AndroidTrainingTask>>,
    val articles: (String) -> AndroidTrainingSource<List<AndroidLearningArticle>>,
) {
    companion object {
        /**
         * `read` can be swapped to supply bodies without HTTP; by default it performs a GET with
         * `ClientCacheMode.NETWORK_ONLY`.
         */
        fun live(
            context: Context,
            http: VelviLinHttp = VelviLinHttp(),
            read: (String) -> String = { path -> http.get(path, ClientCacheMode.NETWORK_ONLY) },
        ): AndroidTrainingSources {
            val cache = AndroidOfflineCache(context)
            // Every source key combines `name`, the fixed "ru" locale and `cacheKey`. Both cached
            // and network bodies go through `acceptsEnvelope` with `envelope`, and a rejected body
            // is never parsed. Because `legacy` defaults to null, such sources yield null on a
            // cache miss.
            fun <T : Any> source(
                name: String,
                path: String,
                envelope: String,
                cacheKey: String,
                legacy: () -> T? = { null },
                parse: (String) -> T,
            ) = AndroidTrainingSource(
                key = TrainingContentPolicy.key(name, "ru", cacheKey),
                // Cached copy only counts if its envelope is valid; otherwise fall back to the legacy cache.
                cached = {
                    cache.load(cacheKey)?.takeIf { TrainingContentPolicy.acceptsEnvelope(it, envelope) }?.let(parse)
                        ?: legacy()
                },
                fetch = {
                    val body = read(path)
                    if (!TrainingContentPolicy.acceptsEnvelope(body, envelope)) {
                        // The request succeeded but the body failed the envelope check, so it is
                        // neither parsed nor cached.
                        throw VelviLinHttpError(statusCode = 200, errorCode = "invalid_response")
                    }
                    TrainingSnapshot(parse(body)) { cache.save(cacheKey, body) }
                },
                offline = {
                    val service = context.getSystemService(ConnectivityManager::class.java)
                    service?.activeNetwork == null
                },
            )
            // Re-reads and re-parses the older combined "training" entry each time a legacy lambda
            // runs.
            fun legacyCatalog() = cache.load("training")?.let(::parseTrainingCache)
            // Tasks and articles pass no legacy loader. Article URLs encode the section id but the
            // cache key uses it raw: for example, "a b" requests /v1/learning/a+b/articles but
            // caches under training.articles.v2/a b.
            return AndroidTrainingSources(
                sections = source(
                    "sections", "/v1/learning", "sections", "training.sections.v2", { legacyCatalog()?.sections }
                ) { parseLearningSections(it) },
                terms = source(
                    "glossary", "/v1/glossary?locale=ru&status=published&limit=500", "terms",
                    "training.glossary.ru.v2", { legacyCatalog()?.terms }, ::parseGlossaryTerms,
                ),
                masters = source(
                    "masters", "/v1/master-classes?locale=ru&status=published&limit=200", "masterClasses",
                    "training.masters.ru.v2", { legacyCatalog()?.masterClasses }, ::parseMasterClasses,
                ),
                tasks = source(
                    "tasks", "/v1/training-tasks?locale=ru&status=published&limit=500", "tasks",
                    "training-tasks", parse = ::parseTrainingTasks,
                ),
                articles = { sectionId ->
                    source(
                        "articles", "/v1/learning/${URLEncoder.encode(sectionId, "UTF-8")}/articles", "articles",
                        "training.articles.v2/$sectionId", parse = ::parseLearningArticles,
                    )
                },
            )
        }

        /**
         * Tasks are always empty, and an unknown section id gets an empty article list.
         */
        fun fixture(
            catalog: AndroidTrainingCatalog,
            articles: Map<String, List<AndroidLearningArticle>> = emptyMap(),
        ): AndroidTrainingSources {
            // Both loaders return the same value, and the snapshot keeps its no-op save, so
            // nothing is persisted.
            fun <T : Any> source(name: String, value: T) = AndroidTrainingSource(name, { value }, { TrainingSnapshot(value) })
            return AndroidTrainingSources(
                sections = source("sections", catalog.sections),
                terms = source("glossary", catalog.terms),
                masters = source("masters", catalog.masterClasses),
                tasks = source("tasks", emptyList()),
                articles = { sectionId -> source("articles/$sectionId", articles[sectionId].orEmpty()) },
            )
        }
    }
}
