/*
 * Reads and writes the judge's JSON files through AtomicFile, so a write either replaces the whole
 * file or leaves the old one. A missing file reads as null; the snapshot helpers encode games with
 * SportsMafiaSnapshotCodec.
 */
package app.velvilin.android.game

import android.util.AtomicFile
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaSnapshotCodec
import java.io.File
import java.io.FileNotFoundException

internal fun File.readJudgeJson(): String? = try {
    AtomicFile(this).readFully().toString(Charsets.UTF_8)
} catch (_: FileNotFoundException) {
    null
}

internal fun File.writeJudgeJson(text: String) {
    val file = AtomicFile(this)
    val stream = file.startWrite()
    try {
        stream.write(text.toByteArray(Charsets.UTF_8))
        file.finishWrite(stream)
    } catch (error: Throwable) {
        file.failWrite(stream)
        throw error
    }
}

internal fun File.readSnapshotList(): List<SportsMafiaGameSnapshot> =
    readJudgeJson()?.let(SportsMafiaSnapshotCodec::decodeSnapshotList).orEmpty()

internal fun File.writeSnapshotList(snapshots: List<SportsMafiaGameSnapshot>) =
    writeJudgeJson(SportsMafiaSnapshotCodec.encodeSnapshotList(snapshots))

internal fun File.readSnapshot(): SportsMafiaGameSnapshot? =
    readJudgeJson()?.let(SportsMafiaSnapshotCodec::decodeSnapshot)

internal fun File.writeSnapshot(snapshot: SportsMafiaGameSnapshot) =
    writeJudgeJson(SportsMafiaSnapshotCodec.encodeSnapshot(snapshot))
