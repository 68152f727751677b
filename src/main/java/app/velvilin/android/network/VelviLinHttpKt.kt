/*
 * Exposes ClientHttpPolicy's authorization header builder as a top-level function.
 */
@file:JvmName("VelviLinHttpKt")

package app.velvilin.android.network

import app.velvilin.client.http.ClientHttpPolicy

fun authorizationHeader(token: String?): String? = ClientHttpPolicy.authorizationHeader(token)

/** The backend address: the system property velvilin.backendUrl, or [default] when blank/absent. */
fun velviLinBackendUrl(default: String): String =
    System.getProperty("velvilin.backendUrl")?.takeIf { it.isNotBlank() } ?: default
