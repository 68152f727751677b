/*
 * Draws one row of a lazy tournament list: it reads the tournament at the given index and passes
 * it to HistoryTournamentRow along with a remembered click handler. When invoked, that handler
 * stores the tournament's id in the model's selectedTournament. Change flags from the caller
 * decide whether the row runs again or the previous output is kept, and a stored slot holds the
 * handler between compositions.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.velvilin.android.network.AndroidClubHistoryTournament

class AndroidTournamentItem(
    private val items: kotlin.collections.List<kotlin.Any?>,
    private val model: AndroidClubHistoryModel,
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
        // Mask 6 covers the scope's change bits; when the caller supplied none, 4 records a change
        // and 2 records none.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Same for the index in bits 4–5: 32 means changed, 16 unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when the masked value is exactly 146 (bit 0 clear, bits 1, 4, 7 set).
        // Example: changed = 0 with nothing changed gives dirty 18, so the row runs.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Every entry must be a tournament and index must lie within the list, or the cast or
            // lookup throws.
            val tournament = items[index] as AndroidClubHistoryTournament
            composer.startReplaceGroup(1493928840)
            sourceInformation(composer,
                "CN(tournament)*137@7907L44,137@7874L77:AndroidRatingClubHistory.kt#ohka88")
            sourceInformationMarkerStart(composer, -1891470374,
                "CC(remember):AndroidRatingClubHistory.kt#9igjgp")
            // Remembered click handler, recreated when the model or the tournament changes.
            val invalid = composer.changedInstance(model) or composer.changed(tournament)
            var remembered = composer.rememberedValue()
            // On first composition the slot holds Composer.Empty, so a handler is always created
            // and stored then; later passes reuse it until invalid becomes true.
            if (invalid || remembered === Composer.Empty) {
                remembered = AndroidTournamentSelect3(model, tournament)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onSelect = remembered as kotlin.jvm.functions.Function0<kotlin.Unit>
            sourceInformationMarkerEnd(composer)
            // While model and tournament stay the same, the same handler instance reaches the row
            // on each recomposition.
            HistoryTournamentRow(tournament, onSelect, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the row and its remembered handler from the previous composition without
            // running this body.
            composer.skipToGroupEnd()
        }
    }
}
