/*
 * Abstracts one nullable string slot that can be read, overwritten or cleared.
 */
package app.velvilin.android.game

internal interface AndroidJudgeRemovalRecoveryStorage {
    fun read(): String?
    fun write(value: String)
    fun clear()
}
