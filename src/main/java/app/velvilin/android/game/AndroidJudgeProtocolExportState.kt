/*
 * Immutable UI state: loading flag, error text and pending share URI.
 */
package app.velvilin.android.game

import android.net.Uri

internal data class AndroidJudgeProtocolExportState(
    val loading: Boolean = false,
    val error: String? = null,
    val shareUri: Uri? = null,
)
