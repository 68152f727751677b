/*
 * Forwards a response string for the table with the given id to the store.
 */
package app.velvilin.android.ui

import app.velvilin.android.session.AndroidPersonalTablesStore

private suspend fun respondToTable(store: AndroidPersonalTablesStore, id: String, response: String) {
    store.respond(id, response)
}
