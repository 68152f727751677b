/*
 * Runs AndroidTrainingSceneModel over live training sources whose body is read from the mutable
 * body field, with unconfined dispatchers so that load and retry finish before the next line. Each
 * model() call builds a new model on the same application context, so a later model sees what an
 * earlier one saved.
 */
package app.velvilin.android.training

import androidx.test.core.app.ApplicationProvider
import app.velvilin.android.ui.AndroidTrainingTab
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Training content: only well-formed bodies are shown and saved; a bad one keeps the saved copy and offers a retry. */
@RunWith(RobolectricTestRunner::class)
class AndroidTrainingSceneModelTest {
    /**
     * Reassigning body changes what the next load or retry reads.
     */
    private var body = """{"terms":[{"id":"t1","term":"Фол","definition":"Замечание судьи"}]}"""

    private fun model() = AndroidTrainingSceneModel(
        AndroidTrainingSources.live(ApplicationProvider.getApplicationContext(), read = { body }),
        Dispatchers.Unconfined,
        Dispatchers.Unconfined,
    ).apply { load() }

    /**
     * Null when the Dictionary tab has no catalog.
     */
    private fun AndroidTrainingSceneModel.terms() = catalog(AndroidTrainingTab.Dictionary)?.terms?.map { it.term }

    @Test
    fun aRejectedBodyKeepsTheSavedCopyAndRetryReloadsTheTabsList() {
        assertEquals(listOf("Фол"), model().terms())
        // This body carries an error field and an empty term list, and the model rejects it
        // instead of showing an empty dictionary.
        body = """{"error":"maintenance","terms":[]}"""
        val later = model()
        // The new model still lists the term that the first model saved.
        assertEquals(listOf("Фол"), later.terms())
        assertEquals("Не удалось обновить материалы. Проверьте соединение и повторите загрузку.", later.error(AndroidTrainingTab.Dictionary))
        body = """{"terms":[{"id":"t2","term":"Попил","definition":"Переголосование"}]}"""
        later.retry(AndroidTrainingTab.Dictionary)
        // Retry reloads only the given tab and replaces the saved copy with the new well-formed
        // body.
        assertEquals(listOf("Попил"), later.terms())
        assertNull(later.error(AndroidTrainingTab.Dictionary))
    }
}
