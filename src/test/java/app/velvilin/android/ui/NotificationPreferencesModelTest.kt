/*
 * Checks that AndroidNotificationPreferencesModel sends only the categories the user changed, and
 * drops a reply that belongs to another account. The fake repository starts with every category
 * on, records each change map it receives and echoes the current value of account, so changing
 * that variable between calls makes the repository answer for a different user. Each load or save
 * runs as model.operation, which is joined before the assertions.
 */
package app.velvilin.android.ui

import app.velvilin.android.network.AndroidNotificationPreferences
import app.velvilin.android.network.AndroidNotificationPreferencesRepository
import app.velvilin.android.network.NotificationPreferenceCategory
import app.velvilin.android.network.NotificationPreferenceCategory.Marketing
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationPreferencesModelTest {
    @Test
    fun savesOnlyTheChangedCategoriesAndDropsAReplyForAnotherAccount() = runBlocking {
        val sent = mutableListOf<Map<NotificationPreferenceCategory, Boolean>>()
        // "User-1" differs from the model's "user-1" only in case, and the first load is still
        // accepted.
        var account = "User-1"
        val repository = object : AndroidNotificationPreferencesRepository {
            var state = NotificationPreferenceCategory.entries.associateWith { true }
            override suspend fun fetch() = AndroidNotificationPreferences(account, state)
            override suspend fun update(changes: Map<NotificationPreferenceCategory, Boolean>): AndroidNotificationPreferences {
                sent += changes
                state = state + changes
                return AndroidNotificationPreferences(account, state)
            }
        }
        val model = AndroidNotificationPreferencesModel("user-1", repository, this)
        model.load()
        model.operation?.join()
        model.set(Marketing, false)
        model.save()
        model.operation?.join()
        // Only Marketing was switched off, so the single update carries that one entry; afterwards
        // the model reports saved with no pending changes.
        assertEquals(listOf(mapOf(Marketing to false)), sent)
        assertEquals(true to false, model.saved to model.hasChanges)

        account = "user-2"
        model.load()
        model.operation?.join()
        assertEquals(false, model.loaded)
        assertEquals("Аккаунт или настройки изменились. Загрузите настройки заново.", model.error)
    }
}
