/*
 * Draws one row of a lazy list of hall entries: it takes the item at the given index from the
 * captured list and passes it to HistoryHallRow. Change flags decide whether the row is drawn
 * again or the previous output is kept.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.velvilin.android.network.AndroidClubHistoryHallEntry

class AndroidHallEntryItem(
    private val items: kotlin.collections.List<kotlin.Any?>,
) : kotlin.jvm.functions.Function4<LazyItemScope, kotlin.Int, Composer, kotlin.Int, kotlin.Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: kotlin.Int,
        composer: Composer,
        changed: kotlin.Int,
    ): kotlin.Unit {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Track whether the scope or the index changed since the last composition.
        var dirty = changed
        if ((changed and 6) == 0) {
            // With no scope state from the caller (bits under mask 6 clear), the composer's answer
            // is recorded as 4 for changed or 2 for unchanged.
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip is possible only when the masked value is 146. With changed = 0 and nothing
        // changed, dirty is 18, so the row is drawn.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Every entry must be a hall entry and index must lie within the list, or the cast or
            // lookup throws.
            val entry = items[index] as AndroidClubHistoryHallEntry
            composer.startReplaceGroup(2102176540)
            sourceInformation(composer, "CN(it)*143@8286L18:AndroidRatingClubHistory.kt#ohka88")
            HistoryHallRow(entry, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the previously drawn row rather than calling HistoryHallRow.
            composer.skipToGroupEnd()
        }
    }
}
