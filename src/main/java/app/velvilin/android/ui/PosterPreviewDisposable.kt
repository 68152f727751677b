/*
 * Cleanup for the poster preview effect: leaving the composition invalidates the current animation
 * token and cancels any animation job still running.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class PosterPreviewDisposable(
    private val animationToken: MutableIntState,
    private val animationJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Bumping the token lets code that holds an older token notice it has been superseded.
        animationToken.intValue += 1
        animationJob.value?.cancel()
    }
}
