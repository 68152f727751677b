package app.velvilin.android.ui

import app.velvilin.android.network.EventPosterRenderDetails

// Deferred poster render used while creating the event.
internal fun AndroidEventComposerModel.createPosterRender(
    details: EventPosterRenderDetails
): suspend () -> ByteArray = {
    repository.renderPoster(clubId, details)
}
