/*
 * Drives the club manager's jobs end to end through MainActivity under Robolectric, with the stub
 * backend's in-memory store both seeding each scenario and showing what each action changed. The
 * rule chain brings the stub host up first, then signs the owner in and saves the session, and
 * only then creates the activity, so the app opens already signed in. Each test moves through
 * screens by test tag with the shared tap and await helpers, then polls the store until the
 * expected change lands. Outside activities such as the photo picker and the browser are caught
 * through Robolectric shadows rather than launched.
 */
package app.velvilin.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.velvilin.stubs.StubHostRule
import app.velvilin.stubs.backend.Series
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The club manager's jobs (C10-C14), run from MainActivity as owner@club.example, owner of Velvet Mafia. */
@RunWith(RobolectricTestRunner::class)
class ClubManagerJobsTest {
    /**
     * This must be the outermost rule, because SignedInRule signs in over the network in its
     * before() and needs the backend already running.
     */
    private val host = StubHostRule()
    /**
     * This rule launches MainActivity itself, so it goes innermost, after the session and the
     * onboarding flag are saved.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(SignedInRule("owner@club.example", "judge-2024")).around(compose)

    /**
     * This is a getter, not a field, because host.backend can only be read once the host rule has
     * run, which is after this object is built.
     */
    private val store get() = host.backend.store
    /**
     * The club is looked up by key on each access. first throws NoSuchElementException if the seed
     * holds no such club.
     */
    private val velvet get() = store.clubs.values.first { it.key == "velvet" }
    /**
     * Only scheduled evenings match, so a cancelled evening with the same title is skipped. If
     * several match, the first in the map's order wins.
     */
    private fun velvetEvening(title: String) =
        store.events.values.first { it.clubId == velvet.id && it.title == title && it.status == "scheduled" }

    /**
     * The evening is opened through the games tab rather than by a link, so each test starts from
     * the list a manager would see.
     */
    private fun openEvening(id: String) {
        compose.tap("tab_games")
        compose.tap("games_event_$id")
        compose.waitForTag("games_event_details")
    }

    /**
     * Each check reads the store under its monitor, the same lock this test takes when it edits
     * the store, and polls for up to 30 seconds.
     */
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(30_000) { synchronized(store) { check() } }

    private fun editAnnouncementTitle(eveningId: String, title: String) {
        openEvening(eveningId)
        compose.tap("games.event.announcement.edit")
        // The title field is found by its set-text action plus its label, not by a tag.
        val titleField = hasSetTextAction() and hasText("Название")
        // The editor opens asynchronously, so this waits until the field exists before replacing
        // its text.
        compose.waitUntil(30_000) { compose.onAllNodes(titleField).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(titleField).performTextReplacement(title)
    }

    /** Picks [bytes] in the device's photo picker, which the app opened with GET_CONTENT. */
    private fun pickPhoto(bytes: ByteArray) {
        val activity = compose.activity
        // nextStartedActivityForResult takes the request off the shadow's queue, so a second pick
        // needs the app to start a new request.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The URI only varies with the byte count; for example, three bytes give a path ending in
        // 3.jpg.
        val picked = Uri.parse("content://media/picked/${bytes.size}.jpg")
        // The stream is registered before the result is delivered, so the app can read these bytes
        // when it opens the returned URI.
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(bytes))
        // This answers the same intent with RESULT_OK, as a picker would, and the app's result
        // callback then receives the picked URI.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
    }

    // A text field in a dialog never gets idle under Robolectric on screens wider than 320dp
    // (robolectric/robolectric#8460), so this one runs on a narrow phone.
    @Test
    @Config(qualifiers = "w320dp-h891dp")
    fun managerAddsAPlayerToTheRosterAndRemovesARegistration() {
        val evening = velvetEvening("Вечер игр")
        val zoya = store.players.values.first { it.nickname == "Зоя" }
        val guest = evening.registrations.first { it.nickname == "Гость Тимур" }
        openEvening(evening.id)
        compose.tap("games.details.roster.manage")
        compose.tap("event_roster_add")
        compose.onNodeWithTag("event_roster_nickname").performTextInput("Зоя")
        compose.tap("event_roster_suggestion_${zoya.id}")
        compose.tap("event_roster_submit")
        // This waits for the backend to record the addition, because the new registration's id
        // only exists after that.
        waitUntil { evening.registrations.any { it.playerId == zoya.id } }
        compose.awaitTag("event_roster_remove_${evening.registrations.first { it.playerId == zoya.id }.id}") // the reloaded roster
        // The guest's registration was taken from the seed before any change, so its id is still
        // valid here.
        compose.tap("event_roster_remove_${guest.id}")
        compose.tap("event_roster_confirm_remove")
        waitUntil { evening.registrations.none { it.id == guest.id } }
        compose.waitForText("Зоя")
    }

    @Test
    fun managerCancelsAnEveningAndSeesItsPostsCleanedUp() {
        val evening = velvetEvening("Турнирная тренировка")
        openEvening(evening.id)
        compose.tap("games.event.cancel")
        compose.tap("games.event.cancel.confirm")
        // The cleanup tag carries the evening's id, which ties the receipt to this evening.
        compose.waitForTag("games.event.cleanup.${evening.id}")
        compose.waitForText("Публикации удалены")
        // The store is read without its lock here, because the waits above have already seen the
        // UI result of the cancel.
        assertEquals("cancelled", evening.status)
        // assertDoesNotExist checks the tree as it stands now, with no waiting.
        compose.onNodeWithTag("games_event_${evening.id}").assertDoesNotExist()
    }

    @Test
    fun managerEditsTheAnnouncementAndReplacesThePoster() {
        val evening = velvetEvening("Вечер игр")
        editAnnouncementTitle(evening.id, "Вечер игр с разбором")
        compose.tap("games.event.announcement.poster")
        // pickPhoto first asserts that the poster button opened GET_CONTENT, then answers it.
        pickPhoto(byteArrayOf(1, 2, 3))
        compose.waitForText("Выбрана новая афиша")
        compose.tap("games.event.announcement.save")
        waitUntil { evening.title == "Вечер игр с разбором" }
        // The poster URL also serves as the assertion message, so a failure shows which key was
        // looked up. Each entry in assets is a pair whose second part holds the uploaded bytes.
        val poster = evening.posterUrl.orEmpty()
        assertTrue(poster, store.assets[poster]?.second?.contentEquals(byteArrayOf(1, 2, 3)) == true)
    }

    @Test
    fun managerCreatesAWeeklySeriesWithPublicationFromProfile() {
        compose.tap("tab_profile")
        compose.tap("club.event.create.${velvet.id}")
        compose.waitForText("Создать и опубликовать")
        // Turning repeat on makes the form create a weekly series instead of a single evening.
        compose.tap("club.event.repeat")
        compose.tap("club.event.submit")
        compose.waitForTag("club.event.receipt")
        compose.waitForText("Серия создана")
        // single fails if the club has no series or more than one, so the seed must hold none for
        // this club.
        val series = store.series.values.single { it.clubId == velvet.id }
        val evenings = store.events.values.filter { it.seriesId == series.id }
        // Only a lower bound of four evenings is checked, so the exact number the series creates
        // may vary.
        assertTrue(evenings.size >= 4)
        // The channels are compared as sets, so their order and any duplicates don't matter.
        assertTrue(evenings.all { e -> e.publications.map { it.first }.toSet() == setOf("telegram", "vk") })
    }

    @Test
    fun clubGamesButtonOpensTheClubWorkspaceInTheBrowser() {
        compose.tap("tab_profile")
        compose.tap("club_os_${velvet.id}")
        // The wait uses peek, which leaves the intent queued for the nextStartedActivity read
        // below.
        compose.waitUntil(30_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Only the host is checked, so the path and query are free to change.
        assertEquals("gameclub.example", opened.data?.host)
    }

    /** C12: a save against an evening changed since the editor opened is refused and blocks further edits. */
    @Test
    fun anAnnouncementChangedElsewhereBlocksTheSave() {
        val evening = velvetEvening("Вечер игр")
        editAnnouncementTitle(evening.id, "Вечер игр с разбором")
        // Moving updatedAt forward under the store's lock makes the evening look edited elsewhere
        // after the editor loaded it.
        synchronized(store) { evening.updatedAt = evening.updatedAt.plusSeconds(60) }
        compose.tap("games.event.announcement.save")
        compose.waitForText("Вечер уже изменён")
        compose.onNodeWithTag("games.event.announcement.save").assertIsNotEnabled()
        compose.onNodeWithTag("games.event.announcement.poster").assertIsNotEnabled()
        // The title is unchanged, so the refused save wrote nothing to the store.
        assertEquals("Вечер игр", evening.title)
    }

    /** C13: the club's active series are listed in the composer; a new poster goes through the photo picker. */
    @Test
    fun managerChangesASeriesPosterAndStopsTheSeries() {
        // A fixed id makes the seriesPoster tag predictable. listOf(5) and "19:00" are passed to
        // the Series constructor as they stand.
        val velvetSeries = Series("0a0b0c0d-0000-4000-8000-000000000001", velvet.id, "Пятничные игры", listOf(5), "19:00")
        // The series is inserted before the profile tab opens, so the composer loads it along with
        // the club's other series.
        synchronized(store) { store.series[velvetSeries.id] = velvetSeries }
        compose.tap("tab_profile")
        compose.tap("club.event.create.${velvet.id}")
        compose.waitForText("Пятничные игры")
        compose.tap("club.event.seriesPoster.${velvetSeries.id}")
        // The picker is opened from the series poster dialog by its button text.
        compose.onNodeWithText("Выбрать картинку").performClick()
        pickPhoto(byteArrayOf(4, 5, 6))
        compose.waitForText("Афиша следующих вечеров обновлена")
        assertTrue(store.assets[velvetSeries.posterUrl.orEmpty()]?.second?.contentEquals(byteArrayOf(4, 5, 6)) == true)
        // This is two separate taps: first the first node with this label, after scrolling it into
        // view, then the last node with the label once the first tap has shown another.
        compose.onAllNodesWithText("Остановить").onFirst().performScrollTo().performClick()
        compose.onAllNodesWithText("Остановить").onLast().performClick()
        waitUntil { velvetSeries.status == "stopped" }
        // A stopped series drops out of the composer's list of active series.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Пятничные игры").fetchSemanticsNodes().isEmpty() }
    }
}
