/*
 * Enumerates the states a home-screen sync indicator can take.
 */
package app.velvilin.client.playerProgress

enum class PlayerHomeSyncStatus {
    HIDDEN,
    REFRESHING,
    UPDATED,
    SAVED,
    OFFLINE,
    UNAVAILABLE,
}
