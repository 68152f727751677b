/*
 * Implements the Android event-composer repository over the club HTTP API. Every suspend method
 * switches to Dispatchers.IO, sends one or two requests through a single shared VelviLinHttp
 * client and reads the reply with org.json into composer models. Series listing, stopping and
 * poster changes act on recurring series. Configuration, poster upload, poster rendering and
 * player search feed the composer, and create submits the finished draft as a single event or as a
 * series. Required keys are read with getX accessors, so a missing key throws JSONException.
 */
package app.velvilin.android.network

import android.util.Base64
import app.velvilin.client.composer.EventComposerPolicy
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class LiveAndroidEventComposerRepository(token: String) : AndroidEventComposerRepository {
  /**
   * The provider lambda always returns the token given at construction.
   */
  private val http = VelviLinHttp(tokenProvider = { token })

  override suspend fun series(clubId: String): List<ComposerSeries> = withContext(Dispatchers.IO) {
    val root = JSONObject(http.get("/v1/club/event-series?clubId=${URLEncoder.encode(clubId, "UTF-8")}"))
    val rows = root.getJSONArray("series")
    (0 until rows.length()).mapNotNull { index ->
      rows.optJSONObject(index)?.takeIf { it.optString("status") == "active" }?.let {
        val weekdays = it.getJSONArray("weekdays")
        // posterMode falls back to "club" when the key is absent.
        ComposerSeries(
          id = it.getString("id"), title = it.getString("title"), weekdays = (0 until weekdays.length()).map(weekdays::getInt),
          startTime = it.getString("startTime"), posterKey = it.nullableString("posterKey"),
          posterUrl = it.nullableString("posterUrl"), updatedAt = it.getString("updatedAt"),
          posterMode = it.optString("posterMode", "club"),
        )
      }
    }
  }

  override suspend fun stopSeries(clubId: String, seriesId: String): Int = withContext(Dispatchers.IO) {
    val body = JSONObject().put("clubId", clubId)
    // The stop call returns the server's cancelledCount.
    JSONObject(http.postJson("/v1/club/event-series/$seriesId/stop", body)).getInt("cancelledCount")
  }

  override suspend fun changeSeriesPoster(
    clubId: String,
    series: ComposerSeries,
    posterKey: String,
  ): ComposerSeriesPosterResult = withContext(Dispatchers.IO) {
    // expectedUpdatedAt carries the updatedAt the caller last read for this series.
    val body = JSONObject().put("clubId", clubId).put("posterKey", posterKey).put("expectedUpdatedAt", series.updatedAt)
    val result = JSONObject(http.putJson("/v1/club/event-series/${series.id}/poster", body))
    // The returned updatedAt is newer than the one sent.
    ComposerSeriesPosterResult(
      updatedAt = result.getString("updatedAt"),
      updatedEvenings = result.getInt("updatedEvenings"),
      preservedExceptions = result.getInt("preservedExceptions"),
      updatedPublishedPosts = result.getInt("updatedPublishedPosts"),
    )
  }

  override suspend fun configuration(clubId: String): ComposerConfiguration = withContext(Dispatchers.IO) {
    // The overview and announcement-status requests run one after the other, and both replies go
    // to parseComposerConfiguration.
    parseComposerConfiguration(
      overview = JSONObject(http.get("/v1/club/overview?clubId=$clubId")),
      config = JSONObject(http.get("/v1/club/event-announcement?clubId=$clubId")),
    )
  }

  override suspend fun upload(clubId: String, image: ByteArray): String = withContext(Dispatchers.IO) {
    // The bytes are sent as image/jpeg. The returned posterKey is the value changeSeriesPoster
    // expects.
    JSONObject(http.putBytes("/v1/club/event-announcement/poster/$clubId", image, "image/jpeg")).getString("posterKey")
  }

  override suspend fun searchPlayers(
    query: String,
    clubName: String,
    excludedIds: Set<String>,
  ): List<AndroidJudgePlayerSuggestion> = withContext(Dispatchers.IO) {
    // The query is trimmed before encoding. The server is asked for at most 8 roster suggestions,
    // and excluded ids are removed afterwards, so 8 results with 3 excluded leave 5.
    val encodedQuery = URLEncoder.encode(query.trim(), "UTF-8")
    val encodedClub = URLEncoder.encode(clubName, "UTF-8")
    parseJudgePlayerSuggestions(
      http.get("/v1/player-suggestions?query=$encodedQuery&club=$encodedClub&limit=8&purpose=roster"),
    ).filterNot { it.id in excludedIds }
  }

  override suspend fun renderPoster(clubId: String, details: EventPosterRenderDetails): ByteArray =
    withContext(Dispatchers.IO) {
      val body = JSONObject().apply {
        put("title", details.title)
        put("scheduledAt", details.scheduledAt.toString())
        put("timezone", details.timezone)
        put("venueName", details.venueName)
        put("address", details.address)
        // A null price is sent as an explicit JSON null, because putting a plain null would drop
        // the key.
        put("priceCents", details.priceCents ?: JSONObject.NULL)
        put("currency", details.currency)
      }
      val response = JSONObject(http.postJson("/v1/club/event-announcement/render/$clubId", body))
      // The rendered JPEG arrives as base64 text and is decoded to raw bytes.
      Base64.decode(response.getString("jpegBase64"), Base64.DEFAULT)
    }

  override suspend fun create(draft: ComposerDraft): ComposerReceipt = withContext(Dispatchers.IO) {
    val singleBody = composerRequest(draft)
    // Without a recurrence this stays null, and the single-event body is posted unchanged.
    val recurringBody = draft.recurrence?.let { recurrence ->
      JSONObject().put("event", singleBody).put(
        "recurrence",
        JSONObject().apply {
          put("requestId", recurrence.requestId)
          put("startsOn", recurrence.startsOn)
          put("weekdays", JSONArray(recurrence.weekdays))
          put("startTime", recurrence.startTime)
          put("announcementLeadDays", recurrence.announcementLeadDays)
          put("announcementTime", recurrence.announcementTime)
        },
      )
    }
    // The route follows the body: the single-event endpoint for plain drafts, the series endpoint
    // when a recurrence wraps the event.
    val route = if (recurringBody == null) "/v1/club/events/with-publication" else "/v1/club/event-series"
    val response = JSONObject(http.postJson(route, recurringBody ?: singleBody))
    val publication = response.getJSONObject("publicationEffect")
    val eventId = response.getJSONObject("event").getString("id")
    // A receipt that EventComposerPolicy rejects becomes a 503 error instead of a success.
    if (!EventComposerPolicy.receiptConfirmed(eventId, true, publication.getInt("version"))) {
      throw VelviLinHttpError(503, "publication_capability_missing")
    }
    // Registrations fall back to the draft roster size, a blank or missing seriesId gives a null
    // seriesId, and a missing eventIds array counts as 0.
    ComposerReceipt(
      eventId = eventId,
      publications = publication.getInt("requested"),
      playerCount = response.optJSONArray("registrations")?.length() ?: draft.initialRoster.size,
      inviteScheduled = response.optJSONObject("inviteEffect")?.optBoolean("scheduled") == true,
      publicationScheduledAt = draft.publicationPublishAt,
      seriesId = response.nullableString("seriesId")?.takeIf { it.isNotBlank() },
      seriesEventCount = response.optJSONArray("eventIds")?.length() ?: 0,
    )
  }
}
