/*
 * Turns a player progress snapshot and tournament results into a card projection, formatting scope
 * dates as dd.MM.yyyy and treating blank or literal "null" text as absent.
 */
@file:JvmName("AndroidPublicPlayerCardProjectionKt")

package app.velvilin.android.ui

import app.velvilin.android.network.seasonReviewNotice
import app.velvilin.client.playerProgress.PlayerProgressSnapshot
import app.velvilin.client.playerProgress.PlayerStatisticsTournament
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

fun projectAndroidPublicPlayerCard(
    progress: PlayerProgressSnapshot,
    fallbackNickname: String,
    tournaments: List<PlayerStatisticsTournament>,
): AndroidPublicPlayerCardProjection {
    // A non-null notice hides the metrics below, so the card shows the notice instead of numbers.
    val reviewNotice = progress.seasonReviewNotice
    // Metrics are also hidden when no games were played, so gamesPlayed 0 gives null.
    val metrics = progress.metrics?.takeIf { it.gamesPlayed > 0 && reviewNotice == null }
    // Unparseable dates become null and drop out of the period label.
    val startsOn = progress.scopeStartsOn?.let { publicPlayerDate(it) }
    val endsOn = progress.scopeEndsOn?.let { publicPlayerDate(it) }
    // The snapshot nickname wins; the caller's nickname is used only when that is absent.
    return AndroidPublicPlayerCardProjection(
        nickname = progress.nickname.trim().takeUnless { it == "null" }.orEmpty().ifBlank { fallbackNickname.trim() },
        scopeLabel = progress.scopeLabel,
        sourceLabel = when (progress.scopeSource.trim().takeUnless { it == "null" }.orEmpty()) {
            "velvilin" -> "VelviLin"
            "club-season" -> "Сезон клуба"
            else -> null
        },
        clubName = progress.scopeClubName?.takeIf { it.isNotBlank() },
        periodLabel = when {
            // Both bounds give a range, and a single bound gives an open-ended label with a
            // prefix.
            startsOn != null && endsOn != null -> "$startsOn — $endsOn"
            startsOn != null -> "с $startsOn"
            endsOn != null -> "до $endsOn"
            else -> null
        },
        metrics = metrics,
        reviewNotice = reviewNotice,
        recentGames = progress.recentGames.take(3),
        podiums = tournaments.filter { it.rank in 1..3 }.take(3),
    )
}

/**
 * Returns null instead of throwing when neither parse succeeds.
 */
fun publicPlayerDate(value: String): String? =
    runCatching {
        // Full instants are converted to the local date; otherwise the leading ISO date part is used
        val date = runCatching {
            Instant.parse(value).atZone(ZoneId.systemDefault()).toLocalDate()
        }.getOrElse {
            // take(10) keeps the yyyy-MM-dd prefix, so a local date-time string still parses.
            LocalDate.parse(value.take(10))
        }
        date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.forLanguageTag("ru-RU")))
    }.getOrNull()
