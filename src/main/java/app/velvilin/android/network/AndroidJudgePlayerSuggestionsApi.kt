/*
 * Fetches roster player suggestions through the injected VelviLinHttp and parses them; any
 * exception from the request or parsing becomes a failed Result.
 */
package app.velvilin.android.network

import java.net.URLEncoder

class AndroidJudgePlayerSuggestionsApi(
    private val http: VelviLinHttp = VelviLinHttp(),
) {
    fun search(query: String, clubName: String?): Result<List<AndroidJudgePlayerSuggestion>> =
        runCatching {
            val encodedQuery = URLEncoder.encode(query.trim(), "UTF-8")
            // A null or blank club drops the club parameter entirely; otherwise the club is
            // encoded untrimmed, unlike the query.
            val clubPart = clubName?.takeIf { it.isNotBlank() }
                ?.let { "&club=${URLEncoder.encode(it, "UTF-8")}" }
                .orEmpty()
            parseJudgePlayerSuggestions(
                http.get("/v1/player-suggestions?query=$encodedQuery$clubPart&limit=6&purpose=roster"),
            )
        }
}
