/*
 * Opens a table chosen from a list row by passing the row's id to the store.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClosedTable
import app.velvilin.android.session.AndroidPersonalTablesStore

private suspend fun openRowTableFromList(store: AndroidPersonalTablesStore, row: AndroidClosedTable) {
    store.open(row.id)
}
