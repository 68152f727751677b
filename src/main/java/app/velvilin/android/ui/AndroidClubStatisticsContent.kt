/*
 * The statistics layout of a club card for clubs rated in VelviLin: section and season pills, then
 * the chosen section (overview with the caller's entries and extras, players, evenings by phase,
 * or games). Statistics and events each show their own loading text, or their error with a retry.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidClubStats
import app.velvilin.android.network.AndroidStatsRow
import app.velvilin.android.network.AndroidUpcomingEvent
import app.velvilin.android.network.formatEventWhen
import app.velvilin.android.network.isUpcoming

/**
 * Renders only. Every selection and all loaded data come from the caller, and each change goes
 * back through the on… callbacks.
 */
@Composable
internal fun AndroidClubStatisticsContent(
    club: AndroidStatsRow,
    statistics: AndroidClubStats?,
    events: List<AndroidUpcomingEvent>?,
    isLoadingStatistics: Boolean,
    isLoadingEvents: Boolean,
    statisticsError: String?,
    eventsError: String?,
    selectedSection: AndroidClubStatisticsSection,
    onSectionSelected: (AndroidClubStatisticsSection) -> Unit,
    selectedPhase: AndroidClubEveningPhase,
    onPhaseSelected: (AndroidClubEveningPhase) -> Unit,
    selectedSeason: Int?,
    availableSeasons: List<Int>,
    onSeasonSelected: (Int?) -> Unit,
    onRetryStatistics: () -> Unit,
    onRetryEvents: () -> Unit,
    entries: @Composable () -> Unit,
    extras: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxWidth().testTag("club-statistics-${club.clubId}"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The section pills decide which of the branches below is drawn.
        VelviLinPills(AndroidClubStatisticsSection.entries, selectedSection, onSectionSelected, { it.title }, { "club-statistics-section-${it.name}" }, scrollable = true)
        // A null season means all seasons together.
        if (availableSeasons.isNotEmpty() && selectedSection != AndroidClubStatisticsSection.Evenings) {
            // A null entry goes first for "Всё время". For example, seasons [5, 6] give the pills
            // "Всё время", "5", "6". Season pills are hidden for Evenings, whose list does not use
            // the season.
            VelviLinPills(listOf<Int?>(null) + availableSeasons, selectedSeason, onSeasonSelected, { it?.toString() ?: "Всё время" }, { "club-statistics-season-${it ?: "all"}" }, scrollable = true)
        }
        // Evenings rely on events alone and return early. Statistics, entries and extras are then
        // never shown.
        if (selectedSection == AndroidClubStatisticsSection.Evenings) {
            VelviLinPills(AndroidClubEveningPhase.entries, selectedPhase, onPhaseSelected, { it.title }, { "club-statistics-phase-${it.name}" })
            // Null events means nothing is loaded yet. The state card shows the loading text
            // without a retry while loading, and otherwise the error with a retry. If there is
            // neither loading nor an error, only the title and retry show.
            if (events == null) {
                ClubStatisticsState("Вечера клуба", if (isLoadingEvents) "Загружаем вечера." else eventsError, onRetryEvents.takeIf { !isLoadingEvents })
            } else {
                // An event goes to the Upcoming pill when isUpcoming() is true. Every other phase
                // shows the events that are not upcoming.
                val shown = events.filter { it.isUpcoming() == (selectedPhase == AndroidClubEveningPhase.Upcoming) }
                VelviLinCard(Modifier.testTag("club-statistics-evenings"), tone = VelviLinCardTone.Ios) {
                    if (shown.isEmpty()) Text("Вечеров нет.", style = VelviLinReferenceType.subheadline, color = velviLinMuted)
                    shown.forEach { event ->
                        Text(event.title, style = VelviLinReferenceType.subheadline)
                        // A blank time or city is dropped, so no dangling " · " appears.
                        Text(listOf(formatEventWhen(event.scheduledAt, event.timezone), event.city).filter(String::isNotBlank).joinToString(" · "), style = VelviLinReferenceType.caption, color = velviLinMuted)
                    }
                }
            }
            // Leaves the Column lambda only; the Evenings branch ends here.
            return@Column
        }
        // The caller's entries sit above the statistics card and appear even while the statistics
        // are loading or have failed.
        if (selectedSection == AndroidClubStatisticsSection.Overview) entries()
        // Statistics use the same loading-or-error rule as events, with their own retry.
        if (statistics == null) {
            ClubStatisticsState("Статистика клуба", if (isLoadingStatistics) "Загружаем статистику клуба." else statisticsError, onRetryStatistics.takeIf { !isLoadingStatistics })
        } else when (selectedSection) {
            AndroidClubStatisticsSection.Overview -> VelviLinCard(Modifier.testTag("club-statistics-overview"), tone = VelviLinCardTone.Ios) {
                val summary = statistics.summary
                Text("Обзор", style = VelviLinReferenceType.headline)
                // Summary values are used first, falling back to the top-level counts. The
                // evenings part appears only when the summary has it. For example, with no
                // summary, 40 games and 12 players give "40 игр · 12 игроков".
                Text("${summary?.gamesPlayed ?: statistics.gamesPlayed} игр · ${summary?.uniquePlayers ?: statistics.uniquePlayers} игроков" + (summary?.gameEvenings?.let { " · $it вечеров" } ?: ""), style = VelviLinReferenceType.subheadline)
                // Both win rates must be present, so a single rate is never shown alone.
                if (summary?.civiliansWinRatePercent != null && summary.mafiaWinRatePercent != null) {
                    Text("Победы мирных ${clubDecimal(summary.civiliansWinRatePercent)}% · мафии ${clubDecimal(summary.mafiaWinRatePercent)}%", style = VelviLinReferenceType.caption, color = velviLinMuted)
                }
                // The qualification line appears only when the methodology supplies the number of
                // games.
                statistics.methodology?.qualificationGames?.let {
                    Text("В рейтинг входят игроки с $it играми и больше.", style = VelviLinReferenceType.caption, color = velviLinMuted)
                }
            }
            AndroidClubStatisticsSection.Players -> VelviLinCard(Modifier.testTag("club-statistics-players"), tone = VelviLinCardTone.Ios) {
                // The empty text and the loop are separate, so an empty list shows only the text.
                if (statistics.playerRows.isEmpty()) Text("Игроков пока нет.", style = VelviLinReferenceType.subheadline, color = velviLinMuted)
                statistics.playerRows.forEach { AndroidClubPlayerRow(it) }
            }
            else -> {
                // With no games, a single empty card replaces the list.
                if (statistics.gameRows.isEmpty()) EmptyInfoCard("Игры", "Игр пока нет.", VelviLinCardTone.Ios)
                statistics.gameRows.forEach { AndroidClubGameRow(it) }
            }
        }
        // Extras follow the overview card, or its loading/error card, and appear only in Overview.
        if (selectedSection == AndroidClubStatisticsSection.Overview) extras()
    }
}

/** Loading text, or the error with a retry. */
@Composable
private fun ClubStatisticsState(title: String, message: String?, onRetry: (() -> Unit)?) {
    // The title always shows. A null message shows no text, and a null onRetry hides the button.
    VelviLinCard(tone = VelviLinCardTone.Ios) {
        Text(title, style = VelviLinReferenceType.headline)
        message?.let { Text(it, style = VelviLinReferenceType.subheadline, color = velviLinMuted) }
        onRetry?.let { VelviLinSecondaryButton("Повторить", it, Modifier.testTag("club-statistics-retry")) }
    }
}
