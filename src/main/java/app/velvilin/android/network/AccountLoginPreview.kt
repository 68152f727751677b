/*
 * Immutable value carrying a source account's ID, nickname and an already-linked flag; equality
 * compares all three.
 */
package app.velvilin.android.network

data class AccountLoginPreview(
    val sourceUserId: String,
    val sourceNickname: String,
    val alreadyLinked: Boolean,
)
