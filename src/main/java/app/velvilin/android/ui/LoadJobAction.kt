/*
 * Loads one club's import job through the controller, authorizing with the session token.
 */
package app.velvilin.android.ui

import app.velvilin.android.session.AndroidHistoryImportController
import app.velvilin.android.session.AndroidSession

private suspend fun loadJobAction(
    controller: AndroidHistoryImportController,
    session: AndroidSession,
    clubId: String,
    jobId: String,
) =
    controller.load(session.token, clubId, jobId)
