/*
 * Insight summary: collection status, scope, game counts and the parsed items.
 */
package app.velvilin.android.network

data class AndroidGameInsights(
    val status: String,
    val scope: String,
    val minimumGames: Int,
    val completedGames: Int,
    val items: List<AndroidGameInsight>,
)
