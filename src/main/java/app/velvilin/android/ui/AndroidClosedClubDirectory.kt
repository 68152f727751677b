/*
 * Loads the club directory and exposes it as a `StateFlow` of clubs, loading flag and error.
 * `load()` first marks loading and clears any earlier error, then runs the fetch on the IO
 * dispatcher. It then replaces the whole state with either the fetched clubs or a fixed error
 * message. `sharedClub` maps a fetched option into a `ClosedTableClub`.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidHomeClubOption
import app.velvilin.android.network.fetchHomeClubDirectory
import app.velvilin.client.events.ClosedTableClub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

internal class AndroidClosedClubDirectory(
    private val fetch: () -> Result<List<AndroidHomeClubOption>> = ::fetchHomeClubDirectory,
) {
    private val mutableState = MutableStateFlow(AndroidClosedClubDirectoryState())
    val state: StateFlow<AndroidClosedClubDirectoryState> = mutableState.asStateFlow()

    suspend fun load() {
        mutableState.value = mutableState.value.copy(loading = true, error = null)
        // `fetch` returns a `Result`, so a failure arrives here as a value and is handled by the
        // branch below.
        val result = withContext(Dispatchers.IO) { fetch() }
        mutableState.value = if (result.isSuccess) {
            AndroidClosedClubDirectoryState(clubs = result.getOrThrow(), loading = false)
        } else {
            AndroidClosedClubDirectoryState(
                error = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u043a\u043b\u0443\u0431\u044b. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439 \u0435\u0449\u0451 \u0440\u0430\u0437.",
                loading = false,
            )
        }
    }
}

/**
 * `isActive` is always true for mapped clubs, while `connected` carries through as
 * `isConnected`.
 */
internal fun AndroidHomeClubOption.sharedClub(): ClosedTableClub =
    ClosedTableClub(id = id, name = name, city = city, isActive = true, isConnected = connected)
