/*
 * Talks to the club week-demo backend over HTTP: it trades a link token for a session, checks that
 * the session still works, and reads, saves and deletes games tagged with revision numbers. Every
 * call builds a fresh VelviLinHttp client, and authenticated calls pass a lambda that returns
 * the session token. connect yields the session that the other methods take. saveGame and
 * deleteGame send a revision that the caller got from gameRevision or deleteTarget, and they
 * return the revision the server reports back.
 */
package app.velvilin.android.game

import android.content.Context
import android.os.Build
import app.velvilin.android.network.VelviLinHttp
import app.velvilin.android.network.velviLinBackendUrl
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaSnapshotCodec
import org.json.JSONObject

class AndroidWeekDemoAccess(
    private val baseUrl: String = velviLinBackendUrl("https://backend.example")
) {
    // Reuses the stored session while the server still accepts it, otherwise exchanges the link token again.
    fun connect(linkToken: String, context: Context): AndroidWeekDemoSession {
        // The store is created for each call from the given context, and entries are keyed by the
        // link token.
        val sessions = AndroidWeekDemoSessionStore(context)
        val restored = sessions.load(linkToken)
        // isActive treats any failure as inactive, so a network error also leads to a new
        // exchange.
        if (restored != null && isActive(restored)) {
            return restored
        }
        // The new session overwrites the stored one for this link token before it is returned.
        val session = exchange(linkToken)
        sessions.save(linkToken, session)
        return session
    }

    fun exchange(linkToken: String): AndroidWeekDemoSession {
        val exchange = JSONObject(
            VelviLinHttp(baseUrl).postJson(
                "/v1/club/week-demo/exchange",
                JSONObject()
                    .put("token", linkToken)
                    .put("platform", "android")
                    .put("deviceName", Build.MODEL.take(100))
                    .put("appVersion", "0.3.22")
            )
        )
        // org.json getString throws JSONException when a field is missing, so an incomplete
        // exchange or /me reply aborts the whole call.
        val sessionToken = exchange.getString("sessionToken")
        val me = JSONObject(
            VelviLinHttp(baseUrl, { sessionToken }).get("/v1/club/week-demo/me")
        )
        return AndroidWeekDemoSession(
            token = sessionToken,
            grantId = me.getString("grantId"),
            clubName = me.getString("clubName"),
            expiresAt = me.getString("expiresAt")
        )
    }

    /**
     * The response body is ignored, and only whether the GET throws matters.
     */
    fun isActive(session: AndroidWeekDemoSession): Boolean = runCatching {
        VelviLinHttp(baseUrl, { session.token }).get("/v1/club/week-demo/me")
    }.isSuccess

    fun gameRevision(session: AndroidWeekDemoSession, gameId: String): Int {
        val response = runCatching {
            VelviLinHttp(baseUrl, { session.token })
                .get("/v1/club/week-demo/games/$gameId")
        }.getOrElse { error ->
            // A game the server does not know yet starts at revision 0.
            if (error.message.orEmpty().contains("club_week_demo_game_not_found")) {
                // This is a non-local return out of the getOrElse lambda, so it skips the JSON
                // parsing and the canEdit check.
                return 0
            }
            throw error
        }
            .let(::JSONObject)
            .getJSONObject("game")
        // A missing canEdit reads as false, so the check throws an IllegalStateException carrying
        // this message.
        check(response.optBoolean("canEdit")) {
            "club_week_demo_game_owned_by_another_device"
        }
        return response.getInt("revision")
    }

    fun deleteTarget(session: AndroidWeekDemoSession, gameId: String): AndroidWeekDemoDeleteTarget {
        val game = runCatching {
            VelviLinHttp(baseUrl, { session.token })
                .get("/v1/club/week-demo/games/$gameId")
        }.getOrElse { error ->
            if (error.message.orEmpty().contains("club_week_demo_game_not_found")) {
                // An unknown game counts as editable and not completed at revision 0.
                return AndroidWeekDemoDeleteTarget(revision = 0, canEdit = true, completed = false)
            }
            throw error
        }
            .let(::JSONObject)
            .getJSONObject("game")
        // Unlike gameRevision, this does not throw when canEdit is false, and the caller decides
        // from the flags.
        return AndroidWeekDemoDeleteTarget(
            revision = game.getInt("revision"),
            canEdit = game.optBoolean("canEdit"),
            completed = game.optBoolean("completed")
        )
    }

    fun deleteGame(
        session: AndroidWeekDemoSession,
        gameId: String,
        revision: Int
    ): Int {
        val receipt = JSONObject(
            VelviLinHttp(baseUrl, { session.token }).deleteJson(
                "/v1/club/week-demo/games/$gameId",
                JSONObject().put("revision", revision)
            )
        )
        // The receipt must echo the same id with deleted set to true, or an IllegalStateException
        // is thrown.
        check(receipt.optString("id") == gameId && receipt.optBoolean("deleted")) {
            "club_week_demo_delete_receipt_invalid"
        }
        return receipt.getInt("revision")
    }

    fun saveGame(
        session: AndroidWeekDemoSession,
        snapshot: SportsMafiaGameSnapshot,
        revision: Int
    ): Int {
        val snapshotJson = JSONObject(SportsMafiaSnapshotCodec.encodeSnapshot(snapshot))
        // A JSON null becomes Kotlin null, and org.json put with a null value removes the key, so
        // winningTeam is left out of the body.
        val winningTeam = snapshotJson.takeUnless { it.isNull("winningTeam") }?.optString("winningTeam")
        // completed is true only when the current phase is Result.
        return JSONObject(
            VelviLinHttp(baseUrl, { session.token }).putJson(
                "/v1/club/week-demo/games/${snapshot.id}",
                JSONObject()
                    .put("revision", revision)
                    .put("title", snapshot.title)
                    .put("completed", snapshot.currentPhase == SportsMafiaPhase.Result)
                    .put("winningTeam", winningTeam)
                    .put("snapshot", snapshotJson)
            )
        ).getInt("revision")
    }
}
