package app.velvilin.android.network

import app.velvilin.android.session.AndroidOfflineCache

// Fetches live games, caching the raw payload; on failure falls back to the cached payload.
internal fun cachedLiveFetch(cache: AndroidOfflineCache): () -> Result<List<AndroidLiveGame>> = {
    VelviLinLiveApi().fetchLiveRaw()
        .mapCatching {
            // Saved only after parsing succeeds, under the same "live" key the fallback reads; with
            // no cached entry the fetch error is rethrown.
            val games = parseLiveGames(it)
            cache.save("live", it)
            games
        }
        .recoverCatching { onError ->
            cache.load("live")?.let(::parseLiveGames) ?: throw onError
        }
}
