/*
 * Lifecycle of a session's selected key: none, loading, loaded or failed.
 */
package app.velvilin.client.resources

enum class ResourcePhase { UNSELECTED, LOADING, LOADED, FAILED }
