/*
 * Shows a player's statistics screen with a section switcher, pull-to-refresh and paged game
 * history, backed by an AndroidPlayerStatisticsStore. On entry, and whenever playerId changes, the
 * screen asks the store to load that player. It then reads value, isLoading, isPaging and error
 * from the store on each recomposition. Until a snapshot for this player exists, a load card is
 * shown. After that, cached content stays visible, with an error banner above it when a refresh or
 * page load fails. Own-profile detection changes the title, the tab labels and whether
 * achievements are shown.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.session.AndroidPlayerStatisticsStore
import app.velvilin.client.playerProgress.PlayerAchievementSnapshot
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AndroidPlayerStatisticsScreen(
    playerId: String,
    owner: AndroidPlayerStatisticsStore,
    achievements: List<PlayerAchievementSnapshot>,
    isAuthenticated: Boolean = false,
    accountPlayerId: String? = null,
    section: AndroidStatisticsSection = AndroidStatisticsSection.All,
    cancelOwnerOnDispose: Boolean = true,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Both ids are trimmed and compared ignoring case, so " Ab1" matches "ab1". A null
    // accountPlayerId or a signed-out user always yields false.
    val isOwnProfile = isAuthenticated && accountPlayerId?.trim().equals(playerId.trim(), ignoreCase = true)
    // A stored snapshot for a different player is ignored, so the previous player's data is not
    // shown while the new load runs. This check ignores case but does not trim.
    val snapshot = owner.value?.takeIf { it.progress.playerId.equals(playerId, ignoreCase = true) }
    // The tab is saved by enum name and keyed on playerId and section, so a change to either
    // resets the tab to section.
    var selectedName by rememberSaveable(playerId, section.name) { mutableStateOf(section.name) }
    // A saved name that matches no entry falls back to section.
    val selectedSection = AndroidStatisticsSection.entries.firstOrNull { it.name == selectedName } ?: section
    val scrollState = rememberScrollState()
    LaunchedEffect(playerId) { owner.load(playerId) }
    if (cancelOwnerOnDispose) {
        // The load is cancelled when the screen leaves composition. Callers that keep using the
        // same store after this screen pass false.
        DisposableEffect(owner) { onDispose { owner.cancel() } }
    }
    // Switching tabs always scrolls back to the top.
    LaunchedEffect(selectedSection) { scrollState.scrollTo(0) }

    Column(Modifier.fillMaxSize().safeDrawingPadding().testTag("screen_personal_statistics"), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        VelviLinInlineNavigation(
            title = if (isOwnProfile) "Моя статистика" else "Статистика игрока",
            trailing = { VelviLinInlineAction("Назад", onBack, Modifier.testTag("statistics.back")) },
        )
        VelviLinReferenceSegmented(AndroidStatisticsSection.entries, selectedSection, { selectedName = it.name }, { section -> if (isOwnProfile) section.iosLabel else section.publicLabel }, { "statistics.section.${it.name.lowercase()}" }, Modifier.padding(horizontal = 16.dp, vertical = 8.dp).testTag("statistics.sections"))
        // The refresh spinner appears only when cached data exists. The first load is shown by
        // StatisticsLoadState instead.
        PullToRefreshBox(isRefreshing = owner.isLoading && snapshot != null, onRefresh = { scope.launch { owner.load(playerId) } }, modifier = Modifier.weight(1f).fillMaxWidth()) {
            Column(Modifier.fillMaxSize().verticalScroll(scrollState).padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp + androidTabBarClearance()).testTag("screen_personal_statistics.content"), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                if (snapshot == null) StatisticsLoadState(owner.isLoading, owner.error, if (isOwnProfile) "Мой прогресс" else "Прогресс игрока") { scope.launch { owner.load(playerId) } }
                else {
                    if (owner.error != null) {
                        // A failed page load retries paging; any other error reloads from the start.
                        val pageError = owner.error == "Не удалось загрузить следующие игры."
                        VelviLinCard(tone = VelviLinCardTone.Ios, padding = 16.dp) {
                            Text(if (pageError) "Не удалось загрузить следующие игры." else "Сохранённые данные. Не удалось обновить.", style = VelviLinReferenceType.subheadline)
                            VelviLinCompactSecondaryButton("Повторить", { scope.launch { if (pageError) owner.loadMore() else owner.load(playerId) } }, Modifier.fillMaxWidth().testTag("statistics.retry"))
                        }
                    }
                    when (selectedSection) {
                        AndroidStatisticsSection.All -> {
                            AndroidPlayerStatisticsOverview(snapshot.progress)
                            AndroidPlayerStatisticsRoles(snapshot.roles)
                            // The overview reuses the game list with paging off, no more-pages
                            // flag and a no-op load-more callback, and it is titled with its own
                            // heading.
                            if (snapshot.progress.recentGames.isNotEmpty()) AndroidPlayerStatisticsGameList(snapshot.progress.recentGames, snapshot.total, false, false, {}, "Последние игры")
                        }
                        // More games can be requested only while nextOffset is non-null. isPaging
                        // drives the list's loading state.
                        AndroidStatisticsSection.Games -> AndroidPlayerStatisticsGameList(snapshot.games, snapshot.total, owner.isPaging, snapshot.nextOffset != null, { scope.launch { owner.loadMore() } })
                        AndroidStatisticsSection.Tournaments -> AndroidPlayerStatisticsTournaments(snapshot.tournaments)
                        AndroidStatisticsSection.Achievements -> {
                            // The achievements list comes from the caller, not the store, and is
                            // shown only on the player's own profile.
                            if (isOwnProfile) AndroidPlayerStatisticsAchievements(achievements)
                            else VelviLinCard(tone = VelviLinCardTone.Ios, padding = 16.dp) {
                                Text("Игра ещё не проводилась. Как только станут доступны публичные результаты, прогресс появится здесь.", style = VelviLinReferenceType.subheadline)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun StatisticsLoadState(isLoading: Boolean, error: String?, title: String, retry: () -> Unit) {
    VelviLinCard(tone = VelviLinCardTone.Ios, padding = 16.dp, spacing = 8.dp) {
        Text(title, style = VelviLinReferenceType.headline)
        when { isLoading -> {
            Text("Загружаем результаты игрока…", style = VelviLinReferenceType.subheadline, color = MaterialTheme.colorScheme.onSurfaceVariant)
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        }
        error != null -> {
            Text("Не удалось загрузить прогресс.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = VelviLinReferenceType.subheadline)
            VelviLinCompactSecondaryButton("Повторить", retry, Modifier.testTag("statistics.retry"))
        }
        else -> Text("Пока нет подтверждённых результатов. Прогресс появится после сохранения игр в VelviLin или привязки истории клуба.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = VelviLinReferenceType.subheadline)
        } }
}

/**
 * Tab labels used on the player's own profile.
 */
private val AndroidStatisticsSection.iosLabel: String
    get() = when (this) {
        AndroidStatisticsSection.All -> "Обзор"
        AndroidStatisticsSection.Games -> "Игры"
        AndroidStatisticsSection.Tournaments -> "Турниры"
        AndroidStatisticsSection.Achievements -> "Достижения"
    }

/**
 * Tab labels used when viewing another player. The screen picks between the two sets with
 * isOwnProfile.
 */
private val AndroidStatisticsSection.publicLabel: String
    get() = when (this) {
        AndroidStatisticsSection.All -> "Обзор"
        AndroidStatisticsSection.Games -> "Игры"
        AndroidStatisticsSection.Tournaments -> "Турниры"
        AndroidStatisticsSection.Achievements -> "Достижения"
    }
