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

/** True for a UUID in its 8-4-4-4-12 hex form, in either letter case, with nothing around it. */
fun isCanonicalPlayerUuid(value: String): Boolean =
    Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}").matches(value)
