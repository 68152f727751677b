package app.velvilin.android.ui

import app.velvilin.android.network.EventPosterRenderDetails

// Deferred poster render used for the dynamic poster preview.
internal fun AndroidEventComposerModel.previewPosterRender(
    details: EventPosterRenderDetails
): suspend () -> ByteArray = {
    repository.renderPoster(clubId, details)
}
