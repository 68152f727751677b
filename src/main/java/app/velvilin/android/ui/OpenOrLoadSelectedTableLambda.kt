/*
 * Opens the table whose id is held in the selected-table state, or loads the store's tables when
 * nothing is selected.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.MutableState

import app.velvilin.android.session.AndroidPersonalTablesStore

private suspend fun openOrLoadSelectedTable(store: AndroidPersonalTablesStore, selectedTable: MutableState<String?>) {
    val selected = selectedTable.value
    // The state is read once into a local, so the null check and the open call use the same id.
    if (selected != null) {
        store.open(selected)
    } else {
        store.load()
    }
}
