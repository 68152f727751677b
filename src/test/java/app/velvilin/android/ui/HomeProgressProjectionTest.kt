/*
 * Checks the home progress projection in two steps: projectAndroidHomeProgress turns a progress
 * state, the selected player id, a signed-in flag, the account id and achievements into a model
 * with a phase, a summary, recent games and a sync status, and
 * projectAndroidHomeProgressPresentation turns that model into the Russian texts shown on screen.
 * The builders below make one default snapshot for player "ABC", and most cases change a single
 * argument of it. Because the presentation reads the model, every text assertion also depends on
 * the phase chosen in the first step.
 */
package app.velvilin.android.ui

import app.velvilin.android.session.AndroidProgressState
import app.velvilin.client.playerProgress.PlayerAchievementSnapshot
import app.velvilin.client.playerProgress.PlayerHomePhase
import app.velvilin.client.playerProgress.PlayerHomeSyncStatus
import app.velvilin.client.playerProgress.PlayerProgressEvening
import app.velvilin.client.playerProgress.PlayerProgressGame
import app.velvilin.client.playerProgress.PlayerProgressHistory
import app.velvilin.client.playerProgress.PlayerProgressInsights
import app.velvilin.client.playerProgress.PlayerProgressMetrics
import app.velvilin.client.playerProgress.PlayerProgressSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The home progress projection (ui/AndroidHomeProgressProjection.kt over client PlayerHomeProjector). */
class HomeProgressProjectionTest {
    /**
     * A game counts as a win when its points are above zero unless stated otherwise, so the -1.0
     * game in the default snapshot is a loss.
     */
    private fun game(id: String, points: Double, role: String = "civilian", win: Boolean = points > 0) =
        PlayerProgressGame(id, "Игра $id", "2025-05-04T16:00:00Z", win, role, points)

    /**
     * By default 4 games are played, none remain until qualification out of 10 required, the
     * source is "velvilin", and the four recent games carry the roles "MAFIA", "shaman", blank and
     * the default "civilian"; only the played count of the metrics varies.
     */
    private fun snapshot(
        played: Int = 4,
        untilQualified: Int? = 0,
        games: List<PlayerProgressGame> = listOf(game("a", 2.0, "MAFIA"), game("b", -1.0, "shaman"), game("c", 1.0, ""), game("d", 1.0)),
        history: PlayerProgressHistory? = null,
        insights: PlayerProgressInsights? = null,
        source: String = "velvilin",
    ) = PlayerProgressSnapshot(
        playerId = "ABC", status = "ready", metrics = PlayerProgressMetrics(played, 2, 4.0, 50.0), scopeLabel = "Сезон",
        provisional = false, qualificationGames = 10, gamesUntilQualified = untilQualified, recentGames = games,
        asOf = "2025-05-04T18:00:00Z", history = history, scopeSource = source, scopeRatingSystem = "velvilin_points", insights = insights,
    )

    /**
     * The defaults describe a signed-in user whose account " abc " and selection "abc" both match
     * player "ABC" once spaces and case are ignored, so a bare call projects the user's own
     * progress.
     */
    private fun project(state: AndroidProgressState, selected: String? = "abc", signedIn: Boolean = true, account: String? = " abc ",
                        achievements: List<PlayerAchievementSnapshot> = emptyList()) =
        projectAndroidHomeProgress(state, selected, signedIn, account, achievements)

    @Test
    fun identityAndSnapshotOwnershipDecideThePhase() {
        // A blank account id gives COMPLETE_PROFILE even though the snapshot is loaded and owned,
        // so the account check comes before the snapshot decides the phase.
        assertEquals(PlayerHomePhase.COMPLETE_PROFILE, project(AndroidProgressState.Loaded(snapshot()), account = " ").phase)
        // With nothing selected, no sign-in and no account, the phase is SELECT_PLAYER.
        val select = project(AndroidProgressState.Unselected, selected = null, signedIn = false, account = null)
        assertEquals(PlayerHomePhase.SELECT_PLAYER, select.phase)
        assertEquals("Найди свою игровую историю", projectAndroidHomeProgressPresentation(select).phaseTitle)
        // A snapshot of another player is never shown: loaded -> unavailable with retry, loading -> loading.
        val other = project(AndroidProgressState.Loaded(snapshot()), selected = "xyz")
        assertEquals(PlayerHomePhase.UNAVAILABLE, other.phase)
        assertTrue(projectAndroidHomeProgressPresentation(other).showRetry)
        // The same foreign snapshot in a Loading state stays LOADING instead of turning
        // UNAVAILABLE as the Loaded case does.
        assertEquals(PlayerHomePhase.LOADING, project(AndroidProgressState.Loading(snapshot()), selected = "xyz").phase)
        // Ids match ignoring case and spaces; the explicit selection is used, not the account's.
        val own = project(AndroidProgressState.Loaded(snapshot()), selected = " Abc")
        assertEquals(PlayerHomePhase.READY, own.phase)
        assertFalse(own.isGuest)
    }

    @Test
    fun playedGamesQualificationAndHistoryChooseThePhase() {
        // gamesUntilQualified = 3 keeps FIRST_GAMES even though four games are played.
        assertEquals(PlayerHomePhase.FIRST_GAMES, project(AndroidProgressState.Loaded(snapshot(untilQualified = 3))).phase)
        // Without gamesUntilQualified, required minus played decides: 10 - 4 leaves 6.
        assertEquals(PlayerHomePhase.FIRST_GAMES, project(AndroidProgressState.Loaded(snapshot(untilQualified = null))).phase)
        val history = PlayerProgressHistory(2, 1, 2, listOf("Velvet Mafia"))
        // No played games but a history gives HISTORY_ONLY, with no summary and no recent games
        // built.
        val historyOnly = project(AndroidProgressState.Loaded(snapshot(played = 0, history = history)))
        assertEquals(PlayerHomePhase.HISTORY_ONLY, historyOnly.phase)
        assertNull(historyOnly.summary)
        assertTrue(historyOnly.recentGames.isEmpty())
        // No games and no history gives EMPTY.
        val empty = project(AndroidProgressState.Loaded(snapshot(played = 0)), signedIn = false)
        assertEquals(PlayerHomePhase.EMPTY, empty.phase)
        assertEquals("Результаты игрока появятся здесь", projectAndroidHomeProgressPresentation(empty).phaseTitle)
    }

    @Test
    fun summaryComesFromTheEveningOrTheLastThreeGames() {
        // Only the first three of the four default games reach the summary: 2.0 - 1.0 + 1.0 gives
        // the "+2" label. "MAFIA" is mapped to "Мафия", the unknown "shaman" passes through
        // unchanged, a blank role gets the placeholder text, and the start time
        // 2025-05-04T16:00:00Z prints as "4 мая 2025".
        val recent = projectAndroidHomeProgressPresentation(project(AndroidProgressState.Loaded(snapshot())))
        assertEquals("Последние результаты", recent.summaryTitle)
        assertEquals("3 игры с подтверждённым результатом", recent.summarySubtitle)
        assertEquals("VelviLin · всё время", recent.summaryScope)
        assertEquals("+2", recent.pointsLabel)
        assertEquals(listOf("Мафия", "shaman", "Роль не указана"), recent.recentGames.map { it.role })
        assertEquals(listOf("+2", "-1", "+1"), recent.recentGames.map { it.points })
        assertEquals("4 мая 2025", recent.recentGames.first().playedAt)

        // These insights use "velvilin_points", the snapshot's rating system, so their evening
        // replaces the three-game summary: the summary is marked complete, takes rank 3 from the
        // insights, and uses the evening title as its subtitle.
        val evening = PlayerProgressEvening("e1", "Вечер игр", "2025-05-04", listOf(game("x", 1.0)))
        val insight = PlayerProgressInsights("velvilin_points", emptyList(), evening, 3, 4, 10.0, 1.0, null)
        val eveningModel = project(AndroidProgressState.Loaded(snapshot(insights = insight)))
        assertTrue(eveningModel.summary!!.isCompleteEvening)
        assertEquals(3, eveningModel.summary!!.rank)
        assertEquals("Вечер игр", projectAndroidHomeProgressPresentation(eveningModel).summarySubtitle)
        // Insights for another rating system are ignored; a club season without them hides the games.
        val foreign = project(AndroidProgressState.Loaded(snapshot(insights = insight.copy(ratingSystem = "elo"), source = "club-season")))
        assertFalse(foreign.summary!!.isCompleteEvening)
        assertTrue(foreign.recentGames.isEmpty())
        val foreignText = projectAndroidHomeProgressPresentation(foreign)
        assertEquals("Твоя статистика", foreignText.summaryTitle)
        // The subtitle counts the 4 games played from the metrics, not the recent list, which is
        // empty here.
        assertEquals("4 игры в зачёте", foreignText.summarySubtitle)
        // Without the velvilin scope text the snapshot's own scopeLabel is shown.
        assertEquals("Сезон", foreignText.summaryScope)
    }

    @Test
    fun syncStatusFreshnessAndStaleMessage() {
        // A failed refresh that still holds a snapshot reports SAVED and marks the model stale.
        val failed = project(AndroidProgressState.Failed(snapshot()))
        assertEquals(PlayerHomeSyncStatus.SAVED, failed.syncStatus)
        assertTrue(failed.isStale)
        val saved = projectAndroidHomeProgressPresentation(failed, isFailed = true)
        // The saved date comes from the snapshot's asOf, 2025-05-04T18:00:00Z.
        assertEquals("Сохранено · 4 мая 2025", saved.freshnessLabel)
        assertEquals("Не удалось обновить данные. Показаны сохранённые результаты.", saved.staleMessage)
        // Passing OFFLINE as the status changes the wording of both the stale message and the
        // freshness label.
        val offline = projectAndroidHomeProgressPresentation(failed, PlayerHomeSyncStatus.OFFLINE, isFailed = true)
        assertEquals("Нет подключения. Показаны сохранённые результаты.", offline.staleMessage)
        assertEquals("Нет подключения · сохранено 4 мая 2025", offline.freshnessLabel)
        // Without saved results there is nothing to call stale.
        assertNull(projectAndroidHomeProgressPresentation(project(AndroidProgressState.Failed(null)), isFailed = true).staleMessage)
        // A Loading state that still has a snapshot says it is refreshing while showing the saved
        // data.
        val refreshing = projectAndroidHomeProgressPresentation(project(AndroidProgressState.Loading(snapshot())))
        assertEquals("Обновляем · показываем сохранённые данные", refreshing.freshnessLabel)
        // HIDDEN drops the freshness label.
        assertNull(projectAndroidHomeProgressPresentation(project(AndroidProgressState.Loaded(snapshot())), PlayerHomeSyncStatus.HIDDEN).freshnessLabel)
    }

    @Test
    fun achievementsAreShownOnlyForTheSignedInPlayersOwnProgress() {
        // Three unlocked achievements awarded at 1, 5 and 9, the last one hidden, and three locked
        // ones at 5/10, 3/4 and 0/1.
        val achievements = listOf(
            PlayerAchievementSnapshot("old", "Первая игра", isUnlocked = true, awardedAtEpochMillis = 1),
            PlayerAchievementSnapshot("new", "Шериф", isUnlocked = true, awardedAtEpochMillis = 5),
            PlayerAchievementSnapshot("secret", "Тайное", isUnlocked = true, isHidden = true, awardedAtEpochMillis = 9),
            PlayerAchievementSnapshot("half", "Десять игр", currentValue = 5, targetValue = 10),
            PlayerAchievementSnapshot("close", "Четыре победы", currentValue = 3, targetValue = 4),
            PlayerAchievementSnapshot("none", "Дон", currentValue = 0, targetValue = 1),
        )
        val own = project(AndroidProgressState.Loaded(snapshot()), achievements = achievements)
        // The newest unlocked achievement that is not hidden is shown: "secret" at 9 is hidden, so
        // "new" at 5 beats "old" at 1.
        assertEquals("new", own.achievement?.id)
        // The next goal is the locked achievement closest to completion: 3/4 = 0.75 beats 5/10 =
        // 0.5 and 0/1 = 0.
        assertEquals("close", own.nextAchievement?.id)
        // A guest gets no achievements.
        val guest = project(AndroidProgressState.Loaded(snapshot()), signedIn = false, account = null, achievements = achievements)
        assertNull(guest.achievement)
        // An account of "other" hides them even though the selection still matches "ABC", so it is
        // the account that must own the progress.
        assertNull(project(AndroidProgressState.Loaded(snapshot()), account = "other", achievements = achievements).nextAchievement)
    }
}
