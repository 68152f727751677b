/*
 * Defines five app tabs, each pairing a visible Russian title, a test tag string and a filled
 * Material icon.
 */
package app.velvilin.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.School
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.enums.EnumEntries

enum class AndroidAppTab(val title: String, val testTag: String, val icon: ImageVector) {
    Home("Главная", "tab_home", Icons.Filled.Home),
    Rating("Рейтинг", "tab_rating", Icons.Filled.BarChart),
    Games("Игры", "tab_games", Icons.Filled.DateRange),
    Training("Обучение", "tab_training", Icons.Filled.School),
    Profile("Профиль", "tab_profile", Icons.Filled.Person),
    ;

    companion object {
        /** Порядок вкладок как в iOS: Главная, Рейтинг, Игры, Обучение, Профиль. */
        val iosOrder: EnumEntries<AndroidAppTab> = entries
    }
}
