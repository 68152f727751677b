/*
 * Plain enum of eight constants carrying no data or behavior.
 */
package app.velvilin.client.playerProgress

/**
 * Determines which UI to show on the player home screen.
 */
enum class PlayerHomePhase {
    SELECT_PLAYER,
    COMPLETE_PROFILE,
    LOADING,
    UNAVAILABLE,
    EMPTY,
    HISTORY_ONLY,
    FIRST_GAMES,
    READY
}
