/*
 * Loads one player's public profile over HTTP on the IO dispatcher and checks the response before
 * building an AndroidPublicPlayerProfile. The requested id must have UUID shape before any request
 * is sent. The response must echo that id, ignoring case, and must carry a UUID-shaped profile id
 * and a nickname, or the fetch throws. While a fetch is in flight its cancellation handle stays in
 * the active set, so cancelPending can abort it.
 */
package app.velvilin.android.network

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class LiveAndroidPublicPlayerProfileRepository(
    private val http: VelviLinHttp = VelviLinHttp(),
) : AndroidPublicPlayerProfileRepository {
    private val active = ConcurrentHashMap.newKeySet<AndroidHttpCancellation>()

    override suspend fun fetch(
        playerId: String,
        cancellation: AndroidHttpCancellation?,
    ): AndroidPublicPlayerProfile = withContext(Dispatchers.IO) {
        // This check comes before the id is placed in the path, so a malformed id throws
        // IllegalArgumentException with no network call.
        require(playerId.isUuid()) { "invalid_player_id" }
        val operation = cancellation ?: AndroidHttpCancellation()
        active.add(operation)
        try {
            val envelope = http.getNetworkOnly(
                "/v1/players/$playerId/public-profile",
                operation,
            )
            val item = JSONObject(envelope)
            // An uppercase echo of a lowercase request passes, and the echoed text is kept as
            // returned; the profile's own playerId is checked only for shape and may differ from
            // it.
            val requested = item.getString("requestedPlayerId").checkedRequestedPlayerId(playerId)
            val profilePlayerId = item.getString("playerId").checkedProfilePlayerId()
            // A null nickname fails the fetch with IllegalStateException, a null avatarUrl becomes
            // an empty string, and a null club or city stays null.
            AndroidPublicPlayerProfile(
                requestedPlayerId = requested,
                playerId = profilePlayerId,
                nickname = checkNotNull(item.profileNullableString("nickname")) {
                    "public_profile_missing_nickname"
                },
                avatarUrl = item.profileNullableString("avatarUrl").orEmpty(),
                clubName = item.profileNullableString("clubName"),
                city = item.profileNullableString("city"),
            )
        } finally {
            active.remove(operation)
        }
    }

    override fun cancelPending() {
        active.toList().forEach(AndroidHttpCancellation::cancel)
    }

    private fun String.checkedRequestedPlayerId(requested: String): String {
        require(
            isUuid() && equals(requested, ignoreCase = true),
        ) { "public_profile_request_mismatch" }
        return this
    }

    private fun String.checkedProfilePlayerId(): String {
        require(isUuid()) { "invalid_public_profile_player_id" }
        return this
    }

    private fun String.isUuid(): Boolean = UUID_PATTERN.matches(this)

    companion object {
        // Regex.matches must cover the whole string, so only the 8-4-4-4-12 grouping of hex digits
        // of either case passes.
        private val UUID_PATTERN =
            Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    }
}
