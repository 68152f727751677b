/*
 * Renders the guest home's club section: up to three clubs from the leaderboards as a rating list,
 * otherwise an info card saying why none appear.
 */
package app.velvilin.android.ui

import androidx.compose.runtime.Composable
import app.velvilin.android.network.AndroidStatsLeaderboards
import app.velvilin.android.network.velvilinClubs

@Composable
fun AndroidHomeGuestClubs(leaderboards: AndroidStatsLeaderboards?) {
    // Null leaderboards become an empty list, so only loaded, non-empty results reach the rating
    // row.
    val clubs = leaderboards?.velvilinClubs.orEmpty().take(3)
    if (clubs.isNotEmpty()) {
        AndroidRatingRowList("Клубы VelviLin", clubs)
        return
    }

    // No leaderboards yet means they are still loading; an empty result means there are no clubs.
    if (leaderboards == null) {
        EmptyInfoCard("Клубы VelviLin", "Загружаем клубы и рейтинг.")
    } else {
        EmptyInfoCard("Клубы VelviLin", "Сейчас нет публичных клубов.")
    }
}
