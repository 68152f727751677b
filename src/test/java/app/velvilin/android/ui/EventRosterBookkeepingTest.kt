/*
 * Tests the staged roster changes of AndroidEventRosterController. The repository records each add
 * as nickname or nickname#playerId, throws a mapped error for chosen entries and counts refreshes.
 * The first test stages guests and a player and submits them. Sending stops at the first failure
 * other than an already-present nickname, keeping that entry and every later one staged, and the
 * resubmission then succeeds. The second test shows that a failed removal keeps its target for a
 * retry, and that prepare takes management away for a non-judge role or a cancelled evening.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidEventRosterRepository
import app.velvilin.android.network.AndroidJudgePlayerSuggestion
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.VelviLinHttpError
import app.velvilin.android.session.AndroidClubRole
import app.velvilin.android.session.AndroidSession
import app.velvilin.client.events.RegistrationMember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** AndroidEventRosterController's bookkeeping of staged additions and removals (job C10). */
class EventRosterBookkeepingTest {
    private val evening = AndroidUpcomingEvent("e1", "Вечер игр", "Velvet Mafia", "Москва", "2030-01-01T16:00:00Z", true, 0, clubId = "club-1")
    /**
     * The role's club id is upper case while the evening's is lower case, yet canManage is still
     * true below.
     */
    private val manager = AndroidSession("t", "u1", "Михаил", listOf(AndroidClubRole("CLUB-1", "Velvet Mafia", "judge", "active")))
    private val annId = "0f0e0d0c-0000-4000-8000-00000000000a"

    /** Answers each add (nickname#playerId) with a thrown error or a new registration. */
    private class Repository(var failures: Map<String, Exception>) : AndroidEventRosterRepository {
        val sent = mutableListOf<String>()
        val removed = mutableListOf<String>()
        var refreshes = 0
        var removeFails = false
        /**
         * The refreshed registration count equals the number of adds sent so far, failed ones
         * included.
         */
        override suspend fun refresh(eventId: String) = AndroidUpcomingEvent(eventId, "Вечер игр", "Velvet Mafia", "Москва", "", true, sent.size, clubId = "club-1").also { refreshes++ }
        override suspend fun add(eventId: String, clubId: String, nickname: String, playerId: String?): RegistrationMember {
            sent += listOfNotNull(nickname, playerId).joinToString("#")
            // Errors are keyed by the exact sent string, so the player add Анна#id is unaffected
            // by the failure for guest Анна.
            failures[sent.last()]?.let { throw it }
            return RegistrationMember("r-$nickname", null, nickname)
        }
        override suspend fun remove(eventId: String, clubId: String, registrationId: String) {
            if (removeFails) throw VelviLinHttpError(500, null)
            removed += registrationId
        }
    }

    /**
     * prepare binds the evening and the session before each test's calls.
     */
    private fun controller(repository: Repository) =
        AndroidEventRosterController(repository, CoroutineScope(Dispatchers.Unconfined)).apply { prepare(evening, manager) }

    /**
     * Types a nickname and then stages it as a guest.
     */
    private fun AndroidEventRosterController.guest(name: String) { updateNickname(name); queueGuest() }

    @Test
    fun stagedAdditionsAreKeyedAndSentInOrderKeepingEverythingFromTheFirstFailure() {
        val repository = Repository(mapOf(
            "Анна" to VelviLinHttpError(409, "nickname_already_in_roster"),
            "Лев" to VelviLinHttpError(500, "internal"),
        ))
        val roster = controller(repository)
        assertTrue(roster.canManage)
        roster.beginAdd()
        roster.guest(" Анна ")
        // Guest keys are trimmed and lower-cased, so this repeats the first guest and is refused.
        roster.guest("анна")
        assertEquals("Этот гость уже выбран для добавления.", roster.error)
        // A player is keyed by id, so one with the guest's name is staged too; a second tap unstages it.
        val ann = AndroidJudgePlayerSuggestion(annId, "Анна", "Velvet Mafia")
        roster.selectPlayer(ann)
        // An id that differs only in case matches the staged player and unstages it; the third
        // selection stages the player again.
        roster.selectPlayer(ann.copy(id = annId.uppercase()))
        roster.selectPlayer(ann)
        roster.guest("Лев")
        roster.guest("Кира")
        // Keys keep staging order, with the player after the first guest.
        assertEquals(listOf("guest:анна", "player:$annId", "guest:лев", "guest:кира"), roster.pendingAdditions.map { it.key })

        roster.submitPending()
        // The 409 for Анна counts as already in the roster and sending continues; the 500 for Лев
        // stops it, so Кира is never sent.
        assertEquals(listOf("Анна", "Анна#$annId", "Лев"), repository.sent)
        // Лев and everything staged after it stay queued, and the dialog stays open.
        assertEquals(listOf("Лев", "Кира"), roster.pendingAdditions.map { it.nickname })
        assertTrue(roster.addDialogOpen)
        assertEquals(
            "Добавлено 1. Уже в составе: 1. Не удалось добавить участника. Проверьте состав и повторите попытку. " +
                "Неотправленные участники сохранены для повтора.",
            roster.error,
        )
        // The roster is refreshed once after the partial submit.
        assertEquals(1, repository.refreshes)

        repository.failures = emptyMap()
        roster.submitPending()
        // The retry sends only the two kept entries, in order.
        assertEquals(listOf("Лев", "Кира"), repository.sent.drop(3))
        assertFalse(roster.addDialogOpen)
        assertNull(roster.error)
        // Five adds were sent in all, and the refreshed count includes each of them.
        assertEquals(5, roster.event?.registrationCount)
    }

    @Test
    fun aFailedRemovalKeepsTheConfirmationAndOnlyManagersMayRemove() {
        val repository = Repository(emptyMap()).apply { removeFails = true }
        val roster = controller(repository)
        val member = RegistrationMember("r-1", null, "Борис")
        // requestRemove sets the target that removeConfirmed acts on.
        roster.requestRemove(member)
        roster.removeConfirmed()
        // The failed removal keeps the target, so the same confirmation can be retried.
        assertEquals(member, roster.removeTarget)
        assertEquals("Не удалось удалить участника. Состав не изменён; проверьте его и повторите попытку.", roster.error)
        repository.removeFails = false
        roster.removeConfirmed()
        assertEquals(listOf("r-1"), repository.removed)
        // A successful removal clears the target.
        assertNull(roster.removeTarget)

        // A role without judge mode in the club, or a cancelled evening, gets no roster tools.
        roster.prepare(evening, manager.copy(clubRoles = listOf(AndroidClubRole("club-1", "Velvet Mafia", "organizer", "active"))))
        assertFalse(roster.canManage)
        roster.prepare(evening.copy(status = "cancelled"), manager)
        assertFalse(roster.canManage)
    }
}
