/*
 * Error state of the last history load: none, not found, or unavailable.
 */
package app.velvilin.client.history

enum class HistoryIssue { NONE, NOT_FOUND, UNAVAILABLE }
