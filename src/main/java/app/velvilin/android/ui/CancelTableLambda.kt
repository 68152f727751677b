/*
 * Cancels a closed table by handing its id to the personal tables store.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidClosedTable
import app.velvilin.android.session.AndroidPersonalTablesStore

private suspend fun cancelTable(store: AndroidPersonalTablesStore, table: AndroidClosedTable) {
    store.cancel(table.id)
}
