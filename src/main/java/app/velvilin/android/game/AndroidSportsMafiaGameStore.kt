/*
 * Keeps sports mafia games on the device and, when remote sync is enabled, mirrors them to the API
 * under an owner ID. Saved games are one JSON list file, the in-progress draft is a second file,
 * and removal-recovery state is a third. Technical-night timer state and the owner ID live in
 * shared preferences. Saving a game first notifies the removal recovery, then rewrites the list,
 * and loading merges the remote list into the local one. Discarding an unfinished game runs a
 * transaction whose steps each verify their own write by reading it back.
 */
package app.velvilin.android.game

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import app.velvilin.android.network.VelviLinApiClient
import app.velvilin.shared.SportsMafiaGameRepository
import app.velvilin.shared.SportsMafiaGameSnapshot
import java.io.File

class AndroidSportsMafiaGameStore(
    context: Context,
    private val gamesFile: File = File(context.filesDir, SAVED_GAMES_FILE_NAME),
    private val draftFile: File = File(context.filesDir, DRAFT_GAME_FILE_NAME),
    private val apiClient: VelviLinApiClient = VelviLinApiClient(),
    private val remoteSyncEnabled: Boolean = true,
    private val removalRecoveryFile: File = File(context.filesDir, REMOVAL_RECOVERY_FILE_NAME),
) : SportsMafiaGameRepository {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Recovery state is kept in removalRecoveryFile, and clearing it deletes that file through
     * AtomicFile.
     */
    private val removalRecovery = AndroidJudgeRemovalRecovery(
        object : AndroidJudgeRemovalRecoveryStorage {
            override fun read(): String? = removalRecoveryFile.readJudgeJson()
            override fun write(value: String) = removalRecoveryFile.writeJudgeJson(value)
            override fun clear() = AtomicFile(removalRecoveryFile).delete()
        },
    )

    /**
     * The local write always comes before the upload, and the upload is keyed by the device owner
     * ID, not by any user ID.
     */
    override suspend fun saveGame(game: SportsMafiaGameSnapshot) {
        saveGameSnapshot(game)
        if (remoteSyncEnabled) apiClient.saveGameSnapshot(game, gameOwnerId())
    }

    override suspend fun loadGames(userId: String): List<SportsMafiaGameSnapshot> {
        val local = loadGameSnapshots()
        if (!remoteSyncEnabled) return local
        // A blank userId falls back to the stored or newly generated owner ID.
        val ownerId = userId.takeIf(String::isNotBlank) ?: gameOwnerId()
        // If the fetch fails, the local list is returned and nothing is written or uploaded.
        val remote = apiClient.fetchGameSnapshots(ownerId).getOrNull() ?: return local
        // Remote games take precedence; games only known locally are kept and uploaded.
        val remoteIds = remote.map(SportsMafiaGameSnapshot::id).toSet()
        val localOnly = local.filterNot { it.id in remoteIds }
        // Example: remote has A (createdAtEpochSeconds 5), local has A (3) and B (7); merged is B, then the
        // remote A.
        val merged = (remote + localOnly).sortedByDescending { it.createdAtEpochSeconds }
        // The merged list is persisted before any local-only game is uploaded.
        saveGameSnapshots(merged)
        localOnly.forEach { game -> apiClient.saveGameSnapshot(game, ownerId) }
        return merged
    }

    fun loadGameSnapshots(): List<SportsMafiaGameSnapshot> = gamesFile.readSnapshotList()

    fun saveGameSnapshots(snapshots: List<SportsMafiaGameSnapshot>) {
        gamesFile.writeSnapshotList(snapshots)
    }

    /**
     * An existing game keeps its position in the list, while a new game is put first. Passing true
     * skips notifying removal recovery.
     */
    fun saveGameSnapshot(
        snapshot: SportsMafiaGameSnapshot,
        preserveRemovalRecovery: Boolean = false,
    ) {
        if (!preserveRemovalRecovery) removalRecovery.onGameSaved(snapshot)
        val snapshots = loadGameSnapshots().toMutableList()
        val index = snapshots.indexOfFirst { it.id == snapshot.id }
        if (index >= 0) {
            snapshots[index] = snapshot
        } else {
            snapshots.add(0, snapshot)
        }
        saveGameSnapshots(snapshots)
    }

    /**
     * Each callback reports success only if reading back matches what was written. Removal also
     * requires that the game ID is gone. Completing recovery throws if the recovery file still
     * reads as non-null.
     */
    fun discardFullUnfinishedGame(
        snapshot: SportsMafiaGameSnapshot,
        stageDeletion: () -> Boolean = { true },
    ): Boolean {
        return AndroidJudgeGameDiscardTransaction.execute(
            game = snapshot,
            persistSeating = { draftSnapshot ->
                saveDraftSnapshot(draftSnapshot)
                loadDraftSnapshot() == draftSnapshot
            },
            stageDeletion = stageDeletion,
            removeActiveGame = { gameId ->
                val snapshots = loadGameSnapshots().filterNot { it.id == gameId }
                saveGameSnapshots(snapshots)
                val loaded = loadGameSnapshots()
                loaded == snapshots && loaded.none { it.id == gameId }
            },
            invalidateRecovery = {
                removalRecovery.invalidate()
                check(removalRecoveryFile.readJudgeJson() == null) {
                    "Removal recovery still contains discarded-game state"
                }
            },
        )
    }

    internal fun captureRemovalRecovery(
        game: SportsMafiaGameSnapshot,
        timer: AndroidJudgeTimerState,
        history: List<AndroidJudgePhaseCheckpoint>,
    ): Boolean = removalRecovery.capture(game, timer, history)

    internal fun completeRemovalRecovery(game: SportsMafiaGameSnapshot): Boolean =
        removalRecovery.complete(game)

    internal fun restoreRemovalRecovery(
        game: SportsMafiaGameSnapshot,
    ): AndroidJudgeRemovalRecoverySnapshot? =
        removalRecovery.restoreIfCurrent(game)

    internal fun invalidateRemovalRecovery() {
        removalRecovery.invalidate()
    }

    fun loadDraftSnapshot(): SportsMafiaGameSnapshot? = draftFile.readSnapshot()

    fun saveDraftSnapshot(snapshot: SportsMafiaGameSnapshot) {
        draftFile.writeSnapshot(snapshot)
    }

    fun clearDraftSnapshot() {
        if (draftFile.exists()) {
            draftFile.delete()
        }
    }

    /**
     * The timer is always stored paused, and timerWasPaused keeps the caller's real state. commit
     * writes synchronously and returns whether it succeeded.
     */
    internal fun saveTechnicalNight(
        gameId: String,
        timer: AndroidJudgeTimerState,
        timerWasPaused: Boolean,
    ): Boolean = preferences.edit()
        .putString(TECHNICAL_NIGHT_GAME_ID, gameId)
        .putString(TECHNICAL_NIGHT_TIMER, timer.withPause(true).checkpoint().joinToString(","))
        .putBoolean(TECHNICAL_NIGHT_TIMER_WAS_PAUSED, timerWasPaused)
        .commit()

    internal fun loadTechnicalNight(gameId: String): Pair<AndroidJudgeTimerState, Boolean>? {
        if (preferences.getString(TECHNICAL_NIGHT_GAME_ID, null) != gameId) return null
        val encoded = preferences.getString(TECHNICAL_NIGHT_TIMER, null) ?: return null
        // Parts that are not integers are dropped silently, and restore returns null for values it
        // rejects.
        val values = encoded.split(',').mapNotNull(String::toIntOrNull).toIntArray()
        val timer = AndroidJudgeTimerState.restore(values) ?: return null
        // A restored timer that is not paused yields null.
        return timer.takeIf { it.paused }?.let {
            it to preferences.getBoolean(TECHNICAL_NIGHT_TIMER_WAS_PAUSED, false)
        }
    }

    /**
     * Only state belonging to this gameId is removed, so another game's technical night survives.
     */
    fun clearTechnicalNight(gameId: String) {
        if (preferences.getString(TECHNICAL_NIGHT_GAME_ID, null) == gameId) {
            preferences.edit()
                .remove(TECHNICAL_NIGHT_GAME_ID)
                .remove(TECHNICAL_NIGHT_TIMER)
                .remove(TECHNICAL_NIGHT_TIMER_WAS_PAUSED)
                .commit()
        }
    }

    /**
     * A stored value is reused only if it parses as a UUID. Otherwise a random one is generated
     * and saved asynchronously with apply.
     */
    private fun gameOwnerId(): String {
        preferences.getString(OWNER_ID_KEY, null)
            ?.takeIf { runCatching { java.util.UUID.fromString(it) }.isSuccess }
            ?.let { return it }
        val ownerId = java.util.UUID.randomUUID().toString()
        preferences.edit().putString(OWNER_ID_KEY, ownerId).apply()
        return ownerId
    }

    private companion object {
        const val PREFERENCES_NAME = "velvilin.games"
        const val SAVED_GAMES_FILE_NAME = "sports-mafia-games.json"
        const val DRAFT_GAME_FILE_NAME = "sports-mafia-draft.json"
        const val REMOVAL_RECOVERY_FILE_NAME = "sports-mafia-removal-recovery.json"
        const val OWNER_ID_KEY = "anonymousOwnerId"
        const val TECHNICAL_NIGHT_GAME_ID = "technicalNight.gameId"
        const val TECHNICAL_NIGHT_TIMER = "technicalNight.timer"
        const val TECHNICAL_NIGHT_TIMER_WAS_PAUSED = "technicalNight.timerWasPaused"
    }
}
