/*
 * Immutable description of one composer destination, with provider, availability, target kind and
 * optional city.
 */
package app.velvilin.android.network

data class ComposerDestination(
    val id: String,
    val label: String,
    val provider: String,
    val available: Boolean,
    val targetKind: String = "group",
    val city: String? = null,
)
