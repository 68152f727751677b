/*
 * Holds one external-system suggestion; its title is the tournament label for one specific source
 * value and the rating label for every other source, including an empty one.
 */
package app.velvilin.android.network

data class AndroidExternalSuggestion(
    val id: String,
    val source: String,
    val externalId: String,
    val nickname: String,
    val detail: String,
) {
    val sourceTitle: String
        get() = if (source == "mafiauniverse") "Турнирная система" else "Рейтинговая система"
}
