/*
 * Replaces one club's events in a catalog with a fresh list, keeping other clubs' events and
 * dropping repeated club-and-id pairs.
 */
package app.velvilin.android.game

import app.velvilin.android.network.AndroidJudgeEvent

internal fun mergeClubCatalog(
    existing: List<AndroidJudgeEvent>,
    clubId: String,
    replacement: List<AndroidJudgeEvent>,
): List<AndroidJudgeEvent> =
    (existing.filterNot { it.clubId == clubId } + replacement)
        .distinctBy { it.clubId to it.id }
