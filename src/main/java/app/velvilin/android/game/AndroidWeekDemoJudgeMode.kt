/*
 * Builds a judge-mode bundle from a launching Intent: a session read from its extras, plus a game
 * store and a sync helper whose files all live in one per-grant folder under the app's files
 * directory. Scheduling, discarding, validating and closing pass straight to the sync helper,
 * while the store is exposed for direct use.
 */
package app.velvilin.android.game

import android.content.Context
import android.content.Intent

import app.velvilin.shared.SportsMafiaGameSnapshot

import java.io.File
import java.time.Instant

class AndroidWeekDemoJudgeMode private constructor(
    val session: AndroidWeekDemoSession,
    val store: AndroidSportsMafiaGameStore,
    private val sync: AndroidWeekDemoSync,
) {
    fun schedule(snapshot: SportsMafiaGameSnapshot) = sync.schedule(snapshot)

    fun discardGame(gameId: String): Boolean = sync.discardGame(gameId)

    fun validate() = sync.validate()

    fun close() = sync.close()

    // An expiry that cannot be parsed counts as expired.
    fun expired(): Boolean = try {
        // An expiry equal to the current instant already counts as expired, because isBefore
        // returns false for equal instants.
        !Instant.now().isBefore(Instant.parse(session.expiresAt))
    } catch (e: Throwable) { true }

    companion object {
        fun fromIntent(
            context: Context,
            intent: Intent,
            onAccessLost: (String) -> Unit,
            onIntentStored: () -> Unit,
        ): AndroidWeekDemoJudgeMode? {
            // A missing token means the Intent carries no week-demo session, so no judge mode is
            // built; the other extras fall back to empty strings.
            val token = intent.getStringExtra("weekDemoToken") ?: return null
            val session = AndroidWeekDemoSession(
                token = token,
                grantId = intent.getStringExtra("weekDemoGrantId").orEmpty(),
                clubName = intent.getStringExtra("weekDemoClubName").orEmpty(),
                expiresAt = intent.getStringExtra("weekDemoExpiresAt").orEmpty(),
            )
            val baseDirectory = File(context.filesDir, "week-demo")
            val directory = File(context.filesDir, "week-demo/${session.grantId}")
            // The grant id comes from the Intent, so a value such as "../x" would resolve outside
            // week-demo; the canonical-path check returns null in that case.
            if (!isWithin(baseDirectory, directory)) return null
            val store = AndroidSportsMafiaGameStore(
                context,
                File(directory, "games.json"),
                File(directory, "draft.json"),
                remoteSyncEnabled = false,
            )
            val sync = AndroidWeekDemoSync(
                session = session,
                onAccessLost = onAccessLost,
                onSaved = onIntentStored,
                deleteQueueFile = File(directory, "pending-game-deletions.json"),
            )
            return AndroidWeekDemoJudgeMode(session, store, sync)
        }

        /**
         * Path.startsWith compares whole name elements, so a sibling folder named "week-demo-x"
         * does not count as within "week-demo".
         */
        private fun isWithin(base: File, target: File): Boolean =
            target.canonicalFile.toPath().startsWith(base.canonicalFile.toPath())
    }
}
