/*
 * Routes a VK sign-in result either to account linking, where by default it is stored in the
 * bridge's proof state, or to normal login through persist or a failure message.
 */
package app.velvilin.android

import app.velvilin.android.session.AndroidSession

fun deliverVkSignIn(
    linkProof: Boolean,
    result: Result<AndroidSession>,
    persist: (AndroidSession) -> Unit,
    onLoginFailure: (String) -> Unit,
    onLinkProof: (Result<String?>) -> Unit = { AndroidAccountLinkBridge.proof.value = it },
) {
    if (linkProof) {
        // On success only the session token is passed on; on failure the original exception is
        // kept.
        onLinkProof(result.fold(onSuccess = { Result.success(it.token) }, onFailure = { Result.failure(it) }))
    } else result.fold(
        onSuccess = persist,
        onFailure = { onLoginFailure("Не удалось войти через VK ID") },
    )
}
