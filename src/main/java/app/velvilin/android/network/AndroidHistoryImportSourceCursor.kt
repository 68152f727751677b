/*
 * Holds the import source position, with defaults that turn absent fields into false or empty
 * lists.
 */
package app.velvilin.android.network

data class AndroidHistoryImportSourceCursor(
    val fullTournamentResults: Boolean = false,
    val explicitTournamentIds: List<String> = emptyList(),
    val gameNumbers: List<Int> = emptyList(),
)
