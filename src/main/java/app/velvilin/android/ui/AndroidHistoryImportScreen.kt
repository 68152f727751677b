/*
 * Shows the history-import flow for one club and one import job, and drives an
 * AndroidHistoryImportController through loading and a cookie-based import. Each composition reads
 * the controller's state and offers one action: sign in, open the public preview, or load/import.
 * When the source system needs a login, the whole screen is swapped for AndroidMafiaUniverseLogin.
 * Its cookie header is then passed to importWithCookie. Both ids must pass isHistoryImportUuid
 * before anything loads. ImportNavigation and ImportJobStatus are stateless helpers for the top
 * bar and the job summary card.
 */
package app.velvilin.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidHistoryImportJob
import app.velvilin.android.network.AndroidHistoryImportStatus
import app.velvilin.android.network.isHistoryImportUuid
import app.velvilin.android.session.AndroidHistoryImportController
import app.velvilin.android.session.AndroidMafiaUniverseSession
import app.velvilin.android.session.AndroidSession
import kotlinx.coroutines.launch
import kotlin.collections.setOf

/**
 * An injected controller or source session is used as is, and a fresh one is built only when it is
 * null; when onOpenPreviewUrl is null, the preview link opens through an ACTION_VIEW intent
 * instead.
 */
@Composable
internal fun AndroidHistoryImportScreen(
    session: AndroidSession?,
    clubId: String,
    jobId: String,
    onClose: () -> Unit,
    onSignIn: () -> Unit = {},
    providedController: AndroidHistoryImportController? = null,
    providedSourceSession: AndroidMafiaUniverseSession? = null,
    onOpenPreviewUrl: ((String) -> Unit)? = null,
) {
    // This is registered before any early return, so back closes the screen in every branch below.
    BackHandler { onClose() }
    // With no session nothing is loaded or remembered, and only the sign-in card is shown.
    if (session == null) {
        Column(Modifier.fillMaxSize().safeDrawingPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ImportNavigation(onClose)
            VelviLinCard(modifier = Modifier.padding(16.dp), tone = VelviLinCardTone.Ios) {
                Text("Войди в VelviLin", style = VelviLinReferenceType.title2)
                Text("Для импорта нужны аккаунт и права управления историей этого клуба.")
                VelviLinCompactPrimaryButton("Войти в аккаунт", onSignIn, Modifier.testTag("history-import.signIn"))
            }
        }
        return
    }
    val token = session.token
    // Keying on token, clubId and jobId gives a new account or job a fresh controller, so state
    // from an earlier job is never shown for another.
    val controller = remember(providedController, token, clubId, jobId) { providedController ?: AndroidHistoryImportController() }
    // This is keyed only on the token, so moving to another club or job keeps the same
    // source-system session and its cookies.
    val sourceSession = remember(providedSourceSession, token) { providedSourceSession ?: AndroidMafiaUniverseSession() }
    DisposableEffect(controller, sourceSession) {
        onDispose { controller.close(); sourceSession.cancel() }
    }
    val scope = rememberCoroutineScope()
    // Resets to hidden whenever the account, club or job changes.
    var showingLogin by remember(token, clubId, jobId) { mutableStateOf(false) }
    // This is a snapshot for this composition; the execute handler uses it at click time, while
    // the preview handler rereads controller.state.
    val state = controller.state
    val context = LocalContext.current
    // Keeps the launched preview coroutine calling the latest callback rather than the one
    // captured when it started.
    val currentOnOpenPreviewUrl = rememberUpdatedState(onOpenPreviewUrl)

    // Reruns when any key changes; with a malformed id no load happens, and the screen shows only
    // the invalid-link text.
    LaunchedEffect(controller, token, clubId, jobId) {
        if (isHistoryImportUuid(clubId) && isHistoryImportUuid(jobId)) {
            controller.load(token, clubId, jobId)
        }
    }
    // This only opens the login; closing is left to the login callbacks. Because the key does not
    // change after a dismiss, the effect will not reopen it, and the execute button reopens it
    // when no cookies exist.
    LaunchedEffect(state.requiresMafiaUniverseLogin) { if (state.requiresMafiaUniverseLogin) showingLogin = true }

    // The success callback hides the login before launching the import in the screen's scope, so
    // the import is not tied to the login composable that leaves the tree.
    if (showingLogin) {
        AndroidMafiaUniverseLogin(
            sourceSession,
            { cookieHeader -> showingLogin = false; scope.launch { importWithCookie(controller, session, clubId, jobId, cookieHeader) } },
            { showingLogin = false },
        )
        return
    }

    Column(
        Modifier.fillMaxSize().safeDrawingPadding().testTag("history-import.screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ImportNavigation(onClose)

        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Импорт истории клуба", style = VelviLinReferenceType.title2)
            // True only when the job's source cursor says so; a missing job or cursor gives false
            // and the season/rating wording.
            val importsTournamentSystem = state.job?.sourceCursor?.fullTournamentResults == true
            Text(
                if (importsTournamentSystem) "Перенесём результаты выбранного турнира и пересчитаем зачёт. Импорт заменит ручные исправления; журнал телефона сохранится."
                else "VelviLin возьмёт рейтинги по годам, турниры, победителей и номинантов. Отдельные игры открывать не нужно.",
                color = velviLinMuted,
                style = VelviLinReferenceType.body,
            )

            // Mirrors the LaunchedEffect guard, so an id that was never loaded gets an error
            // message rather than an endless spinner.
            if (!isHistoryImportUuid(clubId) || !isHistoryImportUuid(jobId)) {
                Text("Некорректная ссылка импорта. Открой импорт из Club OS снова.", modifier = Modifier.testTag("history-import.invalid"))
            } else {
                state.job?.let { ImportJobStatus(it) }
                // The spinner shows only before the first job arrives; after that, ImportJobStatus
                // shows progress.
                if (state.job == null && state.isWorking) CircularProgressIndicator(Modifier.size(24.dp))
                state.errorMessage?.let { Text(it, modifier = Modifier.testTag("history-import.error"), color = velviLinGold, style = VelviLinReferenceType.footnote) }

                // The order of checks matters: a VelviLin login requirement outranks a ready
                // preview, and both outrank the load/import button.
                if (state.requiresVelviLinLogin) {
                    Button(onSignIn, Modifier.fillMaxWidth().testTag("history-import.signIn")) { Text("Войти в VelviLin") }
                } else if (state.isPreviewReady) {
                    Button(
                        // The controller hands over an authorized preview URL; without a callback it
                        // opens through the system intent.
                        { scope.launch { openPreviewAction(controller, session, context, currentOnOpenPreviewUrl) } },
                        Modifier.fillMaxWidth().testTag("history-import.preview"),
                        enabled = !state.isWorking,
                    ) {
                        Text(if (importsTournamentSystem) "Проверить объём и импортировать" else "Вернуться в Club OS")
                    }
                } else {
                    Button(
                        {
                            // Running jobs (discovering, building preview, publishing) or a
                            // missing job only trigger a reload; any other status goes on to the
                            // import.
                            val currentJob = state.job
                            // Missing or still running jobs are reloaded; otherwise the source system's cookies are required.
                            if (currentJob == null || currentJob.status in setOf(AndroidHistoryImportStatus.DISCOVERING, AndroidHistoryImportStatus.BUILDING_PREVIEW, AndroidHistoryImportStatus.PUBLISHING)) scope.launch { controller.load(session.token, clubId, jobId) }
                            else {
                                // Cookies the source session already holds are reused; a null or
                                // blank header sends the user to the login screen instead.
                                val cookieHeader = sourceSession.cookieHeader()
                                if (!cookieHeader.isNullOrBlank()) scope.launch { importWithCookie(controller, session, clubId, jobId, cookieHeader) } else showingLogin = true
                            }
                        },
                        Modifier.fillMaxWidth().testTag("history-import.execute"),
                        enabled = !state.isWorking,
                    ) {
                        // The button is also disabled while working, so a second tap cannot start
                        // a parallel load or import.
                        if (state.isWorking) CircularProgressIndicator(Modifier.size(20.dp), color = velviLinText)
                        else Text(when { state.job == null -> "Повторить"; importsTournamentSystem -> "Загрузить данные для импорта"; else -> "Авторизоваться и собрать preview" })
                    }
                }
            }

            // Uses the same flag as the intro text, so the header and footer always describe the
            // same import kind.
            Text(
                if (importsTournamentSystem) "Перед переносом покажем количество игр и результатов. При ошибке прежняя версия сохранится."
                else "Пароль и cookies турнирной системы не сохраняются в VelviLin. Публикация выполняется отдельно в Club OS после проверки preview.",
                color = velviLinMuted,
                style = VelviLinReferenceType.footnote,
            )
        }
    }
}

/**
 * The top bar is shared by the signed-out card and the main screen, so close behaves the same in
 * both.
 */
@Composable
private fun ImportNavigation(onClose: () -> Unit) {
    VelviLinInlineNavigation(title = "Турнирная система") {
        TextButton(onClose, modifier = Modifier.testTag("history-import.close")) { VelviLinSymbolGlyph(VelviLinSymbol.Close, color = velviLinGold) }
    }
}

/**
 * The headline lists the requested years sorted ascending, for example [2021, 2019] gives "2019,
 * 2021", unless the job is PREVIEW_READY.
 */
@Composable
private fun ImportJobStatus(job: AndroidHistoryImportJob) {
    VelviLinCard(Modifier.testTag("history-import.status"), tone = VelviLinCardTone.Ios, spacing = 10.dp, padding = 20.dp, contentPadding = 16.dp) {
        Text(
            if (job.status == AndroidHistoryImportStatus.PREVIEW_READY) "Preview готов" else "Период: ${job.requestedYears.sorted().joinToString(", ")}",
            style = VelviLinReferenceType.headline,
        )
        // A game count takes precedence over a season count, and a missing sub-count prints as 0;
        // for example, gameCount 12 with playerCount null reads "Игр: 12 · результатов игроков:
        // 0".
        val text = when {
            job.summary.gameCount != null -> "Игр: ${job.summary.gameCount} · результатов игроков: ${job.summary.playerCount ?: 0}"
            job.summary.seasonCount != null -> "Сезонов: ${job.summary.seasonCount} · турниров: ${job.summary.tournamentCount ?: 0} · победителей: ${job.summary.winnerCount ?: 0} · номинаций: ${job.summary.nominationCount ?: 0}"
            else -> "После авторизации соберём данные и вернём проверочную сводку в Club OS."
        }
        Text(text, color = velviLinMuted, style = VelviLinReferenceType.subheadline)
    }
}
