/*
 * Keeps the Compose-observable follow state for one target player, plus the user's follow list and
 * privacy setting, refreshing it from repository calls. Every public suspend call goes through
 * request, which cancels pending repository work, bumps the generation and marks the state busy.
 * Each write that follows a suspension first checks that its token still matches the generation,
 * so only the latest request writes state. Mutations run one at a time, and cancelPending
 * invalidates everything and resets the state.
 */
package app.velvilin.android.session

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.velvilin.android.network.AndroidPlayerFollowRepository
import java.util.concurrent.CancellationException

class AndroidPlayerFollowsStore(
    private val repository: AndroidPlayerFollowRepository,
) {
    /**
     * The state is replaced whole through copy so Compose observers recompose on each change, and
     * only this class assigns it.
     */
    var state by mutableStateOf(AndroidPlayerFollowsState())
        private set

    /**
     * This is an increasing counter, and the value captured when a request starts becomes its
     * token.
     */
    private var generation = 0L
    /**
     * It stays true from the start of a mutation until that mutation ends as the latest request,
     * and it blocks every other request, loads included.
     */
    private var mutationInProgress = false

    suspend fun loadTarget(playerId: String) {
        request { token ->
            val follow = repository.follow(playerId)
            if (!current(token)) return@request
            state = state.copy(target = follow, targetRequestedPlayerId = playerId)
        }
    }

    suspend fun setFollow(
        playerId: String,
        enabled: Boolean,
    ) {
        // The cached target is reused only if it was loaded for the same player, compared
        // case-insensitively. Otherwise it is fetched and stored first, and enabling keeps the
        // target's existing notification flags.
        request(mutation = true) { token ->
            val current = state.target.takeIf {
                state.targetRequestedPlayerId.equals(playerId, ignoreCase = true)
            } ?: repository.follow(playerId).also { loaded ->
                if (!current(token)) return@request
                state = state.copy(target = loaded, targetRequestedPlayerId = playerId)
            }
            if (!current(token)) return@request
            val updated = if (enabled) {
                repository.setFollow(playerId, current.notifyOpenEvents, current.notifyAchievements)
            } else {
                repository.unfollow(playerId)
            }
            if (!current(token)) return@request
            state = state.copy(
                target = updated,
                targetRequestedPlayerId = playerId,
                follows = if (updated.following) {
                    state.follows.map { follow ->
                        if (follow.playerId.equals(playerId, ignoreCase = true)) {
                            updated.copy(nickname = follow.nickname, avatarUrl = follow.avatarUrl)
                        } else {
                            follow
                        }
                    }
                } else {
                    state.follows.filterNot {
                        it.playerId.equals(playerId, ignoreCase = true)
                    }
                },
            )
        }
    }

    suspend fun setInterest(
        playerId: String,
        notifyOpenEvents: Boolean,
        notifyAchievements: Boolean,
    ) {
        request(mutation = true) { token ->
            val current = state.target.takeIf {
                state.targetRequestedPlayerId.equals(playerId, ignoreCase = true)
            } ?: repository.follow(playerId).also { loaded ->
                if (!current(token)) return@request
                state = state.copy(target = loaded, targetRequestedPlayerId = playerId)
            }
            if (!current(token)) return@request
            val updated = repository.setFollow(
                playerId = playerId,
                notifyOpenEvents = notifyOpenEvents,
                notifyAchievements = notifyAchievements,
            )
            if (!current(token)) return@request
            state = state.copy(
                target = updated,
                targetRequestedPlayerId = playerId,
                follows = state.follows.map { follow ->
                    if (follow.playerId.equals(playerId, ignoreCase = true)) {
                        updated.copy(nickname = follow.nickname, avatarUrl = follow.avatarUrl)
                    } else {
                        follow
                    }
                },
            )
        }
    }

    suspend fun loadSettings() {
        // The two fetches run one after the other, and if either throws, neither result is stored.
        request { token ->
            val follows = repository.list()
            val privacy = repository.privacy()
            if (!current(token)) return@request
            state = state.copy(follows = follows, privacy = privacy)
        }
    }

    suspend fun setPrivacy(allow: Boolean) {
        request(mutation = true) { token ->
            val updated = repository.setPrivacy(allow)
            if (!current(token)) return@request
            state = state.copy(privacy = updated)
        }
    }

    fun cancelPending() {
        // Bumping the generation makes every in-flight request hold a stale token, so none of them
        // writes state or clears mutationInProgress afterwards.
        generation += 1
        repository.cancelPending()
        mutationInProgress = false
        state = AndroidPlayerFollowsState()
    }

    // Each request gets a new generation token; results of superseded requests are dropped.
    private suspend fun request(
        mutation: Boolean = false,
        operation: suspend (Long) -> Unit,
    ) {
        // For example, while a setFollow is pending, a loadTarget call returns at once with no
        // effect. A setPrivacy call made while a load is busy also returns.
        if (mutationInProgress || (mutation && state.busy)) return
        if (mutation) mutationInProgress = true
        // A new load supersedes an older one by cancelling its repository work and making its
        // token stale.
        repository.cancelPending()
        generation += 1
        val token = generation
        state = state.copy(busy = true, error = null)
        try {
            operation(token)
            if (!current(token)) return
            state = state.copy(busy = false)
        } catch (error: CancellationException) {
            if (current(token)) state = state.copy(busy = false)
            throw error
        } catch (error: Exception) {
            // Failures of superseded requests are dropped silently, and only the latest request
            // shows the fixed error message.
            if (!current(token)) return
            state = state.copy(
                busy = false,
                error = "Не удалось выполнить действие. Проверьте соединение и повторите.",
            )
        } finally {
            if (current(token) && mutation) mutationInProgress = false
        }
    }

    private fun current(token: Long): Boolean = token == generation
}
