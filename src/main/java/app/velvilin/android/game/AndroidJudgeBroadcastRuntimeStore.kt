/*
 * Turns the judge's game and timer state into broadcast runtime records, each with the next
 * revision, which is passed to persistRevision before return. A speech instance id stays the same
 * while the game, phase and discussion speaker stay the same.
 */
package app.velvilin.android.game

import app.velvilin.android.network.VelviLinBroadcastRuntime
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import java.util.UUID

internal class AndroidJudgeBroadcastRuntimeStore(
    private val writerEpoch: String,
    private var revision: Int = 0,
    private val persistRevision: (Int) -> Unit = {},
) {
    // Holds only the speech instance id of the most recently captured speech.
    private val speechInstances = mutableMapOf<String, String>()

    @Synchronized
    fun capture(
        game: SportsMafiaGameSnapshot,
        timer: AndroidJudgeTimerState,
    ): VelviLinBroadcastRuntime {
        require(isUuid(writerEpoch))
        // addExact throws on Int overflow before revision or the persisted value change.
        val nextRevision = Math.addExact(revision, 1)
        val speaker = when (game.currentPhase) {
            SportsMafiaPhase.DayDiscussion -> game.selectedSpeakerId
            else -> null
        }
        // Outside DayDiscussion the speaker is null, so the key ends with an empty segment.
        val speechKey = "${game.id}:${game.currentPhase}:${speaker.orEmpty()}"
        val speechInstanceId = speechInstances[speechKey] ?: UUID.randomUUID().toString()
        // Only the latest key is kept, so returning to an earlier speaker gets a fresh id.
        speechInstances.clear()
        speechInstances[speechKey] = speechInstanceId
        revision = nextRevision
        persistRevision(nextRevision)
        // Remaining time is clamped to 0..600000 ms, so 700 seconds reports 600000.
        return VelviLinBroadcastRuntime(
            protocolVersion = 1,
            updateId = UUID.randomUUID().toString(),
            writerEpoch = writerEpoch,
            clientRuntimeRevision = nextRevision,
            speechInstanceId = speechInstanceId,
            speakerId = speaker,
            remainingAtAnchorMs = (timer.remainingSeconds * 1000L).coerceIn(0L, 10L * 60L * 1000L).toInt(),
            paused = timer.paused,
            capturedAtMs = System.currentTimeMillis(),
            clockUncertaintyMs = 5_000,
        )
    }

    private fun isUuid(value: String): Boolean = runCatching { UUID.fromString(value) }.isSuccess
}
