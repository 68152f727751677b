/*
 * Checks projectAndroidPublicPlayerCard, which builds the public card from a progress snapshot, a
 * fallback nickname and the player's tournaments. The shared snapshot has five recent games, a
 * "velvilin" scope with a club name, and a period whose end carries a time part. Each case copies
 * it with one field changed to show how the nickname, source label, period text, metrics, review
 * notice and podiums are chosen.
 */
package app.velvilin.android.ui

import app.velvilin.client.playerProgress.PlayerProgressGame
import app.velvilin.client.playerProgress.PlayerProgressMetrics
import app.velvilin.client.playerProgress.PlayerProgressSnapshot
import app.velvilin.client.playerProgress.PlayerStatisticsTournament
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** The public player card projection (ui/AndroidPublicPlayerCardProjection*.kt). */
class PublicPlayerCardProjectionTest {
    /**
     * The games fall on 1 to 5 May, and even-numbered ones are wins; only the first three reach
     * the card.
     */
    private val snapshot = PlayerProgressSnapshot(
        playerId = "p1", status = "ready", metrics = PlayerProgressMetrics(6, 3, 7.5, 50.0), scopeLabel = "Рейтинг VelviLin",
        provisional = false, qualificationGames = 3, gamesUntilQualified = 0,
        recentGames = (1..5).map { PlayerProgressGame("g$it", "Игра $it", "2025-05-0${it}T16:00:00Z", it % 2 == 0) },
        asOf = "2025-05-06T00:00:00Z", nickname = "Борис", scopeSource = "velvilin", scopeClubName = "Velvet Mafia",
        scopeStartsOn = "2025-01-15", scopeEndsOn = "2025-06-30T12:00:00",
    )

    /**
     * Rank 1 also sets the boolean argument; everything else is fixed, so only id and rank vary.
     */
    private fun tournament(id: String, rank: Int) = PlayerStatisticsTournament(id, "Кубок $id", "Velvet Mafia", null, rank, 10, rank == 1, emptyList(), "c", id)

    @Test
    fun identityScopeAndPeriod() {
        // The snapshot's own nickname "Борис" wins over the trimmed caller name.
        val card = projectAndroidPublicPlayerCard(snapshot, " Боря ", emptyList())
        assertEquals("Борис", card.nickname)
        assertEquals("VelviLin", card.sourceLabel)
        assertEquals("Velvet Mafia", card.clubName)
        // Both ends print as dd.MM.yyyy, and the "T12:00:00" of the end date is dropped.
        assertEquals("15.01.2025 — 30.06.2025", card.periodLabel)
        assertEquals(listOf("g1", "g2", "g3"), card.recentGames.map { it.id })
        assertNotNull(card.metrics)
        // A blank or literal "null" snapshot name falls back to the caller's.
        assertEquals("Боря", projectAndroidPublicPlayerCard(snapshot.copy(nickname = "null"), " Боря ", emptyList()).nickname)
        // An empty fallback gives an empty nickname, not the literal "null".
        assertEquals("", projectAndroidPublicPlayerCard(snapshot.copy(nickname = "null"), "", emptyList()).nickname)
        // An unparsable end "later" leaves an open "с" period, and a blank club name becomes null.
        val season = projectAndroidPublicPlayerCard(snapshot.copy(scopeSource = "club-season", scopeEndsOn = "later", scopeClubName = " "), "Б", emptyList())
        assertEquals("Сезон клуба", season.sourceLabel)
        assertEquals("с 15.01.2025", season.periodLabel)
        assertNull(season.clubName)
        // The unrecognised source "gomafia" gets no label, and a missing start gives a "до"
        // period.
        val open = projectAndroidPublicPlayerCard(snapshot.copy(scopeSource = "gomafia", scopeStartsOn = null), "Б", emptyList())
        assertNull(open.sourceLabel)
        assertEquals("до 30.06.2025", open.periodLabel)
        assertNull(projectAndroidPublicPlayerCard(snapshot.copy(scopeStartsOn = null, scopeEndsOn = null), "Б", emptyList()).periodLabel)
    }

    @Test
    fun metricsHideForReviewOrNoGamesAndPodiumsKeepTheTopThreePlaces() {
        val review = projectAndroidPublicPlayerCard(snapshot.copy(warnings = listOf("season_source_requires_review")), "Б", emptyList())
        assertNull(review.metrics)
        assertNotNull(review.reviewNotice)
        // Another warning neither hides the metrics nor shows the notice.
        val other = projectAndroidPublicPlayerCard(snapshot.copy(warnings = listOf("late_protocol")), "Б", emptyList())
        assertNotNull(other.metrics)
        assertNull(other.reviewNotice)
        // Zero games played also hides the metrics.
        assertNull(projectAndroidPublicPlayerCard(snapshot.copy(metrics = PlayerProgressMetrics(0, 0, 0.0, 0.0)), "Б", emptyList()).metrics)
        // With ranks 4, 1, 0, 3, 2, 1 only ranks 1 to 3 qualify (b, d, e, f); they keep input
        // order, not rank order, and the list stops at three, so f is dropped.
        val tournaments = listOf(tournament("a", 4), tournament("b", 1), tournament("c", 0), tournament("d", 3), tournament("e", 2), tournament("f", 1))
        assertEquals(listOf("b", "d", "e"), projectAndroidPublicPlayerCard(snapshot, "Б", tournaments).podiums.map { it.id })
    }
}
