/*
 * Holds the Compose state for the training screen: four list resources that load on the io
 * dispatcher under one scope bound to the main dispatcher, plus the ids of the open section,
 * article, term and master class. Free and Paid tabs read sections, Master reads master classes,
 * and every other tab reads glossary terms; retry, catalog and error all use this same mapping.
 * Articles load only after openSection supplies a section id, and close cancels everything.
 */
package app.velvilin.android.training

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.velvilin.android.network.AndroidGlossaryTerm
import app.velvilin.android.network.AndroidLearningArticle
import app.velvilin.android.network.AndroidLearningSection
import app.velvilin.android.network.AndroidMasterClass
import app.velvilin.android.network.AndroidTrainingCatalog
import app.velvilin.android.ui.AndroidTrainingTab
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

internal class AndroidTrainingSceneModel(
    private val sources: AndroidTrainingSources,
    main: CoroutineDispatcher = Dispatchers.Main.immediate,
    io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * SupervisorJob keeps one failed load from cancelling the loads of the other resources.
     */
    private val scope = CoroutineScope(SupervisorJob() + main)
    val sections = AndroidTrainingResource<List<AndroidLearningSection>>(scope, io)
    val terms = AndroidTrainingResource<List<AndroidGlossaryTerm>>(scope, io)
    val masters = AndroidTrainingResource<List<AndroidMasterClass>>(scope, io)
    val articles = AndroidTrainingResource<List<AndroidLearningArticle>>(scope, io)
    var sectionId by mutableStateOf<String?>(null)
        private set
    var articleId by mutableStateOf<String?>(null)
        private set
    var termId by mutableStateOf<String?>(null)
        private set
    var masterId by mutableStateOf<String?>(null)
        private set

    /**
     * Articles are left out here because their source needs a section id, which only openSection
     * provides.
     */
    fun load() {
        sections.load(sources.sections)
        terms.load(sources.terms)
        masters.load(sources.masters)
    }

    /**
     * Uses the same tab mapping as error, so a retry reloads the resource whose error the tab is
     * showing.
     */
    fun retry(tab: AndroidTrainingTab) {
        when (tab) {
            AndroidTrainingTab.Free, AndroidTrainingTab.Paid -> sections.load(sources.sections, forceRefresh = true)
            AndroidTrainingTab.Master -> masters.load(sources.masters, forceRefresh = true)
            else -> terms.load(sources.terms, forceRefresh = true)
        }
    }

    // Null until the data backing the given tab has loaded; the other lists fall back to empty.
    fun catalog(tab: AndroidTrainingTab): AndroidTrainingCatalog? = when (tab) {
        AndroidTrainingTab.Free, AndroidTrainingTab.Paid -> sections.value?.let {
            AndroidTrainingCatalog(it, terms.value ?: emptyList(), masters.value ?: emptyList())
        }
        AndroidTrainingTab.Master -> masters.value?.let { AndroidTrainingCatalog(sections.value ?: emptyList(), terms.value ?: emptyList(), it) }
        else -> terms.value?.let { AndroidTrainingCatalog(sections.value ?: emptyList(), it, masters.value ?: emptyList()) }
    }

    fun error(tab: AndroidTrainingTab): String? = when (tab) {
        AndroidTrainingTab.Free, AndroidTrainingTab.Paid -> sections.error
        AndroidTrainingTab.Master -> masters.error
        else -> terms.error
    }

    /**
     * Clearing articleId keeps an article chosen in an earlier section from showing against the
     * new list.
     */
    fun openSection(id: String) {
        sectionId = id
        articleId = null
        articles.load(sources.articles(id))
    }

    /**
     * Does nothing while no section is open.
     */
    fun retryArticles() {
        sectionId?.let { articles.load(sources.articles(it), forceRefresh = true) }
    }

    /**
     * Cancels any article load still running and clears every selection, while the lists already
     * loaded are kept.
     */
    fun back() {
        articles.cancel()
        sectionId = null
        articleId = null
        termId = null
        masterId = null
    }

    fun openArticle(id: String) {
        articleId = id
    }

    fun backToArticles() {
        articleId = null
    }

    fun openTerm(id: String) {
        termId = id
    }

    fun openMaster(id: String) {
        masterId = id
    }

    /**
     * After scope.cancel nothing more can be launched in this scope, so the model cannot be
     * reused.
     */
    fun close() {
        sections.cancel()
        terms.cancel()
        masters.cancel()
        articles.cancel()
        scope.cancel()
    }
}
