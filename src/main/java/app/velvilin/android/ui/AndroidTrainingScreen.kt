/*
 * Renders the training screen as one scrolling list whose content is picked from navigation state
 * held by a scene model. Sources come from the explicit argument, else from a fixture built from
 * the given catalog and articles, else from live sources bound to the context. The model built on
 * them loads once when it enters composition and is closed when it leaves or is replaced. A saved
 * tab picks the catalog and error to show, and the open term, master, section and article IDs
 * decide whether a reader, an article list or the tabbed overview appears.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.velvilin.android.R
import app.velvilin.android.network.AndroidLearningArticle
import app.velvilin.android.network.AndroidTrainingCatalog
import app.velvilin.android.training.AndroidTrainingSceneModel
import app.velvilin.android.training.AndroidTrainingSources

@Composable
fun AndroidTrainingScreen(
    catalog: AndroidTrainingCatalog? = null,
    articlesBySection: Map<String, List<AndroidLearningArticle>> = emptyMap(),
    sources: AndroidTrainingSources? = null,
) {
    val context = LocalContext.current
    // Keyed on every input, so changing any of them rebuilds the sources, and through the key
    // below, the model as well.
    val effectiveSources = remember(sources, context, catalog, articlesBySection) {
        sources
            ?: catalog?.let { AndroidTrainingSources.fixture(it, articlesBySection) }
            ?: AndroidTrainingSources.live(context)
    }
    // A new model restarts the LaunchedEffect and DisposableEffect keyed on it, so the old model
    // is closed and the new one loads.
    val model = remember(effectiveSources) { AndroidTrainingSceneModel(effectiveSources) }
    // rememberSaveable keeps the chosen tab through configuration changes; it starts on Free.
    var tab by rememberSaveable { mutableStateOf(AndroidTrainingTab.Free) }
    LaunchedEffect(model) { model.load() }
    DisposableEffect(model) { onDispose(model::close) }

    // Read outside the LazyColumn builder so the catalog for the current tab is fetched once per
    // composition.
    val activeCatalog = model.catalog(tab)
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("training_screen"),
        contentPadding = PaddingValues(
            start = 20.dp,
            top = 24.dp,
            end = 20.dp,
            bottom = 24.dp + androidTabBarClearance(),
        ),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Text(
                stringResource(R.string.android_training_title),
                color = MaterialTheme.colorScheme.onSurface,
                fontFamily = PlayfairDisplay,
                fontSize = MobileTokens.TypeTitle1,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Each lookup yields null while its list is not loaded or when the stored ID has no match,
        // so a stale ID falls through to the next branch.
        val section = model.sections.value?.firstOrNull { it.id == model.sectionId }
        val article = model.articles.value?.firstOrNull { it.id == model.articleId }
        val term = model.terms.value?.firstOrNull { it.id == model.termId }
        val master = model.masters.value?.firstOrNull { it.id == model.masterId }
        when {
            // Order sets precedence: an open term wins over an open master, which wins over an
            // open section; with both termId and sectionId matching, only the term reader shows.
            term != null -> item { AndroidTrainingTermReader(term, model::back) }
            master != null -> item { AndroidTrainingMasterReader(master, model::back) }
            section != null -> item {
                // An article is shown only inside its section branch, so a matching article with
                // no matching section leaves the overview on screen.
                if (article != null) {
                    // Back from an article uses backToArticles rather than back, returning to this
                    // section's list.
                    AndroidTrainingArticleReader(article, model::backToArticles)
                } else {
                    AndroidTrainingArticles(
                        section = section,
                        articles = model.articles.value,
                        onBack = model::back,
                        onOpenArticle = model::openArticle,
                        error = model.articles.error,
                        onRetry = model::retryArticles,
                    )
                }
            }
            else -> {
                item {
                    Text(
                        stringResource(R.string.android_training_subtitle),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontFamily = InterFontFamily,
                        fontSize = MobileTokens.TypeCallout,
                    )
                }
                item {
                    AndroidTrainingPills(selected = tab, onSelect = { tab = it })
                }
                item {
                    // The Tasks tab reads effectiveSources.tasks directly, bypassing the model, so
                    // no load status or retry is shown for it.
                    if (tab == AndroidTrainingTab.Tasks) {
                        AndroidTrainingTasksBody(
                            source = effectiveSources.tasks,
                        )
                    } else {
                        // The status row and the body both receive model.error(tab); the retry
                        // reloads only the current tab.
                        AndroidTrainingLoadStatus(
                            error = model.error(tab),
                            retryTag = "training.catalog.retry",
                            onRetry = { model.retry(tab) },
                        )
                        AndroidTrainingBody(
                            tab = tab,
                            catalog = activeCatalog,
                            error = model.error(tab),
                            onOpen = model::openSection,
                            onOpenTerm = model::openTerm,
                            onOpenMaster = model::openMaster,
                        )
                    }
                }
            }
        }
    }
}
