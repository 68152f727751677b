/*
 * Turns the signed-in player's follow actions and follower-notification privacy setting into HTTP
 * calls, then parses each response into an AndroidPlayerFollow or AndroidFollowPrivacy value.
 * Every call goes through request, which runs it on the IO dispatcher and keeps its cancellation
 * handle in the shared active set while it is in flight. cancelPending cancels whatever handles
 * are in that set at that moment.
 */
package app.velvilin.android.network

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class LiveAndroidPlayerFollowRepository(
    token: String,
    private val http: VelviLinHttp = VelviLinHttp(tokenProvider = { token }),
) : AndroidPlayerFollowRepository {
    // This is a concurrent set because request adds and removes handles from IO threads while
    // cancelPending may read it from another thread.
    private val active = ConcurrentHashMap.newKeySet<AndroidHttpCancellation>()

    override suspend fun follow(
        playerId: String,
        cancellation: AndroidHttpCancellation?,
    ): AndroidPlayerFollow = request(cancellation) {
        parseAndroidPlayerFollow(
            JSONObject(http.getNetworkOnly("/v1/me/players/${playerId.checked()}/follow", it)),
        )
    }

    override suspend fun setFollow(
        playerId: String,
        notifyOpenEvents: Boolean,
        notifyAchievements: Boolean,
        cancellation: AndroidHttpCancellation?,
    ): AndroidPlayerFollow = request(cancellation) {
        // The body always carries both notification flags, so each call sends the complete pair of
        // settings.
        val body = JSONObject()
            .put("notifyOpenEvents", notifyOpenEvents)
            .put("notifyAchievements", notifyAchievements)
        parseAndroidPlayerFollow(
            JSONObject(http.putJson("/v1/me/players/${playerId.checked()}/follow", body, it)),
        )
    }

    override suspend fun unfollow(
        playerId: String,
        cancellation: AndroidHttpCancellation?,
    ): AndroidPlayerFollow = request(cancellation) {
        parseAndroidPlayerFollow(
            JSONObject(http.delete("/v1/me/players/${playerId.checked()}/follow", it)),
        )
    }

    override suspend fun list(
        cancellation: AndroidHttpCancellation?,
    ): List<AndroidPlayerFollow> = request(cancellation) {
        val array = JSONArray(http.getNetworkOnly("/v1/me/follows", it))
        // Builds a list of the array's length by mapping each element in order, so an empty array
        // gives an empty list.
        List(array.length()) { index -> parseAndroidPlayerFollow(array.getJSONObject(index), true) }
    }

    override suspend fun privacy(
        cancellation: AndroidHttpCancellation?,
    ): AndroidFollowPrivacy = request(cancellation) {
        parseAndroidFollowPrivacy(
            JSONObject(http.getNetworkOnly("/v1/me/follows/privacy", it)),
        )
    }

    override suspend fun setPrivacy(
        allow: Boolean,
        cancellation: AndroidHttpCancellation?,
    ): AndroidFollowPrivacy = request(cancellation) {
        parseAndroidFollowPrivacy(
            JSONObject(http.putJson("/v1/me/follows/privacy", JSONObject().put("allowFollowerNotifications", allow), it)),
        )
    }

    // Runs the blocking call on IO and tracks its cancellation handle so cancelPending can abort it.
    private suspend fun <T> request(
        provided: AndroidHttpCancellation?,
        operation: (AndroidHttpCancellation) -> T,
    ): T = withContext(Dispatchers.IO) {
        // When the caller passes no handle, a new one is made, so the call can still be stopped
        // through cancelPending even though the caller holds no handle to cancel it directly.
        val cancellation = provided ?: AndroidHttpCancellation()
        active.add(cancellation)
        try {
            operation(cancellation)
        } finally {
            // Removing the handle in finally, whether the operation returned or threw, keeps the
            // set from growing and keeps cancelPending away from finished calls.
            active.remove(cancellation)
        }
    }

    override fun cancelPending() {
        // Cancels only the handles in this snapshot; requests that start afterwards are not
        // affected.
        active.toList().forEach(AndroidHttpCancellation::cancel)
    }
}

/** The player id, once it is a canonical UUID, so it stays one path segment. */
private fun String.checked(): String = also { require(isCanonicalPlayerUuid(it)) { "invalid_player_id" } }
