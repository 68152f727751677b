/*
 * The signed-in player's follow of another player and the follower-notification privacy setting,
 * their parsers, and the repository that loads and changes them.
 */
package app.velvilin.android.network

import org.json.JSONObject

data class AndroidPlayerFollow(
    val playerId: String,
    val following: Boolean,
    val canFollow: Boolean,
    val notifyOpenEvents: Boolean,
    val notifyAchievements: Boolean,
    val nickname: String? = null,
    val avatarUrl: String? = null,
)

data class AndroidFollowPrivacy(val allowFollowerNotifications: Boolean)

interface AndroidPlayerFollowRepository {
    suspend fun follow(playerId: String, cancellation: AndroidHttpCancellation? = null): AndroidPlayerFollow

    suspend fun setFollow(
        playerId: String,
        notifyOpenEvents: Boolean,
        notifyAchievements: Boolean,
        cancellation: AndroidHttpCancellation? = null,
    ): AndroidPlayerFollow

    suspend fun unfollow(playerId: String, cancellation: AndroidHttpCancellation? = null): AndroidPlayerFollow

    suspend fun list(cancellation: AndroidHttpCancellation? = null): List<AndroidPlayerFollow>

    suspend fun privacy(cancellation: AndroidHttpCancellation? = null): AndroidFollowPrivacy

    suspend fun setPrivacy(allow: Boolean, cancellation: AndroidHttpCancellation? = null): AndroidFollowPrivacy

    /** Cancels the requests in flight. */
    fun cancelPending()
}

/** Entries of the follow list are followed by definition, so [listed] marks them following. */
internal fun parseAndroidPlayerFollow(json: JSONObject, listed: Boolean = false) = AndroidPlayerFollow(
    playerId = json.getString("playerId"),
    following = listed || json.optBoolean("following"),
    canFollow = json.optBoolean("canFollow"),
    notifyOpenEvents = json.optBoolean("notifyOpenEvents"),
    notifyAchievements = json.optBoolean("notifyAchievements"),
    nickname = json.optString("nickname").trim().takeIf { it.isNotEmpty() && it != "null" },
    avatarUrl = json.optString("avatarUrl").trim().takeIf { it.isNotEmpty() && it != "null" },
)

internal fun parseAndroidFollowPrivacy(json: JSONObject) =
    AndroidFollowPrivacy(json.optBoolean("allowFollowerNotifications"))
