/*
 * Renders the form for applying for a closed table: the user picks a club, gathers at least two
 * applicants by typing names or tapping search results, adds a note, and sends the application.
 * Club choices come from a directory whose state flow is collected here, and ClosedTableClubPolicy
 * narrows them to selectable ids. The club selection lives in Compose state and is re-synced
 * whenever the home club id changes. Submission runs submitClosedTable on a background thread and
 * posts the outcome back to the main looper, which either leaves the screen through onBack or
 * shows an error.
 */
package app.velvilin.android.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidClosedPlayer
import app.velvilin.android.network.AndroidHomeClubOption
import app.velvilin.android.network.closedTableIso
import app.velvilin.android.network.submitClosedTable
import app.velvilin.android.network.tomorrowEveningMillis
import app.velvilin.android.session.AndroidSession
import app.velvilin.client.events.ClosedTableClubPolicy
import kotlinx.coroutines.launch

@Composable
internal fun AndroidGamesClosed(
    session: AndroidSession,
    searchPlayers: (String) -> List<AndroidClosedPlayer> = { searchClosedPlayers(it) },
    directory: AndroidClosedClubDirectory? = null,
    onBack: () -> Unit,
) {
    // Remembered per user id and supplied directory; with no directory passed a fresh one is
    // built, so a new user id drops the old instance and everything it loaded.
    val clubDirectory = remember(session.userId, directory) { directory ?: AndroidClosedClubDirectory() }
    val directoryState by clubDirectory.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on userId so switching accounts restarts the selection from that user's home club
    // instead of keeping the previous user's choice.
    var clubSelection by remember(session.userId) {
        mutableStateOf(ClosedTableClubPolicy.initialSelection(session.homeClubId))
    }
    // A blank string stands for "no club chosen"; the submit click returns early on it.
    val clubId = clubSelection.selectedClubId.orEmpty()
    var clubPickerOpen by remember { mutableStateOf(false) }
    val sharedClubs = directoryState.clubs.map { it.sharedClub() }
    // Only ids the policy marks selectable survive, and the summaries used by the picker and the
    // label are filtered to them, so a club in the directory that is not selectable never shows
    // up.
    val selectableClubIds =
        ClosedTableClubPolicy.options(null, sharedClubs).filter { it.isSelectable }.map { it.id }.toSet()
    val selectableClubSummaries = directoryState.clubs.filter { it.id in selectableClubIds }
    // Ids are compared ignoring case, so a selection of "AB" matches a directory entry "ab".
    val selectedClubSummary = selectableClubSummaries.firstOrNull { it.id.equals(clubId, ignoreCase = true) }
    // Built only when both the home club id and name are non-blank, and kept only when it is the
    // current selection. For example, home "c1" with selection "C1" yields the option, but
    // selection "c2" yields null.
    val homeClub = session.homeClubId
        .takeUnless { it.isBlank() || session.homeClubName.isBlank() }
        ?.let {
            AndroidHomeClubOption(
                it,
                session.homeClubName,
                "",
                session.homeClubLogoUrl,
                session.homeClubLogoBackground,
                false,
            )
        }
        ?.takeIf { it.id.equals(clubId, ignoreCase = true) }
    // A directory entry without a logo borrows the home club's logo.
    val selectedClubLabel = selectedClubSummary?.let {
        if (it.logoUrl.isBlank() && homeClub != null) {
            it.copy(logoUrl = homeClub.logoUrl, logoBackground = homeClub.logoBackground)
        } else {
            it
        }
    } ?: homeClub

    // Loads once per directory instance; the retry button below calls load again after a failure.
    LaunchedEffect(clubDirectory) { clubDirectory.load() }
    LaunchedEffect(session.homeClubId) {
        // Runs on first composition and again whenever the home club id changes, letting the
        // policy adjust the existing selection rather than resetting it.
        clubSelection = ClosedTableClubPolicy.updateHomeClub(clubSelection, session.homeClubId)
    }

    var query by remember { mutableStateOf("") }
    var guestName by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var applicants by remember { mutableStateOf(emptyList<AndroidClosedPlayer>()) }
    var found by remember { mutableStateOf(emptyList<AndroidClosedPlayer>()) }
    var error by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    // Remembered so the start time stays fixed for the life of the screen instead of being
    // recomputed on each recomposition.
    val startsAt = remember { tomorrowEveningMillis() }

    // Each change of query cancels the previous effect's coroutine and starts a new poll, and each
    // result replaces the found list wholesale.
    LaunchedEffect(query) { pollClosedPlayerSearch(query, search = searchPlayers) { found = it } }
    if (clubPickerOpen) {
        AndroidClosedClubPicker(
            clubs = selectableClubSummaries,
            selectedId = clubId,
            homeId = session.homeClubId,
            onChoose = { option ->
                ClosedTableClubPolicy.selectClub(clubSelection, option.id, sharedClubs)?.let {
                    // Reached only when selectClub returns a non-null selection; if the id is
                    // rejected, the picker stays open and the selection is unchanged.
                    clubSelection = it
                    clubPickerOpen = false
                }
            },
            onDismiss = { clubPickerOpen = false },
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("games_closed"),
        contentPadding = PaddingValues(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 24.dp + androidTabBarClearance()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { TextButton(onClick = onBack, modifier = Modifier.testTag("games_closed_back")) { Text("Назад") } }
        item {
            Text(
                "Подача заявки создаст закрытый стол. Создание лобби будет доступно на общем экране.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        item {
            // Club selection is enabled only after loading has finished and at least one
            // selectable club exists.
            AndroidGamesClosedFields(
                club = selectedClubLabel,
                homeId = session.homeClubId,
                canChoose = selectableClubSummaries.isNotEmpty() && !directoryState.loading,
                onChoose = { clubPickerOpen = true },
                dateMillis = startsAt,
                guestName = guestName,
                onGuestName = { guestName = it },
                onAddGuest = {
                    val trimmed = guestName.trim()
                    if (trimmed.isNotBlank()) {
                        // Typed names become players with an empty id and are deduplicated by
                        // nickname, so adding the same name twice keeps a single entry.
                        applicants = (applicants + AndroidClosedPlayer("", trimmed)).distinctBy { it.nickname }
                        guestName = ""
                    }
                },
            )
        }
        item {
            // Branches are tested in order, so a load in progress hides any error, and the "not
            // connected" hint appears only when the home club is selected but missing from the
            // selectable summaries.
            when {
                directoryState.loading -> {
                    Text("Загружаем клубы…")
                }

                directoryState.error != null -> {
                    Text(directoryState.error.orEmpty(), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { scope.launch { clubDirectory.load() } }) {
                        Text("Повторить")
                    }
                }

                selectableClubSummaries.isEmpty() -> {
                    Text("Пока нет подключённых клубов")
                }

                selectedClubSummary == null && homeClub != null -> {
                    Text("Этот клуб пока не подключён к VelviLin. Выбери другой клуб для заявки.")
                }
            }
        }
        item {
            VelviLinField(
                query,
                { query = it },
                Modifier.testTag("games_closed_search"),
                "Поиск игрока",
            )
        }
        // Each result becomes its own lazy item, tagged with the player id for tests.
        found.forEach { player ->
            item {
                Text(
                    player.nickname,
                    Modifier
                        .fillMaxWidth()
                        .testTag(AndroidUiTags.gamesClosedPlayer(player.id))
                        .clickable {
                            // Search picks are deduplicated by id, so tapping the same player
                            // twice adds them once.
                            applicants = if (applicants.any { it.id == player.id }) applicants else applicants + player
                        }
                        .padding(vertical = 6.dp),
                )
            }
        }
        if (applicants.isNotEmpty()) {
            item { Text("В заявке: ${applicants.joinToString { it.nickname }}") }
        }
        item {
            VelviLinField(note, { note = it }, label = "Заметка", singleLine = false)
        }
        error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        item {
            // The button is enabled only while not sending, when the policy allows submission, and
            // when the directory has loaded without error. The click still checks for a blank club
            // id and for fewer than two applicants.
            VelviLinPrimaryButton(
                if (sending) "Отправляем…" else "Отправить заявку",
                enabled = !sending &&
                    ClosedTableClubPolicy.canSubmit(clubSelection, sharedClubs) &&
                    !directoryState.loading &&
                    directoryState.error == null,
                onClick = {
                    if (clubId.isBlank()) return@VelviLinPrimaryButton
                    if (applicants.size < 2) {
                        // Setting the error keeps the applicants and note in place so the user can
                        // add more players and retry.
                        error = "Нужно минимум двое"
                        return@VelviLinPrimaryButton
                    }
                    sending = true
                    Thread {
                        // A blocking network call, so it runs on a plain thread; because sending
                        // was set to true first, the button is disabled while the call is in
                        // flight.
                        val submitted = submitClosedTable(
                            clubId = clubId,
                            title = "Закрытый стол",
                            notes = note,
                            players = applicants,
                            token = session.token,
                            scheduledAt = closedTableIso(startsAt),
                        )
                        // Compose state is written back on the main looper rather than from the
                        // worker thread.
                        Handler(Looper.getMainLooper()).post {
                            sending = false
                            // Success leaves the screen through onBack; failure clears sending and
                            // shows a message with the form left intact.
                            if (submitted.isSuccess) onBack() else error = "Не удалось отправить заявку"
                        }
                    }.start()
                },
                modifier = Modifier.testTag("games_closed_submit"),
            )
        }
    }
}
