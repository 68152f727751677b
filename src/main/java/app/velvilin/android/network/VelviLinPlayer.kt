package app.velvilin.android.network

/**
 * Only id and name are required; subtitle and mafiaUniverseId may be null.
 */
data class VelviLinPlayer(
    val id: String,
    val name: String,
    val subtitle: String?,
    val mafiaUniverseId: String?,
)
