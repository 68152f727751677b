/*
 * Renders the training-task list and lets the user pick one answer per task, with feedback on each
 * pick. The body chooses a data source, builds or reuses an AndroidTrainingTasksModel, and
 * triggers its load. It closes the model when it leaves composition. It reads the model's resource
 * value, error and answers map on each recomposition. Tasks are filtered by premium status, and
 * each one is drawn as a card whose option clicks call back into model.select.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidTrainingTask
import app.velvilin.android.network.visibleFor
import app.velvilin.android.training.AndroidTrainingSource
import app.velvilin.android.training.AndroidTrainingSources
import app.velvilin.android.training.AndroidTrainingTasksModel
import app.velvilin.android.training.TrainingSnapshot

@Composable
fun AndroidTrainingTasksBody(
    premium: Boolean? = null,
    tasks: List<AndroidTrainingTask>? = null,
    source: AndroidTrainingSource<List<AndroidTrainingTask>>? = null,
    controller: AndroidTrainingTasksModel? = null
) {
    val context = LocalContext.current
    // An explicit source wins, then fixture tasks, then the live backend.
    val activeSource = remember(context, tasks, source) {
        source
            ?: tasks?.let { fixture ->
                AndroidTrainingSource(key = "fixture-tasks", cached = { fixture }, { TrainingSnapshot(fixture) })
            }
            ?: AndroidTrainingSources.live(context).tasks
    }
    // A supplied controller is used as is and ignores activeSource, yet the DisposableEffect below
    // still closes it on dispose.
    val model = remember(activeSource, controller) {
        controller ?: AndroidTrainingTasksModel(context = context, tasksSource = activeSource)
    }
    // Keyed on model, so loading runs once per model instance and again whenever a new model is
    // built.
    LaunchedEffect(model) { model.load() }
    DisposableEffect(model) {
        onDispose { model.close() }
    }

    val activeTasks = model.resource.value
    val errorText = model.resource.error
    val selected = model.answers
    // A null premium means no filtering; otherwise visibleFor narrows the loaded list.
    val shownTasks = activeTasks?.let { loaded -> premium?.let { loaded.visibleFor(it) } ?: loaded }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The status row is drawn above every branch below, so retry stays reachable even while an
        // error card is shown.
        AndroidTrainingLoadStatus(
            error = errorText,
            retryTag = "training.tasks.retry",
            onRetry = { model.load(force = true) }
        )
        // Branch order matters: with no tasks, an error wins over the loading text; an empty but
        // loaded list gets its own message.
        when {
            shownTasks == null && errorText != null -> EmptyInfoCard("Задания", errorText)
            shownTasks == null -> EmptyInfoCard("Задания", "Загружаем задания VelviLin.")
            shownTasks.isEmpty() -> EmptyInfoCard("Задания", "Пока нет опубликованных заданий.")
            else -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                shownTasks.forEach { task ->
                    AndroidTrainingTaskCard(
                        task = task,
                        selected = selected[task.id],
                        onSelect = { model.select(task, it) }
                    )
                }
            }
        }
    }
}

@Composable
fun AndroidTrainingTaskCard(
    task: AndroidTrainingTask,
    selected: Int?,
    onSelect: (Int) -> Unit
) {
    VelviLinCard(modifier = Modifier.testTag(AndroidUiTags.trainingTask(task.id))) {
        Text(task.title, style = MaterialTheme.typography.titleMedium)
        if (task.prompt.isNotBlank()) {
            Text(task.prompt, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The option's index is the answer value, so the pill whose index equals selected is
            // highlighted.
            task.options.forEachIndexed { index, option ->
                VelviLinPill(
                    title = option,
                    selected = selected == index,
                    onClick = { onSelect(index) },
                    modifier = Modifier.testTag(AndroidUiTags.trainingTaskOption(task.id, index))
                )
            }
        }
        // Feedback appears only after a pick on a task with a known answer; a wrong pick shows the
        // explanation, or fallback text if it is blank.
        if (selected != null && task.correctOptionIndex != null) {
            Text(
                if (selected == task.correctOptionIndex) {
                    "Верно."
                } else {
                    task.explanation.ifBlank { "Есть другой ответ." }
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
