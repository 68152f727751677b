/*
 * Opens a closed table row by passing its id to the personal tables store.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClosedTable
import app.velvilin.android.session.AndroidPersonalTablesStore

private suspend fun openRowTable(store: AndroidPersonalTablesStore, row: AndroidClosedTable) {
    store.open(row.id)
}
