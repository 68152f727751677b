/*
 * Suspending storage for game snapshots: save one, or load all for a user.
 */
package app.velvilin.shared

interface SportsMafiaGameRepository {
    suspend fun saveGame(game: SportsMafiaGameSnapshot)
    suspend fun loadGames(userId: String): List<SportsMafiaGameSnapshot>
}
