package app.velvilin.android.network

import app.velvilin.android.session.AndroidOfflineCache

// Fetches live games, caching the raw payload; on failure falls back to the cached payload.
internal fun cachedLiveFetch(cache: AndroidOfflineCache): () -> Result<List<AndroidLiveGame>> = {
    VelviLinLiveApi().fetchLiveRaw()
        .map {
            // Saved before parsing, under the same "live" key the fallback reads; with no cached
            // entry the fetch error is rethrown.
            cache.save("live", it)
            parseLiveGames(it)
        }
        .recoverCatching { onError ->
            cache.load("live")?.let(::parseLiveGames) ?: throw onError
        }
}
