/*
 * Keeps an outbox of judge changes per owner and game, loaded once from a stored string and
 * rewritten in full after every change. Saving a snapshot, patching, or discarding bumps a
 * revision, sets a pending flag and queues derived events with continuing sequence numbers. Each
 * sent entry comes back with its receipt to acknowledge, which clears what the receipt confirms.
 */
package app.velvilin.android.game

import app.velvilin.client.judge.JudgeQueuePolicy
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import java.util.UUID

internal class AndroidJudgeSyncOutbox(
    read: () -> String? = { null },
    private val write: (String) -> Unit = {},
    private val legacySequence: (gameId: String) -> Int = { 0 },
) {
    // A null read yields an empty outbox. A decode failure is kept as loadError rather than
    // thrown, and entries then start empty.
    private val loaded = runCatching { read()?.let(::decodeJudgeSyncOutbox).orEmpty() }
    internal val loadError: Throwable? = loaded.exceptionOrNull()
    private var entries = loaded.getOrDefault(emptyList())

    internal fun pending(owner: String): List<AndroidJudgeSyncEntry> = entries.filter {
        it.owner == owner && it.pending
    }

    internal fun enqueue(owner: String, snapshot: SportsMafiaGameSnapshot) {
        requireGameOwner(owner, snapshot.id)
        val current = entry(owner, snapshot.id)
        // After discard the entry is deletePending, so saving that game again throws until the
        // delete is acknowledged and removed.
        check(!current.deletePending) { "A discarded game cannot be re-saved" }
        val events = androidJudgeLiveEvents(
            previous = current.snapshot,
            next = snapshot,
            rolesVisible = current.rolesVisible,
            idBase = current.sequence,
        )
        // Status becomes "finished" once the snapshot reaches the Result phase and otherwise keeps
        // its value. New events are appended and deduplicated by clientEventId.
        update(
            current.copy(
                snapshot = snapshot,
                revision = current.revision + 1,
                snapshotPending = true,
                status = if (snapshot.currentPhase == SportsMafiaPhase.Result) "finished" else current.status,
                sequence = events.nextSequence,
                events = (current.events + events.events.freshEventIds()).distinctBy { it.clientEventId },
            ),
        )
    }

    // A null status or roles leaves that field as it was. Patches count their own revision,
    // separate from the snapshot revision.
    internal fun patch(owner: String, gameId: String, status: String?, roles: Boolean?) {
        requireGameOwner(owner, gameId)
        val current = entry(owner, gameId)
        val events = androidJudgeBroadcastEvents(
            gameId = gameId,
            liveStatus = status,
            rolesVisible = roles,
            phase = current.snapshot?.currentPhase,
            idBase = current.sequence,
        )
        update(
            current.copy(
                status = status ?: current.status,
                rolesVisible = roles ?: current.rolesVisible,
                patchRevision = current.patchRevision + 1,
                patchPending = true,
                sequence = events.nextSequence,
                events = (current.events + events.events.freshEventIds()).distinctBy { it.clientEventId },
            ),
        )
    }

    // Drops the snapshot and queued events, leaving only the delete pending. The revision bump
    // lets acknowledge tell this delete apart from earlier sends.
    internal fun discard(owner: String, gameId: String) {
        requireGameOwner(owner, gameId)
        val current = entry(owner, gameId)
        update(
            current.copy(
                snapshot = null,
                revision = current.revision + 1,
                snapshotPending = false,
                patchPending = false,
                deletePending = true,
                events = emptyList(),
            ),
        )
    }

    internal fun acknowledge(sent: AndroidJudgeSyncEntry, receipt: AndroidJudgeSyncReceipt) {
        val current = entry(sent.owner, sent.gameId)
        if (sent.deletePending && receipt.deleteSaved) {
            // The entry is removed only if it is still a delete at the sent revision. Otherwise it
            // stays for the next send.
            if (current.deletePending && current.revision == sent.revision) remove(current)
            return
        }
        // Each flag stays set unless JudgeQueuePolicy.acknowledges returns true for the stored
        // versus sent owner and revision and the receipt's saved flag. A flag that is already
        // clear stays clear.
        val snapshotStillPending = current.snapshotPending &&
            !JudgeQueuePolicy.acknowledges(
                currentOwner = current.owner,
                sentOwner = sent.owner,
                currentRevision = current.revision.toString(),
                sentRevision = sent.revision.toString(),
                delivered = receipt.snapshotSaved,
            )
        val patchStillPending = current.patchPending &&
            !JudgeQueuePolicy.acknowledges(
                currentOwner = current.owner,
                sentOwner = sent.owner,
                currentRevision = current.patchRevision.toString(),
                sentRevision = sent.patchRevision.toString(),
                delivered = receipt.patchSaved,
            )
        // The remaining events are looked up by the indices that JudgeQueuePolicy returns from the
        // stored ids and the receipt's ids.
        val remainingEvents = JudgeQueuePolicy.remainingEventIndices(
            currentIds = current.events.map { it.clientEventId },
            acknowledgedIds = receipt.eventIds.toList(),
        ).map(current.events::get)
        update(
            current.copy(
                snapshotPending = snapshotStillPending,
                patchPending = patchStillPending,
                events = remainingEvents,
            ),
        )
    }

    // A game with no stored entry gets a fresh one whose sequence starts at
    // legacySequence(gameId).
    private fun entry(owner: String, gameId: String): AndroidJudgeSyncEntry =
        entries.firstOrNull { it.owner == owner && it.gameId == gameId } ?: AndroidJudgeSyncEntry(
            owner = owner,
            gameId = gameId,
            sequence = legacySequence(gameId),
        )

    private fun requireGameOwner(owner: String, gameId: String) {
        // Throws when this game id is stored under a different owner. acknowledge skips this
        // check.
        check(entries.none { it.gameId == gameId && it.owner != owner }) {
            "Local game belongs to another judge account"
        }
    }

    // game_started keeps its id, so a repeated one collapses in distinctBy. Every other event gets
    // a random UUID and is always kept.
    private fun List<AndroidJudgeLiveEvent>.freshEventIds(): List<AndroidJudgeLiveEvent> = map { event ->
        if (event.eventType == "game_started") event else event.copy(clientEventId = UUID.randomUUID().toString())
    }

    private fun update(entry: AndroidJudgeSyncEntry) {
        // Refusing here means a failed load is never overwritten.
        check(loadError == null) {
            "Judge outbox could not be loaded; original data preserved"
        }
        // Replaces any entry for the same owner and game and moves it to the end.
        val next = entries.filterNot { it.owner == entry.owner && it.gameId == entry.gameId } + entry
        // Writing before assigning leaves memory unchanged if write throws.
        write(encodeJudgeSyncOutbox(next))
        entries = next
    }

    private fun remove(entry: AndroidJudgeSyncEntry) {
        check(loadError == null) {
            "Judge outbox could not be loaded; original data preserved"
        }
        val next = entries.filterNot { it.owner == entry.owner && it.gameId == entry.gameId }
        write(encodeJudgeSyncOutbox(next))
        entries = next
    }
}
