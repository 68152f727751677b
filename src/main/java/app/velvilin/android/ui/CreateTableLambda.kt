/*
 * Creates a table through the store and, if it succeeds, selects the new table and closes the
 * create form.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.MutableState

import app.velvilin.android.session.AndroidPersonalTablesStore

private suspend fun createTable(
    store: AndroidPersonalTablesStore,
    clubId: String?,
    title: String,
    scheduledAt: String,
    notes: String,
    invitePlayerId: String?,
    selectedTable: MutableState<String?>,
    createOpen: MutableState<Boolean>,
) {
    // A null invite player id is passed to the store as an empty string.
    val table = store.create(clubId ?: return, title, scheduledAt, notes, invitePlayerId ?: "")
    // A null result leaves both states unchanged, so the form stays open and the previous
    // selection is kept.
    if (table != null) {
        selectedTable.value = table.id
        createOpen.value = false
    }
}
