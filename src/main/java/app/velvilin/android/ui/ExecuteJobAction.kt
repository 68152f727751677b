/*
 * Runs one club's import job through the controller, passing the session token and the given
 * cookie string.
 */
package app.velvilin.android.ui

import app.velvilin.android.session.AndroidHistoryImportController
import app.velvilin.android.session.AndroidSession

internal suspend fun importWithCookie(
    controller: AndroidHistoryImportController,
    session: AndroidSession,
    clubId: String,
    jobId: String,
    cookie: String,
) =
    controller.execute(session.token, clubId, jobId, cookie)
