package app.velvilin.android.session

import java.net.URI

fun preferredProfileAvatar(accountAvatar: String?, playerAvatar: String?): String {
  val account = accountAvatar.cleanAvatar()
  val player = playerAvatar.cleanAvatar()
  // A value URI cannot parse gives null here, so it never counts as a built-in avatar.
  val accountPath = runCatching { URI(account).path }.getOrNull()
  // A built-in profile avatar on the account always wins over the player's avatar.
  return when {
    accountPath?.startsWith("/assets/profile-avatars/") == true -> account
    player.isNotBlank() -> player
    else -> account
  }
}

/**
 * Null, blank, or the literal text "null" all become empty.
 */
private fun String?.cleanAvatar(): String =
  this?.trim().orEmpty().takeUnless { it == "null" }.orEmpty()
