/*
 * Drives Home, statistics and player-profile flows end to end under Robolectric, each test
 * launching the app against the stub backend that StubHostRule holds. Tests change records in that
 * backend's store and then refresh, retry or tap through the UI, so every assertion checks what
 * the app fetched rather than what it had cached. Store edits run inside synchronized(store)
 * because the same store also answers the app's requests. The first class chains a sign-in between
 * the host and the compose rule; the signed-out class leaves that step out, so its tests start at
 * onboarding.
 */
package app.velvilin.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import app.velvilin.stubs.StubHostRule
import app.velvilin.stubs.backend.Game
import app.velvilin.stubs.backend.newId
import app.velvilin.stubs.backend.uid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Ids of seeded records, built with uid from the same paths the tests pass elsewhere to look
 * records up in the store.
 */
private val anna = uid("player/anna")
private val boris = uid("player/boris")
private val mikhail = uid("player/mikhail")
private val borisTable = uid("table/boris-friday")

/** Jobs B1 and E1-E4 signed in as Анна, each from the app's start against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class HomeAndPlayerJobsTest {
    private val host = StubHostRule()
    private val compose = createEmptyComposeRule()

    // Order matters: the host starts the stub backend first, the sign-in then runs against it, and
    // the compose rule wraps only the test body.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(SignedInRule("anna@club.example", "mafia-2024")).around(compose)

    // A getter, so each use reads the store of the backend that the host rule started for the
    // running test.
    private val store get() = host.backend.store

    @Test
    fun b1HomeShowsMyEveningAndClubAndPullToRefreshReloads() {
        launch()
        compose.awaitText("Турнирная тренировка")
        // The seeded event is renamed on the server only; the new title can appear only if the
        // pull-to-refresh below fetches it again.
        synchronized(store) { store.events.getValue(uid("event/v-later")).title = "Турнир выходного дня" }
        compose.onNodeWithTag("home_refresh").performTouchInput { swipeDown() }
        compose.awaitText("Турнир выходного дня")
        compose.reveal(hasTestTag("home_club_card"))
        // The signed-in account holds no judge role, so Home must not offer the judge-mode entry.
        compose.onNodeWithTag("home_open_judge").assertDoesNotExist()
    }

    @Test
    fun e1ProgressCardKeepsSavedResultsWhenARefreshFailsAndRetries() {
        launch()
        compose.awaitText("Итоги вечера")
        // The server loses the player for a moment: the progress request fails.
        val player = synchronized(store) { store.players.remove(anna)!! }
        compose.onNodeWithTag("home_refresh").performTouchInput { swipeDown() }
        compose.awaitText("Показаны сохранённые результаты")
        compose.onNodeWithText("Итоги вечера").assertExists()
        synchronized(store) { store.players[anna] = player }
        compose.tap("home.progress.retry")
        // The notice's absence shows that the retry succeeded; substring matching also catches the
        // notice inside longer text.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Показаны сохранённые результаты", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun e2FullStatisticsSwitchesSectionsAndLoadsMoreGames() {
        // 55 more games of Анна's first evening give a second page of protocols.
        synchronized(store) {
            val first = store.games.getValue(uid("game/g1"))
            // Each copy reuses the first game's owner, snapshot, club and event, so all 55 count
            // toward the same evening; newId keeps their keys distinct from the seeded games.
            repeat(55) { val id = newId(); store.games[id] = Game(id, first.ownerUserId, first.snapshot).apply { clubId = first.clubId; eventId = first.eventId } }
        }
        launch()
        compose.tap("home.details")
        compose.reveal(hasTestTag("screen_personal_statistics"))
        compose.tap("statistics.section.games")
        val oldest = "statistics_game_${uid("game/g7")}"
        // Before "more" is tapped, the oldest seeded game must sit beyond the first page, which
        // the 55 extra games guarantee.
        compose.onNodeWithTag(oldest).assertDoesNotExist()
        compose.tap("statistics.more")
        compose.reveal(hasTestTag(oldest))
        // The row's texts come as label, score, role, result, date: the role line stands below the
        // label, not over it.
        val (label, _, role) = compose.onAllNodes(hasAnyAncestor(hasTestTag(oldest)) and hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        // The label's bottom edge must not pass the role's top edge: a label at y 100 with height
        // 20 needs the role at y 120 or lower.
        assertTrue(label.positionInRoot.y + label.size.height <= role.positionInRoot.y)
        compose.tap("statistics.section.tournaments")
        compose.awaitText("Кубок Бархата 2024")
    }

    @Test
    fun e3RosterMemberOpensThePublicCardAndItsFullStatistics() {
        launch()
        compose.tap("open_games")
        compose.tap("games_details_roster_player_$boris")
        compose.reveal(hasText("Борис") and hasAnyAncestor(hasTestTag("public_player_card_identity")))
        compose.reveal(hasTestTag("public_player_card_metrics"))
        compose.tap("public_player_card_full_statistics")
        compose.awaitText("Статистика игрока")
    }

    @Test
    fun e4PlayerLinkFollowsWithInterestsAndFollowerAlertsAreTurnedOff() {
        // The deep link opens that player's page directly instead of going through Home.
        launch("velvilin://players/$mikhail")
        compose.tap("player_actions.follow_$mikhail")
        compose.tap("player_actions.follow_save")
        compose.awaitText("Вы следите")
        val account = store.accounts.getValue(uid("account/anna"))
        // The follow is stored on the server account as a pair keyed by the followed player, and
        // the saved pair must equal true to false.
        assertEquals(true to false, account.follows[mikhail])
        compose.tap("player_actions.follow_settings")
        compose.reveal(hasTestTag("player_follows.row_$mikhail"))
        compose.tap("player_follows.privacy.switch")
        // The same account object read above is polled until its flag clears, so the wait ends
        // only once the switch reaches the server.
        compose.waitUntil(30_000) { !account.allowFollowerNotifications }
    }
}

/** Jobs B2 and E5 signed out, each from the app's start against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class HomeAndPlayerSignedOutJobsTest {
    private val host = StubHostRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun b2GuestHomeListsClubsAndItsSearchPanePicksThePlayerWhoseProgressItShows() {
        launch()
        // Skipping onboarding leaves the app signed out, as a guest.
        compose.tap("onboarding_skip")
        compose.awaitText("Северный клуб")
        compose.tap("home.find-profile")
        // A partial query is enough here; the result row is then picked by its tag, which carries
        // the player's id.
        compose.onNodeWithTag("onboarding_query").performTextInput("Бор")
        compose.tap("onboarding_player_$boris")
        compose.reveal(hasTestTag("home.guest.notice"))
        compose.awaitText("Борис")
    }

    @Test
    fun e5ClosedTableLinkAsksToSignInThenOpensTheInvitationWhichIsAnswered() {
        // The closed-table link is opened while signed out, so the app must first ask for a
        // sign-in.
        launch("velvilin://closed-tables/$borisTable")
        compose.awaitText("Перейти ко входу")
        compose.onNodeWithText("Перейти ко входу").performSemanticsAction(SemanticsActions.OnClick)
        compose.tap("profile_auth_open")
        compose.onNodeWithTag("email_field").performTextInput("anna@club.example")
        compose.onNodeWithTag("password_field").performTextInput("mafia-2024")
        compose.tap("sign_in")
        compose.reveal(hasTestTag("personal_tables.table_$borisTable"))
        compose.tap("personal_tables.going")
        compose.awaitText("Ответ отправлен: вы идёте")
        // The answer is checked on the server record: this player's entry among the table's
        // participants must have the status "going".
        assertEquals("going", host.backend.store.closedTables.getValue(borisTable).participants.first { it.playerId == anna }.status)
    }
}
