/*
 * Keeps one demo session per link token in encrypted shared preferences, stored as a JSON object
 * with four string fields. save and load derive the entry key the same way, so a session is found
 * only with the exact token it was saved under. Any failure makes save do nothing and load return
 * null.
 */
package app.velvilin.android.game

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import java.security.MessageDigest
import org.json.JSONObject

internal class AndroidWeekDemoSessionStore(context: Context) {
    /**
     * Stays null if the encrypted store cannot be created, so every later load returns null and
     * every save is skipped.
     */
    private val preferences: SharedPreferences? = try {
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        EncryptedSharedPreferences.create(
            PREFERENCES_NAME,
            masterKey,
            context.applicationContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (_: Throwable) {
        null
    }

    fun load(linkToken: String): AndroidWeekDemoSession? = runCatching {
        // With no stored entry, load returns null at once; a missing field makes getString throw,
        // and getOrNull then also gives null.
        val raw = preferences?.getString(key(linkToken), null) ?: return null
        JSONObject(raw).run {
            AndroidWeekDemoSession(
                getString("token"),
                getString("grantId"),
                getString("clubName"),
                getString("expiresAt"),
            )
        }
    }.getOrNull()

    fun save(linkToken: String, session: AndroidWeekDemoSession) {
        runCatching {
            // Replaces any session already stored for the same link token.
            preferences?.edit()?.putString(key(linkToken), JSONObject()
                .put("token", session.token)
                .put("grantId", session.grantId)
                .put("clubName", session.clubName)
                .put("expiresAt", session.expiresAt)
                .toString())?.apply()
        }
    }

    // Sessions are stored under the hex SHA-256 of the link token, not the token itself.
    private fun key(token: String) = MessageDigest.getInstance("SHA-256")
        .digest(token.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        const val PREFERENCES_NAME = "velvilin.week-demo"
    }
}
