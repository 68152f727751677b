/*
 * Covers the weekly series of AndroidEventComposerModel and its one-write sending on an unconfined
 * scope. The repository records every draft passed to create and then throws a settable failure.
 * Validation stops a send before any request. A lost answer or a server error leaves the draft
 * staged and pending, so the next create resends it unchanged. A rejected write drops the staged
 * draft, so the following create builds a new one under a new request id.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidEventComposerRepository
import app.velvilin.android.network.ComposerConfiguration
import app.velvilin.android.network.ComposerDestination
import app.velvilin.android.network.ComposerDraft
import app.velvilin.android.network.ComposerReceipt
import app.velvilin.android.network.VelviLinHttpError
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The event composer's recurrence and its one-write session (AndroidEventComposerModel over EventComposerPolicy and EventComposerSession; job C13). */
class ComposerRecurrenceTest {
    private class Repository : AndroidEventComposerRepository {
        val sent = mutableListOf<ComposerDraft>()
        /**
         * Thrown after the draft is recorded, so sent also counts failed attempts.
         */
        var failure: Exception? = null
        override suspend fun configuration(clubId: String) = ComposerConfiguration(
            listOf(ComposerDestination("tg", "Telegram · Velvet", "telegram", true, "channel", "Москва")),
            "{title}", null, "Лофт", "Покровка, 12", clubName = "Velvet Mafia", preferredCity = "Москва",
        )
        override suspend fun upload(clubId: String, image: ByteArray) = "poster-key"
        override suspend fun create(draft: ComposerDraft): ComposerReceipt {
            sent += draft
            failure?.let { throw it }
            // Every successful create answers with series s1, so receipts carry a series id even
            // for single evenings.
            return ComposerReceipt("e1", 1, seriesId = "s1", seriesEventCount = 8)
        }
    }

    private fun composer(repository: Repository) =
        AndroidEventComposerModel("club-1", repository, CoroutineScope(Dispatchers.Unconfined), "u1").apply { load() }

    @Test
    fun anUnreadableDateLeavesTheSeriesWeekdaysToTheUser() {
        val model = composer(Repository())
        // An unparseable date gives no weekday to preselect.
        model.date = "32.13"
        model.changeRepeatWeekly(true)
        assertTrue(model.repeatWeekly)
        assertTrue(model.repeatWeekdays.isEmpty())
    }

    @Test
    fun aWeeklySeriesIsCheckedSentWithItsRecurrenceAndALostAnswerIsResentUnchanged() {
        val repository = Repository()
        val model = composer(repository)
        model.playerQuery = "Гость Тимур"
        // This staged guest is dropped once the series is turned on.
        model.addGuest()
        model.changeRepeatWeekly(true)
        // A series carries no roster, and starts on the weekday of the chosen date.
        assertTrue(model.roster.isEmpty())
        // The date is in ISO form, as LocalDate.parse reads it; dayOfWeek.value runs from 1 for
        // Monday to 7 for Sunday.
        val weekday = LocalDate.parse(model.date).dayOfWeek.value
        assertEquals(setOf(weekday), model.repeatWeekdays)
        // Unselecting the only day leaves the set empty, which create refuses before sending.
        model.toggleRepeatWeekday(weekday)
        model.create()
        assertEquals("Выберите дни недели для серии.", model.error)
        // Selecting 5 and then 1 gives the weekdays that are later sent sorted as [1, 5].
        model.toggleRepeatWeekday(5)
        model.toggleRepeatWeekday(1)
        // Zero lead days with the announcement at the evening's start time is refused.
        model.announcementLeadDays = 0
        model.recurrenceAnnouncementTime = model.time
        model.create()
        assertEquals("Анонс должен выйти до начала вечера.", model.error)
        // Both refusals happened before any request was made.
        assertTrue(repository.sent.isEmpty())

        model.recurrenceAnnouncementTime = "12:00"
        // An IOException counts as a lost answer, so the draft stays staged.
        repository.failure = IOException("connection reset")
        model.create()
        assertTrue(model.pending)
        assertFalse(model.editing)
        assertEquals("Ответ не получен. Повторите отправку — новый вечер не продублируется.", model.error)
        // The retry resends the staged draft, whatever was typed since.
        model.title = "Другой вечер"
        repository.failure = null
        model.create()
        assertEquals(2, repository.sent.size)
        // Both attempts sent the same draft, request id included.
        assertEquals(repository.sent[0], repository.sent[1])
        val recurrence = repository.sent[0].recurrence!!
        assertEquals(listOf(1, 5), recurrence.weekdays)
        // The recurrence shares the draft's request id.
        assertEquals(repository.sent[0].requestId, recurrence.requestId)
        // startsOn equals today's date in that zone.
        assertEquals(LocalDate.now(ZoneId.of("Europe/Moscow")).toString(), recurrence.startsOn)
        // The staged title wins over the one typed after the failure.
        assertEquals("Вечер игр", repository.sent[0].title)
        assertEquals("s1", model.receipt?.seriesId)
        assertFalse(model.pending)
        // With nothing pending and a receipt in place, another create sends nothing.
        model.create()
        assertEquals(2, repository.sent.size)
    }

    @Test
    fun aRejectedWriteIsDroppedWhileAServerFailureStaysPendingAndPastDatesAreRefused() {
        val repository = Repository()
        val model = composer(repository)
        // A past date is refused with the general validation message before any request.
        model.date = LocalDate.now().minusDays(1).toString()
        model.create()
        assertEquals("Проверьте название, будущую дату, время и количество столов.", model.error)
        model.date = LocalDate.now().plusDays(3).toString()

        // A 503 keeps the draft pending, as a lost answer does.
        repository.failure = VelviLinHttpError(503, "unavailable")
        model.create()
        assertTrue(model.pending)
        // A 422 drops the draft and returns to editing; this attempt still resent the first staged
        // draft.
        repository.failure = VelviLinHttpError(422, "invalid_request")
        model.create()
        assertFalse(model.pending)
        assertTrue(model.editing)
        // Once dropped, the next create builds a fresh draft under a new request id.
        repository.failure = null
        model.create()
        // The first two sends share a request id; the third, sent after the drop, gets a new one.
        assertEquals(repository.sent[0].requestId, repository.sent[1].requestId)
        assertNotEquals(repository.sent[1].requestId, repository.sent[2].requestId)
        // Without repeatWeekly the draft has no recurrence.
        assertNull(repository.sent[2].recurrence)
        assertEquals("e1", model.receipt?.eventId)
    }
}
