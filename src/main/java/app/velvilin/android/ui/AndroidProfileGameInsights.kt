/*
 * Shows a profile card of game insights for the signed-in user, taken from insights passed in or,
 * when loadsRemote is set, fetched on the IO dispatcher. The main composable keeps the response,
 * loading and failure flags in remembered state keyed to the user id. The fetch effect fills that
 * state, and the card body reads it. When there are items, each one becomes a row with dividers
 * between them. Otherwise a status message appears, with a progress bar toward the minimum number
 * of saved games. AndroidGameInsightRow turns kind and confidence codes into labels, and
 * gameInsightsEmptyText chooses the empty-state message by a fixed priority.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidGameInsight
import app.velvilin.android.network.AndroidGameInsights
import app.velvilin.android.network.fetchCurrentUserGameInsights
import app.velvilin.android.session.AndroidSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun AndroidProfileGameInsights(
    session: AndroidSession,
    insights: AndroidGameInsights? = null,
    loadsRemote: Boolean = false,
) {
    // The response is reset when the user changes or a new insights argument arrives, but the
    // loading and failure flags are keyed only by the user id, so they survive a changed argument.
    var response by remember(session.userId, insights) { mutableStateOf(insights) }
    // This starts as true only when a remote load is wanted and nothing was passed in, so the
    // first frame already shows the loading message instead of an empty progress bar.
    var isLoading by remember(session.userId) { mutableStateOf(loadsRemote && insights == null) }
    var failed by remember(session.userId) { mutableStateOf(false) }

    // The effect restarts on a new user id or a change of loadsRemote, not on a new insights
    // argument; with loadsRemote false it does nothing and the passed insights are shown as they
    // are.
    LaunchedEffect(session.userId, loadsRemote) {
        if (!loadsRemote) return@LaunchedEffect
        // The loading state is raised only while nothing can be shown, so insights that already
        // exist stay visible during a refetch.
        isLoading = response == null
        // The call runs off the main thread; its Result either replaces the response or sets the
        // failure flag, and the old response is kept on failure.
        withContext(Dispatchers.IO) {
            fetchCurrentUserGameInsights(session.token)
        }
            .onSuccess { fetched ->
                response = fetched
            }
            .onFailure { failed = true }
        // Loading is cleared after either outcome, so the empty-state text can move on to the
        // failure or status checks.
        isLoading = false
    }

    VelviLinCard(modifier = Modifier.testTag("profile_game_insights")) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Игровой разбор", style = MaterialTheme.typography.titleMedium)
                Text(
                    if (response?.scope == "lab_preview") "Примеры из лаборатории Oracle" else "Закономерности из сохранённых игр",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                text = "БЕТА",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        val items = response?.items.orEmpty()
        if (items.isNotEmpty()) {
            items.forEachIndexed { index, insight ->
                if (index > 0) HorizontalDivider()
                AndroidGameInsightRow(insight = insight)
            }
        } else {
            Text(
                text = gameInsightsEmptyText(response, isLoading, failed),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The defaults of 0 completed and 3 required match gameInsightsEmptyText, so the bar
            // and the message agree when there is no response.
            val completed = response?.completedGames ?: 0
            val required = response?.minimumGames ?: 3
            // For example, 1 of 3 games gives about 0.33; a required count of 0 is treated as 1 to
            // avoid dividing by zero, and 5 of 3 is clamped to 1.
            val progress = remember(completed, required) {
                { (completed.toFloat() / required.coerceAtLeast(1)).coerceIn(0f, 1f) }
            }
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun AndroidGameInsightRow(insight: AndroidGameInsight) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(AndroidUiTags.profileGameInsight(insight.id)),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                if (insight.kind == "relationship_map") "Связи за столом" else "Стиль игры",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            // Any confidence value other than high or medium, including an unknown one, shows the
            // preliminary label.
            Text(
                when (insight.confidence) {
                    "high" -> "УСТОЙЧИВО"
                    "medium" -> "ЕСТЬ СИГНАЛ"
                    else -> "ПРЕДВАРИТЕЛЬНО"
                },
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(insight.title, style = MaterialTheme.typography.titleSmall)
        Text(
            insight.summary,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The sample size and the caution line are drawn only when the insight carries them.
        insight.sampleSize?.let { sampleSize ->
            Text(
                "Опорная выборка: $sampleSize",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        insight.caution?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

private fun gameInsightsEmptyText(
    response: AndroidGameInsights?,
    isLoading: Boolean,
    failed: Boolean,
): String {
    // The checks run in priority order: loading, failure, missing player profile, too few games,
    // and finally the case of enough games but no items yet.
    if (isLoading) return "Собираем твои игровые закономерности…"
    if (failed) return "Разбор временно не загрузился. Попробуем снова при следующем входе."
    if (response?.status == "player_profile_required") {
        return "Привяжи игровой профиль, чтобы разбор относился именно к твоим партиям."
    }
    val completed = response?.completedGames ?: 0
    val required = response?.minimumGames ?: 3
    // For example, 2 completed games against a minimum of 3 gives "Нужно минимум 3 сохранённые
    // игры. Сейчас: 2."
    if (completed < required) {
        return "Нужно минимум $required сохранённые игры. Сейчас: $completed."
    }
    return "Oracle собирает первый персональный вывод — он появится здесь автоматически."
}
