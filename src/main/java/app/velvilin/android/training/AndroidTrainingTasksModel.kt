/*
 * Holds the task list resource together with the chosen option index for each task, keyed by task
 * id. Answers are loaded once at construction and written back through `save` after every valid
 * selection. Loading runs in a scope on the main dispatcher, and `close` cancels the resource
 * before the scope.
 */
package app.velvilin.android.training

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.velvilin.android.network.AndroidTrainingTask
import app.velvilin.android.session.loadTaskAnswers
import app.velvilin.android.session.saveTaskAnswers

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class AndroidTrainingTasksModel(
    private val source: AndroidTrainingSource<List<AndroidTrainingTask>>,
    load: () -> Map<String, Int>,
    private val save: (Map<String, Int>) -> Unit,
    main: CoroutineDispatcher = Dispatchers.Main.immediate,
) {
    constructor(context: Context, tasksSource: AndroidTrainingSource<List<AndroidTrainingTask>>) : this(
        tasksSource,
        { loadTaskAnswers(context) },
        { saveTaskAnswers(context, it) },
    )
    private val scope = CoroutineScope(SupervisorJob() + main)
    val resource = AndroidTrainingResource<List<AndroidTrainingTask>>(scope)
    /**
     * If loading fails, the model starts with no answers rather than failing construction.
     */
    var answers by mutableStateOf(runCatching(load).getOrDefault(emptyMap()))
        private set

    fun load(force: Boolean = false) = resource.load(source, force)

    fun select(task: AndroidTrainingTask, index: Int) {
        // Out-of-range indices are ignored, and choosing again for a task replaces its earlier
        // index.
        if (index !in task.options.indices) return
        answers = answers + (task.id to index)
        save(answers)
    }

    fun close() {
        resource.cancel()
        scope.cancel()
    }
}
