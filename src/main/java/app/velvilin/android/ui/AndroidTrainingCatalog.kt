/*
 * Renders the training catalog as lists of learning sections, glossary terms and master classes,
 * each laid out as vertically spaced cards, with an empty-state card shown in place of any list
 * that has no items. Term and master cards both go through AndroidTrainingInfoCard, which tags the
 * card with an id-based test tag and reports the item's id to the caller's onOpen callback. The
 * list composables hold no state and only forward the callback down to each card.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidGlossaryTerm
import app.velvilin.android.network.AndroidLearningSection
import app.velvilin.android.network.AndroidMasterClass

@Composable
fun AndroidTrainingSectionList(
    sections: List<AndroidLearningSection>,
    empty: String,
    onOpen: (String) -> Unit,
) {
    if (sections.isEmpty()) {
        // Unlike the term and master lists, whose empty messages are fixed, this list takes its
        // empty-state body from the caller.
        EmptyInfoCard("Пока пусто", empty)
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            sections.forEach { AndroidTrainingSectionCard(it, onOpen) }
        }
    }
}

@Composable
fun AndroidTrainingInfoCard(
    title: String,
    body: String,
    tag: String,
    onClick: (() -> Unit)? = null,
) {
    VelviLinCard(
        modifier = Modifier.testTag(tag),
        onClick = onClick,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        // A blank body is skipped, so an item whose definition or subtitle is empty or
        // whitespace-only shows only its title.
        if (body.isNotBlank()) Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun AndroidTrainingTermCard(
    term: AndroidGlossaryTerm,
    onOpen: (String) -> Unit,
) {
    AndroidTrainingInfoCard(
        title = term.term,
        body = term.definition,
        tag = AndroidUiTags.trainingTerm(term.id),
        onClick = { onOpen(term.id) },
    )
}

@Composable
fun AndroidTrainingMasterCard(
    item: AndroidMasterClass,
    onOpen: (String) -> Unit,
) {
    AndroidTrainingInfoCard(
        title = item.title,
        body = item.subtitle,
        tag = AndroidUiTags.trainingMaster(item.id),
        onClick = { onOpen(item.id) },
    )
}

@Composable
fun AndroidTrainingTermList(
    terms: List<AndroidGlossaryTerm>,
    onOpen: (String) -> Unit,
) {
    if (terms.isEmpty()) {
        EmptyInfoCard("Пока пусто", "Словарь появится после публикации терминов.")
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            terms.forEach { term -> AndroidTrainingTermCard(term, onOpen) }
        }
    }
}

@Composable
fun AndroidTrainingMasterList(
    items: List<AndroidMasterClass>,
    onOpen: (String) -> Unit,
) {
    if (items.isEmpty()) {
        EmptyInfoCard("Пока пусто", "Мастер-классы появятся после публикации.")
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Cards appear in the same order as the items list, each separated by 14 dp of
            // spacing.
            items.forEach { item -> AndroidTrainingMasterCard(item, onOpen) }
        }
    }
}
