/*
 * Renders one training section: a back button, the title, the description, a load status with
 * retry, and then the article list. The articles value picks the body. Null with an error adds
 * nothing more, and null alone shows a loading card. An empty list shows a placeholder card, and
 * otherwise there is one card per article.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidLearningArticle
import app.velvilin.android.network.AndroidLearningSection

@Composable
fun AndroidTrainingArticles(
    section: AndroidLearningSection,
    articles: List<AndroidLearningArticle>?,
    onBack: () -> Unit,
    onOpenArticle: (String) -> Unit,
    error: String? = null,
    onRetry: () -> Unit = {},
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton(onClick = onBack, modifier = Modifier.testTag("training_back")) { Text("Назад") }
        Text(section.title, style = MaterialTheme.typography.headlineMedium)
        Text(section.description, style = MaterialTheme.typography.bodyMedium)
        // This sits before the when, so the status renders whichever body branch is chosen.
        AndroidTrainingLoadStatus(error, "training.articles.retry", onRetry)

        // Each article card's click passes that article's id to onOpenArticle, and its tag comes
        // from AndroidUiTags.trainingArticle with the same id.
        when {
            // The error itself is shown by the load status above.
            articles == null && error != null -> Unit
            articles == null -> EmptyInfoCard("Обучение", "Загружаем статьи.")
            articles.isEmpty() -> EmptyInfoCard("Пока пусто", "В этом разделе ещё нет опубликованных статей.")
            else -> articles.forEach { article ->
                AndroidTrainingInfoCard(
                    article.title,
                    article.preview,
                    AndroidUiTags.trainingArticle(article.id),
                    { onOpenArticle(article.id) },
                )
            }
        }
    }
}

/** The article's first non-blank line, shown on its card. */
private val AndroidLearningArticle.preview: String
    get() = text.lineSequence().map(String::trim).firstOrNull(String::isNotEmpty).orEmpty()
