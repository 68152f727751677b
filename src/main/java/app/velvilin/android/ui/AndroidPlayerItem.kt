/*
 * Draws one row of a lazy list of players: it reads the item at the given index from the captured
 * list and passes it to HistoryPlayerRow. Change flags decide whether the row is drawn again or
 * the previous output is kept.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.velvilin.android.network.AndroidClubHistoryPlayer

class AndroidPlayerItem(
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
        // Bits 1–2 (mask 6) carry the scope's change state; if the caller gave none, the composer
        // is asked, and 4 (changed) or 2 (unchanged) is recorded.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Masked value 146 (bit 0 clear, bits 1, 4, 7 set) allows skipping: changed = 146 gives
        // 146, while changed = 0 with nothing changed gives 18 and runs.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Every entry must be a player and index must lie within the list, or the cast or
            // lookup throws.
            val player = items[index] as AndroidClubHistoryPlayer
            composer.startReplaceGroup(-214065286)
            sourceInformation(composer, "CN(it)*121@6951L20:AndroidRatingClubHistory.kt#ohka88")
            HistoryPlayerRow(player, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Reuses the row drawn last time instead of calling HistoryPlayerRow again.
            composer.skipToGroupEnd()
        }
    }
}
