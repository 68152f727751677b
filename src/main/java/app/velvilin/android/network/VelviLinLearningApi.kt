/*
 * Loads training content: a catalog built from three endpoints, plus the articles of one section.
 */
package app.velvilin.android.network

import java.net.URLEncoder

class VelviLinLearningApi(
    private val http: VelviLinHttp = VelviLinHttp(),
) {
    fun fetchCatalog(): Result<AndroidTrainingCatalog> {
        return runCatching {
            val sections = parseLearningSections(http.get("/v1/learning"))
            // Only the sections request can fail the whole catalog; glossary or master-class
            // errors become empty lists.
            val glossary = runCatching {
                parseGlossaryTerms(http.get("/v1/glossary"))
            }.getOrDefault(emptyList())
            val masterClasses = runCatching {
                parseMasterClasses(http.get("/v1/master-classes"))
            }.getOrDefault(emptyList())
            AndroidTrainingCatalog(sections, glossary, masterClasses)
        }
    }

    fun fetchArticles(sectionId: String): Result<List<AndroidLearningArticle>> {
        return runCatching {
            // The section id is URL-encoded, so "a/b" becomes "a%2Fb" and stays a single path
            // segment.
            parseLearningArticles(
                http.get("/v1/learning/${URLEncoder.encode(sectionId, "UTF-8")}/articles"),
            )
        }
    }
}
