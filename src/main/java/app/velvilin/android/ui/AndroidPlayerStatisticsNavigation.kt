/*
 * Wraps one open callback: calling it with just a player id picks the All section, while section()
 * passes any other section.
 */
package app.velvilin.android.ui

class AndroidPlayerStatisticsNavigation(
    private val open: (String, AndroidStatisticsSection) -> Unit,
) {
    operator fun invoke(playerId: String) {
        open(playerId, AndroidStatisticsSection.All)
    }
    fun section(playerId: String, section: AndroidStatisticsSection) {
        open(playerId, section)
    }
}
