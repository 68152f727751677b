/*
 * Suspending contract for account login links: list methods, sign in with email and password,
 * preview a token, and confirm it for a source user id.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AccountLoginPreview

interface AndroidAccountLoginLinksSource {
    suspend fun refresh()
    suspend fun methods(): List<String>
    suspend fun signIn(email: String, password: String): String
    suspend fun preview(token: String): AccountLoginPreview
    suspend fun confirm(token: String, sourceUserId: String)
}
