/*
 * Maps the shared game's phases, roles and winning teams to Russian display labels and palette
 * colors, and decides whether a seat's role may be shown yet.
 */
package app.velvilin.android.game

import androidx.compose.ui.graphics.Color
import app.velvilin.android.ui.androidMafiaRolePalette
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaRole
import app.velvilin.shared.SportsMafiaWinningTeam

/**
 * The when has no else branch, so a new phase constant will not compile until it gets a label
 * here.
 */
internal fun phaseTitle(phase: SportsMafiaPhase): String =
    when (phase) {
        SportsMafiaPhase.Setup -> "Подготовка"
        SportsMafiaPhase.RoleAssignment -> "Раздача ролей"
        SportsMafiaPhase.Agreement -> "Договорка"
        SportsMafiaPhase.FreeSeating -> "Свободная посадка"
        SportsMafiaPhase.DayDiscussion -> "Дневные речи"
        SportsMafiaPhase.Voting -> "Голосование"
        SportsMafiaPhase.Night -> "Ночь"
        SportsMafiaPhase.MafiaTalk -> "Мафия говорит"
        SportsMafiaPhase.ProtocolPhase -> "Последняя речь"
        SportsMafiaPhase.Result -> "Результат"
    }

/**
 * Outside RoleAssignment every role is visible; during it only listed seats are, and a null list
 * counts as empty. Example: phase RoleAssignment, list [1, 3], seat 2 gives false.
 */
internal fun roleIsVisible(
    game: SportsMafiaGameSnapshot,
    seatNumber: Int,
): Boolean =
    game.currentPhase != SportsMafiaPhase.RoleAssignment ||
        seatNumber in (game.assignedRoleSeatNumbers ?: emptyList())

internal fun roleTitle(role: SportsMafiaRole): String =
    when (role) {
        SportsMafiaRole.Civilian -> "Мирный"
        SportsMafiaRole.Sheriff -> "Шериф"
        SportsMafiaRole.Mafia -> "Мафия"
        SportsMafiaRole.Don -> "Дон"
    }

/**
 * The palette is keyed by the enum constant's name string, so renaming a role constant changes
 * which colors it gets.
 */
internal fun roleColor(role: SportsMafiaRole): Color {
    return androidMafiaRolePalette(role.name).foreground
}

/**
 * Uses the same name-keyed palette entry as roleColor, taking its badge surface instead of its
 * foreground.
 */
internal fun roleBadgeBackground(role: SportsMafiaRole): Color {
    return androidMafiaRolePalette(role.name).badgeSurface
}

internal fun winningTeamTitle(team: SportsMafiaWinningTeam): String =
    when (team) {
        SportsMafiaWinningTeam.Civilians -> "Победа мирных"
        SportsMafiaWinningTeam.Mafia -> "Победа мафии"
        SportsMafiaWinningTeam.Draw -> "Ничья"
    }
