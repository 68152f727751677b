/*
 * Compose effect cleanup that closes the event registration controller when its DisposableEffect
 * leaves composition or its keys change.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.DisposableEffectResult

import app.velvilin.android.session.AndroidEventRegistrationController

private class AndroidEventRegistrationDisposer(
    private val registration: AndroidEventRegistrationController,
) : DisposableEffectResult {
    override fun dispose() {
        registration.close()
    }
}
