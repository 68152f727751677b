/*
 * Renders one training article: a back button that calls onBack, the title, the body text broken
 * into blocks, and then the article's media. The body is cut into blank-line-separated blocks by
 * paragraphs(), and each block is drawn by AndroidTrainingArticleBlock, which picks a heading, a
 * bullet list or a plain paragraph from the block's leading marker. Only the body column sits
 * inside the selection container, so the title and the button cannot be selected.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidLearningArticle

@Composable
fun AndroidTrainingArticleReader(
    article: AndroidLearningArticle,
    onBack: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(
            onClick = onBack,
            modifier = Modifier.testTag("training_back"),
        ) {
            Text("<- Типы ролей")
        }
        Text(article.title, style = MaterialTheme.typography.headlineMedium)
        SelectionContainer {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(AndroidUiTags.trainingArticle(article.id)),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // For example, "### Intro\n\nText\n\n- a\n- b" yields three blocks: a heading, a
                // paragraph, and a two-item list.
                article.text.paragraphs().forEach { block ->
                    AndroidTrainingArticleBlock(block)
                }
            }
        }
        AndroidTrainingMedia(article.media)
    }
}

@Composable
private fun AndroidTrainingArticleBlock(block: String) {
    // Only the first line's marker is checked; any further lines in the same block stay in the
    // heading text.
    if (block.startsWith("### ")) {
        Text(block.removePrefix("### "), style = MaterialTheme.typography.titleLarge)
        return
    }
    if (block.startsWith("- ")) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Lines without a leading "- " are dropped, so "- a\nnote\n- b" shows two items.
            // Indented items such as "  - b" are dropped too, because trim() only strips the
            // block's ends.
            block.lineSequence()
                .filter { it.startsWith("- ") }
                .forEach { item ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text("\u2022", color = MaterialTheme.colorScheme.primary)
                        Text(
                            text = item.removePrefix("- "),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
        }
        return
    }
    // Any block with neither marker falls through to this line as body text, including its inner
    // single line breaks.
    Text(block, style = MaterialTheme.typography.bodyLarge)
}

// Splits the text on blank lines into trimmed, non-empty blocks.
private fun String.paragraphs(): List<String> = split(Regex("\\n\\s*\\n"))
    .map { it.trim() }
    .filter { it.isNotEmpty() }
