/*
 * Holds the closed-club directory list, starting empty and loading with no error.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidHomeClubOption

internal data class AndroidClosedClubDirectoryState(
    val clubs: List<AndroidHomeClubOption> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
