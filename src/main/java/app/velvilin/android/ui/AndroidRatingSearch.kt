/*
 * Shows the rating search box, handing query and onQuery to VelviLinField under test tag
 * rating_search.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
fun AndroidRatingSearch(query: String, onQuery: (String) -> Unit) {
    VelviLinField(query, onQuery, modifier = Modifier.testTag("rating_search"), label = "Поиск")
}
