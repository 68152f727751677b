/*
 * When its effect is disposed, calls whatever callback the State holds at that moment with false,
 * marking the details hidden.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class DetailsVisibilityDisposer(
    private val detailsVisibility: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        detailsVisibility.value(false)
    }
}
