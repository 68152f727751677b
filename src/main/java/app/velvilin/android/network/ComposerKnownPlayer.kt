/*
 * Player record with a derived nickname picked from three optional name fields.
 */
package app.velvilin.android.network

data class ComposerKnownPlayer(
    val id: String,
    val canonicalName: String?,
    val nickname: String?,
    val displayName: String?,
    val avatarUrl: String?,
) {
    /**
     * First non-blank of canonicalName, nickname, displayName, trimmed; e.g. null, "  ", " Ann "
     * gives "Ann", and all blank gives null.
     */
    val preferredNickname: String?
        get() = listOf(canonicalName, nickname, displayName)
            .firstOrNull { !it.isNullOrBlank() }
            ?.trim()
}
