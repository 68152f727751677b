/*
 * Calls cancelPending on the store when the enclosing DisposableEffect is disposed, which happens
 * when the effect leaves composition or its keys change.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.DisposableEffectResult

import app.velvilin.android.session.AndroidPersonalTablesStore

/** Scope teardown / lifecycle cleanup (DisposableEffect onDispose). */
private class CancelPendingOnDispose(
    private val store: AndroidPersonalTablesStore,
) : DisposableEffectResult {
    override fun dispose() {
        store.cancelPending()
    }
}
