/*
 * Works out which club event or tournament a game record belongs to, either straight from a loaded
 * event source or from a game snapshot. For a snapshot it tries the tournament context, then the
 * event context, then key=value pairs in the notes, and accepts ids only when they parse as UUIDs.
 * A null result means no binding could be made. Tournament bindings always leave eventId null, and
 * sourceId returns whichever id is set.
 */
package app.velvilin.android.game

import app.velvilin.android.network.AndroidJudgeEvent
import app.velvilin.shared.SportsMafiaGameSnapshot
import java.util.UUID

/**
 * Links a local game record to the club event or tournament it belongs to.
 */
internal data class AndroidJudgeGameBinding(
    val clubId: String,
    val eventId: String?,
    val tournamentId: String? = null
) {
    /**
     * When both ids are set, the tournament id wins; the result is null only when neither is set.
     */
    val sourceId: String? get() = tournamentId ?: eventId

    companion object {
        fun forSource(source: AndroidJudgeEvent): AndroidJudgeGameBinding =
            if (source.tournament) {
                AndroidJudgeGameBinding(source.clubId, eventId = null, tournamentId = source.id)
            } else {
                AndroidJudgeGameBinding(source.clubId, source.id)
            }

        /**
         * A context is used only if both of its ids are valid UUIDs, so an invalid tournament
         * context falls through to the event context instead of failing.
         */
        fun from(game: SportsMafiaGameSnapshot): AndroidJudgeGameBinding? {
            game.tournamentContext?.let {
                if (validUuid(it.clubId) && validUuid(it.tournamentId)) {
                    return AndroidJudgeGameBinding(it.clubId, eventId = null, tournamentId = it.tournamentId)
                }
            }
            game.eventContext?.let {
                if (validUuid(it.clubId) && validUuid(it.eventId)) {
                    return AndroidJudgeGameBinding(it.clubId, it.eventId)
                }
            }

            // Fall back to "key=value" pairs separated by ';' in the notes.
            val fields = game.notes.split(';').mapNotNull { part ->
                val separator = part.indexOf('=')
                // A part with no '=' or with '=' first is dropped. Only the first '=' splits, so
                // "eventId=a=b" yields "a=b", and toMap keeps the last value for a repeated key.
                if (separator <= 0) null else part.substring(0, separator).trim() to
                    part.substring(separator + 1).trim()
            }.toMap()
            // Notes without a clubId key give no binding at all.
            val clubId = fields["clubId"] ?: return null
            // A blank eventId counts as absent, which yields a club-only binding with no event or
            // tournament.
            val eventId = fields["eventId"]?.takeUnless { it.isBlank() }
            return if (validUuid(clubId) && (eventId == null || validUuid(eventId))) {
                AndroidJudgeGameBinding(clubId, eventId)
            } else null
        }

        /**
         * Any string that UUID.fromString rejects counts as invalid; the exception is caught, not
         * thrown.
         */
        private fun validUuid(value: String): Boolean =
            runCatching { UUID.fromString(value) }.isSuccess
    }
}
