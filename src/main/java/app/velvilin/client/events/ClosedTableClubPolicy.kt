/*
 * Tracks which club a closed-table event belongs to. A selection starts from the home club, is
 * replaced when the user picks a club from the directory, and is checked against that directory
 * before submit. Club ids match trimmed and case-insensitively, and only active, connected clubs
 * with non-blank ids can be chosen.
 */
package app.velvilin.client.events

object ClosedTableClubPolicy {
    fun initialSelection(homeClubId: String?): ClosedTableClubSelection {
        // A blank or whitespace-only id becomes null, so "  " starts with no club selected rather
        // than one that can never match.
        val normalized = homeClubId.nonEmptyOrNull()
        return ClosedTableClubSelection(normalized, normalized, isManualSelection = false)
    }

    fun updateHomeClub(
        selection: ClosedTableClubSelection,
        homeClubId: String?,
    ): ClosedTableClubSelection {
        val normalized = homeClubId.nonEmptyOrNull()
        val retainsManualChoice = selection.isManualSelection
        // A manual pick survives a home-club change; otherwise the selection follows the new home
        // club.
        return selection.copy(
            selectedClubId = if (retainsManualChoice) selection.selectedClubId else normalized,
            homeClubId = normalized,
        )
    }

    fun selectClub(
        selection: ClosedTableClubSelection,
        clubId: String,
        directory: List<ClosedTableClub>,
    ): ClosedTableClubSelection? {
        if (clubId.isBlank()) return null
        // The stored id keeps the directory's own spelling, so picking "club1" stores " Club1 " if
        // the directory lists it that way; when nothing matches, the caller gets null.
        val selected = directory.firstOrNull {
            it.id.isNotBlank() && it.isActive && it.isConnected && it.id.sameClubId(clubId)
        } ?: return null
        return selection.copy(
            selectedClubId = selected.id,
            isManualSelection = true,
        )
    }

    fun options(
        homeClub: ClosedTableClub?,
        directory: List<ClosedTableClub>,
    ): List<ClosedTableClubOption> {
        val options = directory
            .filter { it.isActive && it.isConnected && it.id.isNotBlank() }
            .distinctBy { it.id.trim().lowercase() }
            .map {
                ClosedTableClubOption(
                    id = it.id,
                    name = it.name,
                    city = it.city,
                    isHomeClub = homeClub?.id?.sameClubId(it.id) == true,
                    isSelectable = true,
                )
            }
            .toMutableList()
        // A home club that is inactive or disconnected is still listed, marked as home but not
        // supporting closed tables.
        if (homeClub != null && homeClub.id.isNotBlank() && options.none { it.id.sameClubId(homeClub.id) }) {
            options += ClosedTableClubOption(homeClub.id, homeClub.name, homeClub.city, true, false)
        }
        return options.sortedBy { it.name.lowercase() }
    }

    fun search(options: List<ClosedTableClubOption>, query: String?): List<ClosedTableClubOption> {
        val needle = query.orEmpty().trim().lowercase()
        if (needle.isEmpty()) return options
        return options.filter {
            it.name.lowercase().contains(needle) || it.city.lowercase().contains(needle)
        }
    }

    fun canSubmit(
        selection: ClosedTableClubSelection,
        directory: List<ClosedTableClub>,
    ): Boolean {
        val selectedId = selection.selectedClubId ?: return false
        // The selected club must still be choosable in the current directory, so a selected home
        // club that has gone inactive blocks submit.
        return selectedId.isNotBlank() && directory.any {
            it.id.isNotBlank() && it.isActive && it.isConnected && it.id.sameClubId(selectedId)
        }
    }

    private fun String?.nonEmptyOrNull(): String? = this?.trim()?.takeIf(String::isNotEmpty)
    private fun String.sameClubId(other: String) = trim().equals(other.trim(), ignoreCase = true)
}
