package app.velvilin.android.network

/** Номинация клубной истории. */
data class AndroidHistoryNomination(val id: String, val name: String, val label: String)
