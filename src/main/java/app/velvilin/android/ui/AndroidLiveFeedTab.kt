/*
 * Lists the three tabs of a live game feed, each pairing its visible label with a UI test tag.
 */
package app.velvilin.android.ui

enum class AndroidLiveFeedTab(
    val title: String,
    val testTag: String
) {
    Protocol(
        title = "Протокол",
        testTag = "games_live_tab_protocol"
    ),
    Table(
        title = "Стол",
        testTag = "games_live_tab_table"
    ),
    Viewer(
        title = "Зритель",
        testTag = "games_live_tab_viewer"
    )
}
