/*
 * Builds fixed judge-setup UI states for debug previews, each with a single demo club where the
 * account holds a judge role. The roster state selects one event and pre-creates a roster draft
 * from six candidate names for that club and event. The shared-setup state instead lists two
 * events flagged with live games and passes no event selection or roster draft. Both states start
 * with loading set.
 */
package app.velvilin.android.game

import app.velvilin.android.network.AndroidJudgeEvent
import app.velvilin.android.session.AndroidClubRole

internal object AndroidJudgeSetupPreview {
    /**
     * Identifiers for the two debug previews, one for each state builder below.
     */
    const val ROSTER_ACTION = "app.velvilin.android.DEBUG_JUDGE_ROSTER"
    const val SHARED_SETUP_ACTION = "app.velvilin.android.DEBUG_JUDGE_SHARED_SETUP"

    /**
     * The same club id and event id are repeated in the club, event, selection and draft so they
     * refer to each other. The timezone is a display name rather than a zone id, so toShared falls
     * back to Europe/Moscow. The empty start time fails to parse, giving a null start and a zero
     * start offset.
     */
    fun rosterState(): AndroidJudgeSetupUiState =
        AndroidJudgeSetupUiState(
            loading = true,
            clubs = listOf(AndroidClubRole("a4d7b550-0c76-40c0-aec8-4a55f97ac57c", "Тестовый клуб", "judge", "active")),
            selectedClubId = "a4d7b550-0c76-40c0-aec8-4a55f97ac57c",
            events = listOf(
                AndroidJudgeEvent(
                    id = "031b536c-4087-4628-bf9a-4ad640837499",
                    clubId = "a4d7b550-0c76-40c0-aec8-4a55f97ac57c",
                    title = "Пробный вечер",
                    clubName = "Тестовый клуб",
                    city = "",
                    timezone = "Москва",
                    scheduledAt = "",
                ),
            ),
            selectedEventId = "031b536c-4087-4628-bf9a-4ad640837499",
            draft = AndroidJudgeRosterDraft.create(
                title = "Пробный вечер",
                clubId = "a4d7b550-0c76-40c0-aec8-4a55f97ac57c",
                eventId = "031b536c-4087-4628-bf9a-4ad640837499",
                registrations = listOf("Аврора", "Север", "Лиса", "Гранит", "Ночь", "Сангрин"),
            ),
        )

    /**
     * Both events have hasLiveGame set, which toShared passes to JudgeSetupPolicy.hasUnfinishedGame
     * with no live status.
     */
    fun sharedSetupState(): AndroidJudgeSetupUiState =
        AndroidJudgeSetupUiState(
            loading = true,
            currentJudgeName = "Демо-судья",
            isPreviewOnly = true,
            clubs = listOf(AndroidClubRole("a4d7b550-0c76-40c0-aec8-4a55f97ac57c", "THEATRUM · Демо", "judge", "active")),
            selectedClubId = "a4d7b550-0c76-40c0-aec8-4a55f97ac57c",
            events = listOf(
                AndroidJudgeEvent(
                    id = "live-evening-older-1",
                    clubId = "a4d7b550-0c76-40c0-aec8-4a55f97ac57c",
                    title = "Рыбный день 🐠",
                    clubName = "THEATRUM · Демо",
                    city = "",
                    timezone = "Москва",
                    scheduledAt = "2026-10-22T17:00:00Z",
                    hasLiveGame = true,
                ),
                AndroidJudgeEvent(
                    id = "live-evening-older-2",
                    clubId = "a4d7b550-0c76-40c0-aec8-4a55f97ac57c",
                    title = "Закрытый доступ (серия 5)",
                    clubName = "THEATRUM · Демо",
                    city = "",
                    timezone = "Москва",
                    scheduledAt = "2026-10-19T17:00:00Z",
                    hasLiveGame = true,
                ),
            ),
        )
}
