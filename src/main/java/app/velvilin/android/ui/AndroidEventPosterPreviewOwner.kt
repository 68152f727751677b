/*
 * Caches the bytes of the latest poster render and ties each render to a revision number. A new
 * render, or invalidate, cancels the job of the render before it and bumps the revision, so bytes
 * from an older call are never stored. preparedData reuses the cached bytes when the details are
 * equal and renders again otherwise.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.EventPosterRenderDetails
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

/** One task-scoped poster render owner. Only the newest task may publish bytes. */
internal class AndroidEventPosterPreviewOwner {
    /**
     * Incremented by every render and invalidate; a render may store its result only while the
     * revision still matches its own generation.
     */
    private var revision: Long = 0L
    private var task: Job? = null
    private var renderedFor: EventPosterRenderDetails? = null
    private var renderedBytes: ByteArray? = null

    fun invalidate() {
        revision += 1L
        task?.cancel()
        task = null
        renderedFor = null
        renderedBytes = null
    }

    suspend fun render(
        details: EventPosterRenderDetails,
        renderer: suspend () -> ByteArray,
    ): ByteArray {
        // Cancels the previous render and claims a new generation before running the renderer; the
        // cache is cleared so stale bytes cannot be reused meanwhile.
        task?.cancel()
        val generation = revision + 1L
        revision = generation
        task = coroutineContext[Job]
        renderedFor = null
        renderedBytes = null
        try {
            val bytes = renderer()
            coroutineContext.ensureActive()
            // If invalidate or another render ran while the renderer was suspended, the revision
            // has moved on and this result is thrown away.
            if (generation != revision) throw CancellationException("stale_poster_preview")
            renderedFor = details
            renderedBytes = bytes
            return bytes
        } finally {
            // Only the newest generation clears task. If A has generation 1 and B has generation
            // 2, A's finally sees 1 ≠ 2 and leaves task pointing at B.
            if (generation == revision) task = null
        }
    }

    suspend fun preparedData(
        details: EventPosterRenderDetails,
        renderer: suspend () -> ByteArray,
    ): ByteArray =
        if (renderedFor == details && renderedBytes != null) renderedBytes!!
        else render(details, renderer)
}
