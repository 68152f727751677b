/*
 * Distinguishes fetch and stream outcomes, each either EMPTY or CACHED, plus NONE.
 */
package app.velvilin.client.live

enum class LiveIssue { NONE, FETCH_EMPTY, FETCH_CACHED, STREAM_EMPTY, STREAM_CACHED }
