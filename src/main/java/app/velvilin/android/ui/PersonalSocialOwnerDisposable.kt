/*
 * Lets a Compose disposable effect cancel the owner's pending work when it leaves composition, and
 * does nothing when the owner is null.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.DisposableEffectResult
import app.velvilin.android.session.AndroidPersonalSocialOwner

/** Cancels the owner's pending work when the effect is disposed. */
internal class PersonalSocialOwnerDisposable(
    private val personalSocialOwner: AndroidPersonalSocialOwner?
) : DisposableEffectResult {
    override fun dispose() {
        personalSocialOwner?.cancelPending()
    }
}
