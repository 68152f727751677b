/*
 * Stores player progress snapshots keyed by a cache identity together with a player id; load may
 * yield null.
 */
package app.velvilin.android.session

import app.velvilin.client.playerProgress.PlayerProgressSnapshot

interface AndroidPlayerProgressCache {
    fun load(cacheIdentity: String, playerId: String): PlayerProgressSnapshot?
    fun save(cacheIdentity: String, playerId: String, progress: PlayerProgressSnapshot)
}
