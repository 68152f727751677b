/*
 * A no-op progress cache where load always returns null and save discards the snapshot.
 */
package app.velvilin.android.session

import app.velvilin.client.playerProgress.PlayerProgressSnapshot

object EmptyAndroidPlayerProgressCache : AndroidPlayerProgressCache {
    override fun load(cacheIdentity: String, playerId: String): PlayerProgressSnapshot? = null
    override fun save(cacheIdentity: String, playerId: String, progress: PlayerProgressSnapshot) = Unit
}
