/*
 * Renders a club's hall of fame as text lines. It shows a loading line while awards is null and a
 * placeholder when awards and seasons are both empty. Otherwise it shows up to three season lines
 * followed by up to five award lines, each built by the two formatters below.
 */
package app.velvilin.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.velvilin.android.network.AndroidClubAward
import app.velvilin.android.network.AndroidClubSeason

@Composable
fun AndroidRatingClubHallRows(awards: List<AndroidClubAward>?, seasons: List<AndroidClubSeason>?) {
    when {
        awards == null -> Text("Загружаем награды.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // A non-empty seasons list alone still reaches the else branch.
        awards.isEmpty() && (seasons == null || seasons.isEmpty()) -> {
            Text("Наград пока нет.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        else -> {
            seasons.orEmpty().take(3).forEach { season ->
                Text(clubSeasonLine(season), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            awards.take(5).forEach { award ->
                Text(clubAwardLine(award), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Blank fields are dropped, so year A, a blank title and winner B give "A · победитель B".
 */
fun clubSeasonLine(season: AndroidClubSeason): String {
    val parts = listOfNotNull(
        season.year.takeIf { it.isNotBlank() },
        season.title.takeIf { it.isNotBlank() },
        season.winner.takeIf { it.isNotBlank() }?.let { winner -> "победитель $winner" },
    )
    return parts.joinToString(" · ")
}

fun clubAwardLine(award: AndroidClubAward): String = if (award.season.isBlank()) {
    award.title
} else {
    "${award.title} · ${award.season}"
}
