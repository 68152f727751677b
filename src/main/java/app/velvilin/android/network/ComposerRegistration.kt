/*
 * Registration record with a required nickname and a nullable avatar URL.
 */
package app.velvilin.android.network

data class ComposerRegistration(
    val nickname: String,
    val avatarUrl: String?,
)
