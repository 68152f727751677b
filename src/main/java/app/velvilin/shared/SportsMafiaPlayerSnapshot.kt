/*
 * Carries one player's serializable game state: identity, role, alive flag, seat and optional foul
 * counts.
 */
package app.velvilin.shared

import kotlinx.serialization.Serializable

/**
 * The annotation has kotlinx.serialization generate this class's serializer.
 */
@Serializable
data class SportsMafiaPlayerSnapshot(
    val id: String,
    val sourceUserId: String?,
    val name: String,
    val role: SportsMafiaRole,
    val isAlive: Boolean,
    val seatNumber: Int,
    val fouls: Int?,
    val technicalFouls: Int?,
    val smallTechnicalFouls: Int?,
    val bigTechnicalFouls: Int?
)
