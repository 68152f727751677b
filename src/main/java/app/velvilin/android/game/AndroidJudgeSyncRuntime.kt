/*
 * Keeps one process-wide judge sync, rebuilding it for whoever is signed in and wiring it to
 * Android. It uses a main-thread Handler for timed callbacks, a single-thread executor for saves,
 * SharedPreferences for per-game flags and a JSON outbox file in filesDir. create always replaces
 * the current sync. resumeExistingOrCreate only acts when a sync already exists or an outbox file
 * is waiting, and swaps in a new sync if the stored user changed. Every network lambda is bound to
 * the user id read at build time and fails once the stored session names someone else.
 */
package app.velvilin.android.game

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import app.velvilin.android.network.VelviLinApiClient
import app.velvilin.android.network.VelviLinGameBroadcast
import app.velvilin.android.network.VelviLinHttp
import app.velvilin.android.session.AndroidSessionStore

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object AndroidJudgeSyncRuntime {
    /**
     * One worker thread is shared by every sync this object builds, so background saves run one at
     * a time in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val slot = AndroidJudgeSyncRuntimeSlot()

    fun create(context: Context): AndroidJudgeRemoteSync {
        val owner = AndroidSessionStore(context).load()?.userId
        return slot.replace(owner) { build(context) }
    }

    fun resumeExistingOrCreate(context: Context) {
        val appContext = context.applicationContext
        // With no live sync and no pending outbox there is nothing to resume, so a cold start
        // without queued events builds nothing.
        if (!slot.hasOwner &&
            !appContext.filesDir.resolve("judge-sync-outbox.json").exists()
        ) return
        val owner = AndroidSessionStore(appContext).load()?.userId
        slot.resume(owner) { build(appContext) }
    }

    private fun build(context: Context): AndroidJudgeRemoteSync {
        val store = AndroidSessionStore(context)
        // Captured once, so a later session change makes the checks below and buildHttp fail
        // instead of sending under another account.
        val expectedUserId = store.load()?.userId
        val mainHandler = Handler(Looper.getMainLooper())
        // Tags every posted callback so cancelScheduled removes exactly this sync's callbacks from
        // the shared main looper.
        val token = Any()
        // Holds only the most recently submitted save, so cancelBackground interrupts that one and
        // not tasks submitted before it.
        var runningSave: Future<*>? = null
        val preferences = context.getSharedPreferences("judge-broadcast-sync", Context.MODE_PRIVATE)
        val outboxFile = File(context.filesDir, "judge-sync-outbox.json")
        // Per-event sequence numbers come from the "live-seq:<id>" preference, defaulting to 0
        // when none was stored.
        val outbox = AndroidJudgeSyncOutbox(
            read = { outboxFile.readJudgeJson() },
            write = { outboxFile.writeJudgeJson(it) },
            legacySequence = { preferences.getInt("live-seq:$it", 0) },
        )
        return AndroidJudgeRemoteSync(
            save = { game, account, status, closeLive ->
                runCatching {
                    check(account == expectedUserId)
                    val live = AndroidJudgeGameBinding.from(game)
                    // The first save of a bound game also sends the initial status and activity flag.
                    val initializedKey = "initialized:${game.id}"
                    val alreadyInitialized = preferences.getBoolean(initializedKey, false)
                    // Only bound games get a patch. For example, a first save with status
                    // "running" sends "running" and rolesVisibleToViewers = closeLive, later "running" saves
                    // send null for both, and a "finished" save sends "finished" with rolesVisibleToViewers
                    // null.
                    val broadcastPatch = live?.let {
                        VelviLinGameBroadcast(
                            gameEventId = it.eventId,
                            clubId = it.clubId,
                            liveStatus = if (status == "finished" || !alreadyInitialized) status else null,
                            rolesVisibleToViewers = if (!alreadyInitialized) closeLive else null,
                        )
                    }
                    VelviLinApiClient(buildHttp(store, expectedUserId)).saveGameSnapshot(
                        game,
                        account,
                        broadcastPatch,
                    ).getOrThrow()
                    if (live != null && !alreadyInitialized) {
                        // Marked only after the snapshot save succeeded, so a failed first save
                        // resends the initial status and flag next time; commit writes
                        // synchronously.
                        preferences.edit().putBoolean(initializedKey, true).commit()
                    }
                }
            },
            ownerUserId = { store.load()?.userId },
            runAfter = { delay, run ->
                mainHandler.postAtTime(run, token, SystemClock.uptimeMillis() + delay)
            },
            deliver = { run -> runningSave = executor.submit { run() } },
            patchBroadcast = { seriesEventId, status, isActive ->
                runCatching {
                    VelviLinApiClient(buildHttp(store, expectedUserId))
                        .patchBroadcast(seriesEventId, status, isActive)
                        .getOrThrow()
                }
            },
            notify = { run -> mainHandler.post(run) },
            outbox = outbox,
            postEvent = { eventId, event ->
                runCatching {
                    postAndroidJudgeLiveEvent(buildHttp(store, expectedUserId), eventId, event)
                        .getOrThrow()
                }
            },
            cancelScheduled = { mainHandler.removeCallbacksAndMessages(token) },
            cancelWork = { runningSave?.cancel(true) },
            deleteGame = { eventId ->
                val client = VelviLinApiClient(buildHttp(store, expectedUserId))
                client.deleteGame(eventId)
            },
            fetchServerTime = {
                check(expectedUserId != null && store.load()?.userId == expectedUserId)
                VelviLinApiClient(buildHttp(store, expectedUserId)).fetchBroadcastServerTime()
            },
            saveWithRuntime = { game, account, status, closeLive, runtime ->
                runCatching {
                    // Same first-save rules as save, with the runtime passed as an extra
                    // argument to the snapshot save.
                    check(account == expectedUserId)
                    val live = AndroidJudgeGameBinding.from(game)
                    val initializedKey = "initialized:${game.id}"
                    val alreadyInitialized = preferences.getBoolean(initializedKey, false)
                    val client = VelviLinApiClient(buildHttp(store, expectedUserId))
                    client.saveGameSnapshot(
                        game,
                        account,
                        live?.let {
                            VelviLinGameBroadcast(
                                gameEventId = it.eventId,
                                clubId = it.clubId,
                                liveStatus = if (status == "finished" || !alreadyInitialized) status else null,
                                rolesVisibleToViewers = if (!alreadyInitialized) closeLive else null,
                            )
                        },
                        runtime,
                    ).getOrThrow()
                    if (live != null && !alreadyInitialized) {
                        preferences.edit().putBoolean(initializedKey, true).commit()
                    }
                }
            },
        )
    }

    // Fails when no session is stored or the signed-in user differs from the one this sync was built for.
    private fun buildHttp(store: AndroidSessionStore, expectedUserId: String?): VelviLinHttp {
        val session = store.load() ?: throw IllegalArgumentException("Judge session unavailable")
        if (expectedUserId == null || session.userId != expectedUserId) throw IllegalStateException("Judge session changed")
        // The provider returns the token of the session loaded here rather than reloading the
        // store on each request.
        return VelviLinHttp(tokenProvider = { session.token })
    }
}
