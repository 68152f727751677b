/*
 * Exercises the live-event client against a TestBackend and the pure helpers it feeds. A fetch
 * returns rows newest first, and its top sequence number becomes the starting point of a streaming
 * read of server-sent data lines. Parsing keeps only rows that can be identified, and merging
 * drops duplicate ids, then orders by sequence and by time. displayText decides whether role
 * detail or only the public line is shown.
 */
package app.velvilin.android.network

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidLiveEventsTest {
    /**
     * The JSON for one event; game, type and phase are fixed, so tests vary only id, sequence,
     * time and role text.
     */
    private fun row(id: String, seq: Int, at: String = "2030-01-01T20:00:00Z", text: String = "") =
        """{"id":"$id","gameId":"g1","eventType":"speech","phase":"day","occurredAt":"$at","sequenceNumber":$seq,"publicText":"public $id","text":"$text","rolesVisible":false}"""

    /**
     * The parsed row, with a failure here if the parser rejects it.
     */
    private fun event(id: String, seq: Int, at: String = "2030-01-01T20:00:00Z") = parseLiveEvent(org.json.JSONObject(row(id, seq, at)))!!

    @Test
    fun fetchedEventsComeNewestFirstAndStreamedOnesFollowTheLastSequence() {
        val streamed = mutableListOf<AndroidLiveEvent>()
        // The events path gets three rows out of order; any other path (the stream) gets a single
        // data frame with sequence 4.
        val fetched = TestBackend { path ->
            if (path.contains("/events")) 200 to """{"events":[${row("a", 1)},${row("c", 3)},${row("b", 2)}]}"""
            else 200 to "data: ${row("d", 4)}\n\n"
        }.use { backend ->
            VelviLinLiveApi().fetchEvents("g 1").getOrThrow().also {
                // Because the fetched list is newest first, its first sequence is 3, which yields
                // afterSequence=3 in the second request.
                streamLiveEvents("g 1", it.first().sequenceNumber, streamed::add)
                // The space in the game id goes out as a plus in both paths.
                assertEquals(listOf("GET /v1/games/g+1/events?limit=200", "GET /v1/games/g+1/stream?afterSequence=3"), backend.requests.toList())
            }
        }
        assertEquals(listOf("c", "b", "a"), fetched.map { it.id })
        // Folding the streamed row into the fetched list puts d (sequence 4) ahead of c, b and a.
        assertEquals(listOf("d", "c", "b", "a"), streamed.fold(fetched, ::mergeLiveEvents).map { it.id })
    }

    @Test
    fun theStreamPassesOnlyParsableDataLines() {
        // Comment, event and id fields are skipped; of the three data lines the malformed one is
        // dropped.
        val sse = listOf(
            ": keep-alive", "event: game_event", "id: 7", "data: ${row("x", 7)}", "",
            "data: {not json", "", "data: ${row("y", 9)}", "",
        ).joinToString("\n")
        val streamed = mutableListOf<String>()
        TestBackend { 200 to sse }.use { streamLiveEvents("g1", 0) { streamed += it.id } }
        assertEquals(listOf("x", "y"), streamed)
        // A non-2xx status comes back as an IllegalStateException whose message carries the
        // status.
        val failure = TestBackend { 503 to "" }.use { runCatching { streamLiveEvents("g1", 0) {} }.exceptionOrNull() }
        assertEquals("HTTP 503", (failure as IllegalStateException).message)
    }

    @Test
    fun rowsAreKeptByIdTypeOrPublicTextAndMergedByIdThenSequenceThenTime() {
        // None of the first three rows has an id: the one with a type and the one with public text
        // are kept, and the one with only text is dropped.
        val rows = parseLiveEvents(
            """{"events":[{"eventType":"vote","sequenceNumber":2},{"publicText":"Ночь","sequenceNumber":1},{"text":"hidden only"},
               {"id":"r","sequenceNumber":3,"rolesVisibleAfterEvent":false},{"id":"s","sequenceNumber":4,"rolesVisibleAfterEvent":null}]}""",
        )
        // Sequences 4, 3, 2, 1 come newest first; the typed row takes its type as id, and the
        // public-text row gets a generated one.
        assertEquals(listOf("s", "r", "vote", "event-1"), rows.map { it.id })
        // An explicit false and a JSON null stay distinct after parsing.
        assertEquals(listOf(null, false), rows.take(2).map { it.rolesVisibleAfterEvent })
        // A newer copy of an id replaces the old one; equal sequences are ordered by time, newest first.
        val merged = mergeLiveEventLists(
            listOf(event("a", 1), event("b", 2, "2030-01-01T20:00:00Z")),
            listOf(event("a", 5), event("c", 2, "2030-01-01T20:00:01Z")),
        )
        // The newer copy of a (sequence 5) leads; c and b share sequence 2, and c is a second
        // later, so it comes first.
        assertEquals(listOf("a" to 5, "c" to 2, "b" to 2), merged.map { it.id to it.sequenceNumber })
    }

    @Test
    fun theRoleTextShowsOnlyWhenTheGameOrTheEventRevealsRoles() {
        val event = parseLiveEvent(org.json.JSONObject(row("e", 1, text = " Шериф проверил 3 ")))!!
        // Trimmed role text is used when the game or the event reveals roles and that text is not
        // blank; otherwise the public text is used, and the fixed fallback only when that is
        // empty.
        assertEquals("public e", event.displayText(gameRolesVisible = false))
        assertEquals("Шериф проверил 3", event.displayText(gameRolesVisible = true))
        assertEquals("Шериф проверил 3", event.copy(rolesVisible = true).displayText(gameRolesVisible = false))
        assertEquals("public e", event.copy(text = " ").displayText(gameRolesVisible = true))
        assertEquals("Событие игры.", event.copy(publicText = "").displayText(gameRolesVisible = false))
        assertEquals(listOf("public e"), roleSafeLiveEvents(listOf(event), rolesVisible = false).map { it.text })
    }
}
