/*
 * Collects live feed events for one game, trimming their texts and naming each with a UUID derived
 * from the game id and event type, plus a running sequence unless it is a speakLive event. Callers
 * add events directly or through speech, may ask spoke whether a player started a speech in this
 * book, and end with finish, which returns the events and the next unused sequence number.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaPlayerSnapshot

import java.util.UUID

import kotlin.text.Charsets

internal class AndroidJudgeLiveBook(
    private val gameId: String,
    private val rolesVisible: Boolean,
    private var sequence: Int,
) {
    private val events = mutableListOf<AndroidJudgeLiveEvent>()
    private val spoken = mutableSetOf<String>()

    fun add(
        type: String,
        phase: SportsMafiaPhase,
        player: SportsMafiaPlayerSnapshot? = null,
        target: SportsMafiaPlayerSnapshot? = null,
        text: String,
        privateText: String?,
        speakLive: Boolean = false,
    ) {
        // Blank text drops the event before any sequence number is used.
        val publicText = text.trim().take(600)
        if (publicText.isEmpty()) return
        // speakLive events get the same id for the whole game; others are numbered by sequence.
        val id = if (speakLive) {
            UUID.nameUUIDFromBytes("$gameId|$type".toByteArray(Charsets.UTF_8)).toString()
        } else {
            // Post-increment: a sequence of 5 names this event with 5 and leaves 6; name-based
            // UUIDs are deterministic, so rebuilding from the same stored sequence repeats the
            // same ids.
            UUID.nameUUIDFromBytes("$gameId|${sequence++}|$type".toByteArray(Charsets.UTF_8)).toString()
        }
        if (type == "speech_started" || type == "revote_speech_started") {
            player?.id?.let(spoken::add)
        }
        events += AndroidJudgeLiveEvent(
            clientEventId = id,
            eventType = type,
            phase = livePhase(phase),
            actorId = player?.id,
            targetId = target?.id,
            seatNumber = (player?.seatNumber ?: target?.seatNumber)?.takeIf { it in 1..10 },
            publicText = publicText,
            privateText = privateText?.trim()?.take(800)?.takeIf(String::isNotBlank),
            rolesVisible = rolesVisible,
        )
    }

    fun speech(player: SportsMafiaPlayerSnapshot, game: SportsMafiaGameSnapshot) {
        // A null nominee list counts as empty, so outside Voting or without a split every speech
        // is a plain one.
        val revote = game.currentPhase == SportsMafiaPhase.Voting &&
            player.id in game.splitSpeechNomineeIds.orEmpty()
        val publicLabel = publicLabel(player)
        val privateLabel = privateLabel(player)
        add(
            if (revote) "revote_speech_started" else "speech_started",
            game.currentPhase,
            player = player,
            text = (if (revote) "Попильная речь 30 секунд: " else "Речь: ") +
                "$publicLabel.",
            privateText = (if (revote) "Попильная речь 30 секунд: " else "Речь: ") +
                "$privateLabel.",
        )
    }

    fun spoke(id: String?) = id in spoken
    fun finish() = AndroidJudgeLiveBatch(events.toList(), sequence)
}
