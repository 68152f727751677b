/*
 * Bundles event identifiers and a title as serializable data; formatId defaults to null when
 * omitted.
 */
package app.velvilin.shared

import kotlinx.serialization.Serializable

@Serializable
data class SportsMafiaEventContext(
    val eventId: String,
    val clubId: String,
    val formatId: String? = null,
    val lineupId: String,
    val preparedGameId: String,
    val title: String,
)
