/*
 * Immutable value pairing an auth code with its verifier, redirect URI and device id.
 */
package app.velvilin.android.network

data class AndroidVkAuthCode(
    val code: String,
    val codeVerifier: String,
    val redirectUri: String,
    val deviceId: String,
)
