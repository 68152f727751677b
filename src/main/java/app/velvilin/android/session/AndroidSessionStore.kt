/*
 * Keeps the signed-in account as one encoded snapshot in encrypted preferences, while a separate
 * plain preferences file records explicit logout and whether migration has finished. load checks
 * the logout flag, then the encrypted snapshot, and only before migration imports token and userId
 * from legacy storage. It then re-saves them, checks the round trip and strips the old
 * credentials. save and clear commit both stores and throw on failure. All three are synchronized,
 * which also guards the lazily opened encrypted preferences.
 */
package app.velvilin.android.session

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import app.velvilin.android.network.parseAndroidClubRoles
import java.io.File
import java.io.IOException
import org.json.JSONArray

/** Stores the access credential in Jetpack Security AEAD-backed app-private storage. */
class AndroidSessionStore(
    private val secure: () -> SharedPreferences,
    private val legacy: () -> SharedPreferences?,
    private val state: SharedPreferences,
) {
    private var opened: SharedPreferences? = null
    /**
     * The encrypted store is opened once and reused; if secure() throws, opened stays null and the
     * next call tries again.
     */
    private fun preferences(): SharedPreferences = opened ?: secure().also { opened = it }
    /**
     * Set to true only in load's catch block; the start of load, save and clear reset it, so it
     * describes the latest operation.
     */
    @Volatile var storageUnavailable: Boolean = false
        private set

    constructor(context: Context) : this(
        secureProvider(context),
        legacyProvider(context),
        context.applicationContext.getSharedPreferences("velvilin.session.state", Context.MODE_PRIVATE),
    )

    /** Returns no account for recorded explicit logout instead of importing old plaintext state. */
    @Synchronized fun load(): AndroidSession? {
        storageUnavailable = false
        // Checked before any encrypted read, so after sign-out no legacy session is ever imported
        // again.
        if (state.getBoolean(LOGGED_OUT, false)) return null
        return try {
            val encoded = preferences().getString(RECORD, null)
            if (encoded != null) return AndroidSessionCodec.decode(encoded)
            // After migration a missing snapshot counts as lost storage: throwing here makes
            // storageUnavailable true instead of looking like a signed-out user.
            if (state.getBoolean(MIGRATED, false)) {
                throw IOException("Account snapshot unavailable")
            }
            val oldPreferences = legacy() ?: return null
            val oldSession = legacySession(oldPreferences) ?: return null
            save(oldSession)
            // The written snapshot is read back and decoded, and check throws if the token
            // differs, so legacy credentials are removed only after a verified copy exists.
            val encodedOldSession = preferences().getString(RECORD, null)!!
            check(AndroidSessionCodec.decode(encodedOldSession).token == oldSession.token)
            // Only token and userId are deleted; the other legacy keys stay, but without these two
            // legacySession returns null.
            oldPreferences.edit().remove("token").remove("userId").commit()
            oldSession
        } catch (e: Exception) {
            storageUnavailable = true
            null
        }
    }

    @Synchronized fun save(session: AndroidSession) {
        val encoded = AndroidSessionCodec.encode(session)
        if (!preferences().edit().putString(RECORD, encoded).commit()) {
            throw IOException("Account could not be saved")
        }
        // The record is committed before the flags, and clearing LOGGED_OUT is what lets later
        // loads read it.
        if (!state.edit().putBoolean(LOGGED_OUT, false).putBoolean(MIGRATED, true).commit()) {
            throw IOException("Account state could not be saved")
        }
        storageUnavailable = false
    }

    @Synchronized fun clear() {
        // The logout flag is committed first and removing the record is best effort, so load
        // returns null even if encrypted storage fails here.
        if (!state.edit().putBoolean(LOGGED_OUT, true).putBoolean(MIGRATED, true).commit()) {
            throw IOException("Sign out could not be saved")
        }
        runCatching { preferences().edit().remove(RECORD).commit() }
        storageUnavailable = false
    }

    private fun legacySession(preferences: SharedPreferences): AndroidSession? {
        // Both token and userId must be present and non-blank, or nothing is imported.
        val token = preferences.getString("token", null)?.takeIf(String::isNotBlank) ?: return null
        val userId = preferences.getString("userId", null)?.takeIf(String::isNotBlank) ?: return null
        return AndroidSession(
            token = token,
            userId = userId,
            nickname = preferences.getString("nickname", "VelviLin").orEmpty(),
            clubRoles = parseAndroidClubRoles(JSONArray(preferences.getString("clubRoles", "[]"))),
            email = preferences.getString("email", null)?.takeIf(String::isNotBlank),
            requiresRecoveryCredentials = preferences.getBoolean("requiresRecovery", false),
            needsProfileSetup = preferences.getBoolean("needsProfileSetup", false),
            city = preferences.getString("city", "").takeUnless { it == "null" }.orEmpty(),
            avatarUrl = preferences.getString("avatarUrl", "").orEmpty(),
            playerId = preferences.getString("playerId", "").orEmpty(),
        )
    }

    private companion object {
        const val LEGACY = "velvilin.session"
        const val RECORD = "accountSnapshot.v1"
        const val LOGGED_OUT = "explicitLogout"
        const val MIGRATED = "secureMigrationCompleted"

        fun secureProvider(context: Context): () -> SharedPreferences {
            val appContext = context.applicationContext
            return { encrypted(appContext, "velvilin.session.secure.v2") }
        }

        /** Opens encrypted preferences keyed by the Android Keystore master key. */
        fun encrypted(context: Context, name: String): SharedPreferences {
            val key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            return EncryptedSharedPreferences.create(
                name, key, context, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }

        fun legacyProvider(context: Context): () -> SharedPreferences? {
            val appContext = context.applicationContext
            return {
                val oldFile = File(appContext.applicationInfo.dataDir, "shared_prefs/$LEGACY.xml")
                // If the legacy file exists but cannot be opened as encrypted preferences, it is
                // read as plain preferences, and only when it holds both token and userId;
                // otherwise the original error propagates.
                if (!oldFile.exists()) null else try {
                    encrypted(appContext, LEGACY)
                } catch (e: Exception) {
                    val plain = appContext.getSharedPreferences(LEGACY, Context.MODE_PRIVATE)
                    if (plain.contains("token") && plain.contains("userId")) plain else throw e
                }
            }
        }
    }
}
