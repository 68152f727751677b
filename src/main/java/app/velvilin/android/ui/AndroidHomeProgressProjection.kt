/*
 * Turns an Android progress state into a shared home projection, then into display text for the
 * home screen. projectAndroidHomeProgress maps the state to a ResourcePhase and hands everything
 * to PlayerHomeProjector. projectAndroidHomeProgressPresentation only reads that projection: its
 * phase, summary, sync status and recent games become titles, labels, freshness text and up to
 * three game rows. The helpers at the bottom format dates with Russian month abbreviations, signed
 * point values and the plural of the word for games.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.parseEventDate
import app.velvilin.android.session.content
import app.velvilin.android.session.AndroidProgressState
import app.velvilin.client.playerProgress.PlayerAchievementSnapshot
import app.velvilin.client.playerProgress.PlayerHomePhase
import app.velvilin.client.playerProgress.PlayerHomeProjection
import app.velvilin.client.playerProgress.PlayerHomeProjector
import app.velvilin.client.playerProgress.PlayerHomeSyncStatus
import app.velvilin.client.playerProgress.PlayerProgressGame
import app.velvilin.client.resources.ResourcePhase

import java.text.DateFormat
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

internal fun projectAndroidHomeProgress(
    state: AndroidProgressState,
    selectedPlayerId: String?,
    isAuthenticated: Boolean,
    accountPlayerId: String?,
    achievements: List<PlayerAchievementSnapshot>,
    isOffline: Boolean = false,
    hasSuccessfulResponse: Boolean = false
): PlayerHomeProjection {
    // The when has no else branch, so any new AndroidProgressState case must be mapped here before
    // this compiles.
    val phase = when (state) {
        AndroidProgressState.Unselected -> ResourcePhase.UNSELECTED
        is AndroidProgressState.Loading -> ResourcePhase.LOADING
        is AndroidProgressState.Loaded -> ResourcePhase.LOADED
        is AndroidProgressState.Failed -> ResourcePhase.FAILED
    }
    // The arguments are positional, and hasSuccessfulResponse comes before isOffline here, the
    // reverse of this function's own parameter order, so keep them in this order.
    return PlayerHomeProjector.project(
        phase,
        state.content,
        isAuthenticated,
        selectedPlayerId,
        accountPlayerId,
        achievements,
        hasSuccessfulResponse,
        isOffline
    )
}

internal fun projectAndroidHomeProgressPresentation(
    projection: PlayerHomeProjection,
    syncStatus: PlayerHomeSyncStatus? = null,
    isFailed: Boolean = false
): AndroidHomeProgressPresentation {
    val summary = projection.summary
    val gamesPlayed = summary?.gamesPlayed
    val points = summary?.points
    // A syncStatus passed by the caller overrides the one the projection derived. The chosen value
    // also drives freshnessLabel and staleMessage below.
    val effectiveSyncStatus = syncStatus ?: projection.syncStatus
    return AndroidHomeProgressPresentation(
        phaseTitle = phaseTitle(projection),
        phaseMessage = phaseMessage(projection),
        summaryTitle = summary?.let {
            // Branch order matters: a complete evening wins first, and a summary without
            // gamesPlayed gets the generic stats label before the phase is checked.
            when {
                it.isCompleteEvening -> "Итоги вечера"
                gamesPlayed == null -> "Твоя статистика"
                projection.phase == PlayerHomePhase.FIRST_GAMES -> "Первые результаты"
                else -> "Последние результаты"
            }
        },
        summarySubtitle = summary?.let {
            when {
                // A blank evening title is treated like a missing one and falls back to the fixed
                // confirmed-evening text.
                it.isCompleteEvening -> it.eveningTitle?.ifBlank { null } ?: "Полный вечер подтверждён"
                // The count picks its noun through gamesWord, so 21 reads "21 игра" and 25 reads
                // "25 игр".
                gamesPlayed != null -> "$gamesPlayed ${gamesPlayed.gamesWord()} с подтверждённым результатом"
                projection.totalGames != null -> "${projection.totalGames} ${projection.totalGames!!.gamesWord()} в зачёте"
                else -> "Подтверждённые результаты игрока"
            }
        },
        summaryScope = summary?.let {
            when {
                // Only the exact scope source "velvilin" gets the fixed all-time label; any
                // other source shows the summary's own scopeLabel.
                projection.scopeSource == "velvilin" -> "VelviLin · всё время"
                else -> it.scopeLabel
            }
        },
        pointsLabel = points?.let { signedPoints(it) },
        freshnessLabel = projection.freshnessLabel(effectiveSyncStatus),
        showRetry = projection.showsRetry || isFailed,
        staleMessage = when {
            // A message needs both a failure and a summary. Without a summary, no saved results
            // are on screen to refer to, so the message is null.
            !isFailed || projection.summary == null -> null
            effectiveSyncStatus == PlayerHomeSyncStatus.OFFLINE -> "Нет подключения. Показаны сохранённые результаты."
            else -> "Не удалось обновить данные. Показаны сохранённые результаты."
        },
        recentGames = projection.recentGames.take(3).map(PlayerProgressGame::toAndroidPresentation),
        syncStatus = effectiveSyncStatus
    )
}

/**
 * Each phase has one fixed heading. Only EMPTY varies, choosing its wording by isGuest.
 */
private fun phaseTitle(projection: PlayerHomeProjection): String = when (projection.phase) {
    PlayerHomePhase.SELECT_PLAYER -> "Найди свою игровую историю"
    PlayerHomePhase.COMPLETE_PROFILE -> "Выбери свой игровой профиль"
    PlayerHomePhase.LOADING -> "Загружаем результаты"
    PlayerHomePhase.UNAVAILABLE -> "История игр"
    PlayerHomePhase.EMPTY -> if (projection.isGuest) "Результаты игрока появятся здесь" else "Твои результаты появятся здесь"
    PlayerHomePhase.HISTORY_ONLY -> "Турнирная история уже найдена"
    PlayerHomePhase.FIRST_GAMES -> "Первые результаты"
    PlayerHomePhase.READY -> "Мой прогресс"
}

/**
 * FIRST_GAMES and READY share a single message.
 */
private fun phaseMessage(projection: PlayerHomeProjection): String = when (projection.phase) {
    PlayerHomePhase.SELECT_PLAYER -> "По игровому нику можно найти публичные результаты, рейтинг и выступления в турнирах."
    PlayerHomePhase.COMPLETE_PROFILE -> "Аккаунт уже есть. Заверши выбор профиля, чтобы увидеть свои результаты и достижения."
    PlayerHomePhase.LOADING -> "Загружаем результаты игрока…"
    PlayerHomePhase.UNAVAILABLE -> "Не удалось загрузить прогресс. Попробуй обновить данные."
    PlayerHomePhase.EMPTY -> "После первой подтверждённой игры в VelviLin здесь появятся очки и сохранённый результат."
    PlayerHomePhase.HISTORY_ONLY -> "Подробных протоколов отдельных игр пока недостаточно для сводки вечера."
    PlayerHomePhase.FIRST_GAMES, PlayerHomePhase.READY -> "Подтверждённые результаты появятся здесь."
}

/**
 * HIDDEN yields null, so no freshness line appears. REFRESHING mentions saved data only when
 * isStale. The three saved-data statuses append the asOf date through formatProgressDate when asOf
 * exists, and fall back to dateless text otherwise.
 */
private fun PlayerHomeProjection.freshnessLabel(syncStatus: PlayerHomeSyncStatus): String? {
    return when (syncStatus) {
        PlayerHomeSyncStatus.HIDDEN -> null
        PlayerHomeSyncStatus.REFRESHING -> if (isStale) {
            "Обновляем · показываем сохранённые данные"
        } else {
            "Обновляем…"
        }
        PlayerHomeSyncStatus.UPDATED -> asOf?.let { "Обновлено · ${formatProgressDate(it)}" } ?: "Обновлено"
        PlayerHomeSyncStatus.SAVED -> asOf?.let { "Сохранено · ${formatProgressDate(it)}" } ?: "Сохранено на устройстве"
        PlayerHomeSyncStatus.OFFLINE -> asOf?.let {
            "Нет подключения · сохранено ${formatProgressDate(it)}"
        } ?: "Нет подключения · сохранённые данные"
        PlayerHomeSyncStatus.UNAVAILABLE -> "Нет актуальных данных"
    }
}

/**
 * Role codes are lowercased with Locale.ROOT, so "MAFIA" and "mafia" map alike. Unknown non-blank
 * roles pass through unchanged, and blank ones get a placeholder. time is empty when playedAt does
 * not parse, whereas date falls back to the raw playedAt string.
 */
private fun PlayerProgressGame.toAndroidPresentation(): AndroidHomeProgressGame {
    val parsedDate = parseEventDate(playedAt)
    val time = parsedDate?.let {
        DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(it)
    }.orEmpty()
    return AndroidHomeProgressGame(
        id = id,
        title = label,
        playedAt = formatProgressDate(playedAt),
        role = when (role.lowercase(Locale.ROOT)) {
            "civilian" -> "Мирный"
            "mafia" -> "Мафия"
            "don" -> "Дон"
            "sheriff" -> "Шериф"
            else -> role.ifBlank { "Роль не указана" }
        },
        result = if (isWinner) "Победа" else "Без победы",
        points = signedPoints(scorePoints),
        playedTime = time
    )
}

/**
 * Expects text that starts with a yyyy-MM-dd prefix and returns any other input unchanged. The day
 * is parsed to Int, so a leading zero disappears. A month outside 1..12 makes getOrNull return
 * null, which also returns the input unchanged.
 */
internal fun formatProgressDate(value: String): String {
    val datePart = value.take(10)
    if (datePart.length != 10 || datePart[4] != '-' || datePart[7] != '-') return value
    val day = datePart.substring(8, 10).toIntOrNull() ?: return value
    val month = datePart.substring(5, 7).toIntOrNull() ?: return value
    val monthName = listOf(
        "янв.", "февр.", "мар.", "апр.", "мая", "июня", "июля",
        "авг.", "сент.", "окт.", "нояб.", "дек."
    ).getOrNull(month - 1) ?: return value
    return "$day $monthName ${datePart.substring(0, 4)}"
}

/**
 * The pattern always shows a sign and at most two decimals, with no trailing zeros: 2.0 gives "+2"
 * and -0.5 gives "-0.5". The decimal separator follows the default locale.
 */
internal fun signedPoints(value: Double): String {
    val symbols = DecimalFormatSymbols.getInstance(Locale.getDefault())
    return DecimalFormat("+0.##;-0.##", symbols).format(value)
}

/**
 * Teens are checked first, so 11 to 14 take "игр" even though they end in 1 to 4. Otherwise 21
 * gives "игра", 23 gives "игры" and 25 gives "игр".
 */
private fun Int.gamesWord(): String = when {
    this % 100 in 11..14 -> "игр"
    this % 10 == 1 -> "игра"
    this % 10 in 2..4 -> "игры"
    else -> "игр"
}
