/*
 * Holds the screen state of a history import: the current job, a working flag, the logins still
 * needed and an error message.
 */
package app.velvilin.android.session

import app.velvilin.android.network.AndroidHistoryImportJob
import app.velvilin.android.network.AndroidHistoryImportStatus

data class AndroidHistoryImportState(
    val job: AndroidHistoryImportJob? = null,
    val isWorking: Boolean = false,
    val requiresMafiaUniverseLogin: Boolean = false,
    val requiresVelviLinLogin: Boolean = false,
    val errorMessage: String? = null,
) {
    /**
     * True once the job reached preview or is published; false when there is no job.
     */
    val isPreviewReady: Boolean
        get() = job?.status == AndroidHistoryImportStatus.PREVIEW_READY ||
            job?.status == AndroidHistoryImportStatus.PUBLISHED
}
