/*
 * Makes the same controller.execute call as executeJobAction, with the session token, club, job
 * and cookie.
 */
package app.velvilin.android.ui

import app.velvilin.android.session.AndroidHistoryImportController
import app.velvilin.android.session.AndroidSession

private suspend fun executeJobCopyAction(
    controller: AndroidHistoryImportController,
    session: AndroidSession,
    clubId: String,
    jobId: String,
    cookie: String,
) =
    controller.execute(session.token, clubId, jobId, cookie)
