/*
 * Closes the edit model when its Compose DisposableEffect is disposed, such as on leaving
 * composition or when its keys change.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.DisposableEffectResult

internal class AndroidEventAnnouncementEditDisposable(
    private val model: AndroidEventAnnouncementEditModel,
) : DisposableEffectResult {
    override fun dispose() = model.close()
}
