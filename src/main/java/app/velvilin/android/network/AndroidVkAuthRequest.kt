/*
 * Immutable value pairing a state and verifier with the redirect and authorize URLs.
 */
package app.velvilin.android.network

data class AndroidVkAuthRequest(
    val state: String,
    val codeVerifier: String,
    val redirectUri: String,
    val authorizeUrl: String,
)
