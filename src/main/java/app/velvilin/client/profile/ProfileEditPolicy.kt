/*
 * Validates profile edits and picks an avatar URL. Blank values and the literal text "null" count
 * as absent, and the account URL wins only when its path is under the profile-avatars assets.
 * Otherwise the player URL is used, falling back to the account URL.
 */
package app.velvilin.client.profile

internal object ProfileEditPolicy {
    fun nicknameValid(value: String): Boolean = value.trim().isNotEmpty()

    fun normalizedOptional(value: String?): String? =
        value?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

    fun preferredAvatar(account: String?, player: String?, accountPath: String?): String? {
        val accountUrl = normalizedOptional(account)
        if (
            accountUrl != null &&
            accountPath?.startsWith("/assets/profile-avatars/") == true
        ) return accountUrl
        return normalizedOptional(player) ?: accountUrl
    }
}
