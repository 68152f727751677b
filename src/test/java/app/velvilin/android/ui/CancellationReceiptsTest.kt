/*
 * Tests AndroidEventCancellationModel with an in-memory history and a scripted repository. Each
 * cancel runs prepare, confirm and cancelConfirmed in that order on an unconfined scope, so the
 * evening is hidden through the callback, cleanup is polled and the receipt is recorded before the
 * call returns. The first test follows receipts from visible to archived as cleanup settles and
 * they are dismissed. It then builds a second model over the same history and repository to show
 * that receipts come back for the same user with cleanup fetched again. The second test shows that
 * an unconfirmed status leaves only an error.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidEventCancellationRepository
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.CleanupChannel
import app.velvilin.android.network.CleanupObject
import app.velvilin.android.network.EventCancellationOutcome
import app.velvilin.android.network.ManagedClubEvent
import app.velvilin.android.network.PublicationCleanup
import app.velvilin.android.session.AndroidClubRole
import app.velvilin.android.session.AndroidEventCancellationHistory
import app.velvilin.android.session.AndroidSession
import app.velvilin.android.session.CancelledEveningHistoryEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** AndroidEventCancellationModel: cancelling, cleanup polling, receipt grouping and the per-user history (job C11). */
class CancellationReceiptsTest {
    /**
     * The manager's single active owner role is in club-1, the club of every evening built below.
     */
    private val manager = AndroidSession("t", "u1", "Михаил", listOf(AndroidClubRole("club-1", "Velvet Mafia", "owner", "active")))
    private fun evening(id: String) = AndroidUpcomingEvent(id, "Вечер $id", "Velvet Mafia", "Москва", "2030-01-01T16:00:00Z", true, 0, clubId = "club-1")

    /**
     * The single channel is complete only when state is deleted; objectState and owned set the
     * fields of the single published object.
     */
    private fun cleanup(state: String, objectState: String = "deleted", owned: Boolean = true) = PublicationCleanup(
        state,
        listOf(CleanupChannel("vk", complete = state == "deleted", warning = "")),
        listOf(CleanupObject("vk", objectState, owned, "", "https://vk.com/wall-1_2")),
    )

    /**
     * The newest entry goes first and replaces any earlier entry with the same id, so recording an
     * evening again does not duplicate it.
     */
    private class History : AndroidEventCancellationHistory {
        val entries = mutableMapOf<String, List<CancelledEveningHistoryEntry>>()
        override fun load(userId: String) = entries[userId].orEmpty()
        override suspend fun record(userId: String, entry: CancelledEveningHistoryEntry) {
            entries[userId] = listOf(entry) + load(userId).filterNot { it.id == entry.id }
        }
    }

    /** Cancels every evening; cleanup reports are served in order per evening, a missing one fails. */
    private class Repository(val reports: MutableMap<String, MutableList<PublicationCleanup>>) : AndroidEventCancellationRepository {
        /**
         * Any value other than cancelled makes the cancel reply unconfirmed.
         */
        var confirmedStatus = "cancelled"
        override suspend fun management(eventId: String, clubId: String) = ManagedClubEvent(eventId, clubId, "scheduled", "someone")
        override suspend fun cancel(eventId: String, clubId: String) =
            EventCancellationOutcome(ManagedClubEvent(eventId, clubId, confirmedStatus, "someone"), reports[eventId]?.removeFirstOrNull())
        override suspend fun cleanup(eventId: String, clubId: String, retry: Boolean) =
            reports[eventId]?.removeFirstOrNull() ?: error("cleanup_unavailable")
    }

    private fun AndroidEventCancellationModel.cancel(event: AndroidUpcomingEvent) {
        prepare(event, manager)
        confirm()
        cancelConfirmed()
    }

    @Test
    fun receiptsStayOnTopUntilCleanupIsSettledAndTheFeaturedOneIsDismissed() {
        val history = History()
        val repository = Repository(mutableMapOf(
            "e1" to mutableListOf(cleanup("pending"), cleanup("deleted"), cleanup("deleted")),
            "e2" to mutableListOf(cleanup("manual", objectState = "blocked", owned = false)),
        ))
        val hidden = mutableListOf<String>()
        // The third argument collects the ids of hidden evenings; the fourth is not observed here.
        val model = AndroidEventCancellationModel(repository, CoroutineScope(Dispatchers.Unconfined), { hidden += it }, {}, history)
        model.changeSession(manager)

        // Cancel e1: its pending cleanup is polled until deleted; settled but featured, it stays on top.
        model.cancel(evening("e1"))
        // e1's cancel reply takes its pending report and one poll takes a deleted one, which
        // leaves one deleted report queued.
        assertEquals(listOf("e1"), hidden)
        assertTrue(model.receipts.single().cleanup!!.fullyDeleted)
        assertEquals(listOf("e1"), model.receiptGroups.visible.map { it.eventId })
        // Dismissing the settled receipt moves it into the archived group.
        model.dismissCompletedReceipt("e1")
        assertEquals(listOf("e1"), model.receiptGroups.archived.map { it.eventId })

        // Cancel e2: a post that needs manual removal keeps the receipt visible with its link.
        model.cancel(evening("e2"))
        val e2 = model.receiptGroups.visible.single()
        assertEquals("e2", e2.eventId)
        assertEquals(listOf("https://vk.com/wall-1_2"), e2.cleanup!!.manualLinks)
        model.dismissCompletedReceipt("e2")
        // A receipt that still needs manual removal is not archived on dismissal and stays
        // featured.
        assertEquals("e2", model.featuredReceiptId)

        // The history brings both back for the same user on the next start, with their cleanup fetched
        // again: e1 is settled and goes to history, e2's check fails and keeps it on top.
        val restarted = AndroidEventCancellationModel(repository, CoroutineScope(Dispatchers.Unconfined), { hidden += it }, {}, history)
        restarted.changeSession(manager)
        // The restart hides both recorded evenings again, e2 first because it is the newest
        // history entry, after the earlier e1 and e2.
        assertEquals(listOf("e1", "e2", "e2", "e1"), hidden)
        // e1 takes its last queued deleted report and is archived; e2 has no report left, so its
        // check throws and the receipt stays visible with an error.
        assertEquals(listOf("e2"), restarted.receiptGroups.visible.map { it.eventId })
        assertEquals("Не удалось проверить удаление публикаций.", restarted.receiptGroups.visible.single().error)
        assertEquals(listOf("e1"), restarted.receiptGroups.archived.map { it.eventId })
    }

    @Test
    fun anUnconfirmedCancellationShowsAnErrorAndLeavesNoReceipt() {
        // No reports are queued, so only the status decides the outcome.
        val repository = Repository(mutableMapOf()).apply { confirmedStatus = "scheduled" }
        val model = AndroidEventCancellationModel(repository, CoroutineScope(Dispatchers.Unconfined), {}, {}, History())
        model.changeSession(manager)
        model.cancel(evening("e3"))
        assertEquals("Отмена не подтверждена. Проверьте состояние вечера или повторите отмену.", model.error)
        // The confirmation is closed even though the cancellation failed.
        assertFalse(model.confirming)
        // No receipt is created for an unconfirmed cancellation.
        assertTrue(model.receipts.isEmpty())
        // Without a role in the evening's club there is nothing to cancel.
        model.prepare(evening("e4").copy(clubId = "club-2"), manager)
        assertFalse(model.hasManagementRole)
    }
}
