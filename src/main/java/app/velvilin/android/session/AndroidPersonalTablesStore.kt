/*
 * Holds the Compose-observable state for a user's personal closed tables and routes every
 * repository call through one gate that allows a single request at a time. Each public operation
 * runs inside runRequestResult, which cancels pending repository work, bumps the generation
 * counter, marks the state busy and applies a result only while its generation is still current.
 * cancelPending invalidates every in-flight request and resets the state. create also remembers
 * the last trimmed payload and its client request id until a create succeeds.
 */
package app.velvilin.android.session

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.velvilin.android.network.AndroidClosedTable
import app.velvilin.android.network.AndroidPersonalClosedTablesRepository
import app.velvilin.android.network.AndroidPlayerInvitationActions
import java.util.UUID
import java.util.concurrent.CancellationException

internal class AndroidPersonalTablesStore(
    private val repository: AndroidPersonalClosedTablesRepository,
) {
    // Bumped for every request; results of older requests are ignored.
    private var generation = 0L
    /**
     * The payload of the last create attempt that has not yet succeeded; compared against new
     * attempts to decide whether to reuse createClientRequestId.
     */
    private var createPayload: CreatePayload? = null
    private var createClientRequestId: String? = null
    var state by mutableStateOf(AndroidPersonalTablesState())
        private set

    suspend fun load() = runRequest { request ->
        val tables = repository.list()
        if (isCurrent(request)) {
            // If the selected table is missing from the fresh list, the previously selected object
            // is kept rather than cleared.
            state = state.copy(tables = tables, selected = state.selected?.let { selected ->
                tables.firstOrNull { it.id == selected.id } ?: selected
            })
        }
    }

    suspend fun open(tableId: String) = runRequest { request ->
        val table = repository.read(tableId)
        if (isCurrent(request)) state = state.copy(selected = table)
    }

    suspend fun checkPlayer(playerId: String) = runRequest { request ->
        val actions: AndroidPlayerInvitationActions = repository.playerActions(playerId)
        if (isCurrent(request)) state = state.copy(playerActions = actions, playerActionsPlayerId = playerId)
    }

    suspend fun create(
        clubId: String,
        title: String,
        scheduledAt: String,
        notes: String,
        inviteePlayerId: String,
    ): AndroidClosedTable? {
        // Checked before any request id is made, so a call rejected while busy leaves the stored
        // payload and id untouched.
        if (state.busy) return null
        val payload = CreatePayload(
            clubId = clubId.trim(),
            title = title.trim(),
            scheduledAt = scheduledAt.trim(),
            notes = notes.trim(),
            inviteePlayerId = inviteePlayerId.trim(),
        )
        // A retry with the same payload reuses the client request id so the server can deduplicate it.
        val requestId = if (payload == createPayload) {
            createClientRequestId ?: UUID.randomUUID().toString().also { createClientRequestId = it }
        } else {
            UUID.randomUUID().toString().also {
                createPayload = payload
                createClientRequestId = it
            }
        }
        // On failure this yields null and the payload and id stay stored, so resubmitting the same
        // trimmed fields sends the same client request id.
        val table = runRequestResult { request ->
            val created = repository.create(
                clubId = payload.clubId,
                title = payload.title,
                scheduledAt = payload.scheduledAt,
                notes = payload.notes,
                inviteePlayerId = payload.inviteePlayerId,
                clientRequestId = requestId,
            )
            if (!isCurrent(request)) return@runRequestResult null
            updateTable(created, "Стол создан, приглашение отправлено")
            created
        }
        // Cleared only when the stored pair still belongs to this call, so a pair saved by a
        // different create is not dropped.
        if (table != null && createPayload == payload && createClientRequestId == requestId) {
            createPayload = null
            createClientRequestId = null
        }
        return table
    }

    suspend fun invite(tableId: String, playerId: String): AndroidClosedTable? = runRequestResult { request ->
        val table = repository.invite(tableId, playerId)
        if (!isCurrent(request)) return@runRequestResult null
        updateTable(table, "Приглашение отправлено")
        table
    }

    suspend fun respond(invitationId: String, response: String): AndroidClosedTable? = runRequestResult { request ->
        val table = repository.respond(invitationId, response)
        if (!isCurrent(request)) return@runRequestResult null
        // Any response other than "going" gets the generic confirmation text.
        updateTable(table, if (response == "going") "Ответ отправлен: вы идёте" else "Ответ отправлен")
        table
    }

    suspend fun cancel(tableId: String): AndroidClosedTable? = runRequestResult { request ->
        val table = repository.cancel(tableId)
        if (!isCurrent(request)) return@runRequestResult null
        updateTable(table, "Стол отменён")
        table
    }

    suspend fun decideClub(tableId: String, clubId: String, status: String): AndroidClosedTable? = runRequestResult { request ->
        val table = repository.setClubStatus(tableId, clubId, status)
        if (!isCurrent(request)) return@runRequestResult null
        // Any status other than "accepted" is reported as a refusal.
        updateTable(table, if (status == "accepted") "Клуб подтвердил проведение" else "Клуб отказал в проведении")
        table
    }

    fun clearTransientMessage() { state = state.copy(error = null, message = null) }

    /**
     * Raising generation makes the result of any running request fail isCurrent, so it cannot
     * overwrite the fresh state set below.
     */
    fun cancelPending() {
        generation += 1
        repository.cancelPending()
        // The fresh state also has busy false, so the next request is allowed at once.
        state = AndroidPersonalTablesState()
    }

    /**
     * The changed table moves to the front and its old entry is dropped by id; for tables [A, B,
     * C] and an updated B the list becomes [B, A, C].
     */
    private fun updateTable(table: AndroidClosedTable, message: String) {
        state = state.copy(
            tables = listOf(table) + state.tables.filterNot { it.id == table.id },
            selected = table,
            message = message,
        )
    }

    private suspend fun runRequest(operation: suspend (Long) -> Unit) { runRequestResult(operation) }

    /**
     * Returns null when busy, when the operation fails or when the operation itself returns null
     * for a stale request.
     */
    private suspend fun <T> runRequestResult(operation: suspend (Long) -> T?): T? {
        if (state.busy) return null
        repository.cancelPending()
        // For example, with generation 4 this request is 5, and any older request compared against
        // 5 is stale.
        val request = generation + 1
        generation = request
        state = state.copy(busy = true, error = null, message = null)
        return try {
            val result = operation(request)
            if (isCurrent(request)) state = state.copy(busy = false)
            result
        } catch (error: CancellationException) {
            if (isCurrent(request)) state = state.copy(busy = false)
            throw error
        } catch (exception: Exception) {
            if (isCurrent(request)) state = state.copy(
                busy = false,
                error = "Не удалось выполнить действие. Проверьте соединение и повторите.",
            )
            null
        }
    }

    private fun isCurrent(request: Long) = request == generation

    /**
     * Data class equality compares all five trimmed fields, which drives the retry check in
     * create.
     */
    private data class CreatePayload(
        val clubId: String,
        val title: String,
        val scheduledAt: String,
        val notes: String,
        val inviteePlayerId: String,
    )
}
