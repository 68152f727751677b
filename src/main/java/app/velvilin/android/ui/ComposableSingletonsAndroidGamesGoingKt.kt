/*
 * Holds eleven composable lambdas for the games-going screen. Each one draws either a fixed text
 * label or the add icon. Each is built once when this object initialises and is handed out through
 * a getter, so every caller gets the same instance. All follow one path: record source
 * information, ask the composer whether the body must run, optionally open a trace section, emit
 * the Text or Icon, close the trace section, and otherwise skip the whole group. Seven run with a
 * RowScope receiver so they fit row-content slots, and four take no receiver. Apart from
 * velviLinBlue and VelviLinReferenceType.getSystemCaption(), none reads outside state.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared, state-free composable lambdas used by the games-going screen.
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming", "UNCHECKED_CAST")
object `ComposableSingletons$AndroidGamesGoingKt` {
    /**
     * Draws "Готово" in velviLinBlue with the system caption style. The integer passed first is
     * the group key; it is repeated in the field name and in traceEventStart, so all three must
     * change together. False is passed as the tracked flag. The cast gives the receiver type
     * row-content slots expect, and the rowScope parameter is never used in the body.
     */
    private val `lambda$-552643392`: RowScope.(Composer, Int) -> Unit =
        composableLambdaInstance(
            -552643392,
            false,
            { rowScope: RowScope, composer: Composer, `$changed`: Int ->
                sourceInformation(composer, "C66@3805L85:AndroidGamesGoing.kt#ohka88")
                // shouldExecute gets two inputs: whether $changed masked with 0x11 differs from
                // 16, and the low bit of $changed. For example, $changed = 16 gives 16 and 0x11 =
                // 16, so the first input is false and the low bit is 0. $changed = 17 gives 17, so
                // the first input is true and the low bit is 1.
                if (composer.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
                    // The tracing check comes before both the start and the end call, so nothing
                    // is recorded when no trace is running. Both calls sit inside the same
                    // executed branch, which keeps every start paired with an end.
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -552643392,
                            `$changed`,
                            -1,
                            "app.velvilin.android.ui.ComposableSingletons\$AndroidGamesGoingKt.lambda\$-552643392.<anonymous> (AndroidGamesGoing.kt:66)",
                        )
                    }
                    // Only this call emits UI. The color and the caption style are read on every
                    // execution, so a change in either shows up the next time this lambda runs
                    // rather than being fixed at object creation.
                    Text(
                        text = "Готово",
                        color = velviLinBlue,
                        style = VelviLinReferenceType.getSystemCaption(),
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    // Taken when shouldExecute returns false. The composer jumps past this group
                    // and keeps whatever it emitted on an earlier run, so the label stays on
                    // screen without being rebuilt.
                    composer.skipToGroupEnd()
                }
            },
        ) as RowScope.(Composer, Int) -> Unit

    /**
     * Same shape and styling as the "Готово" lambda, with its own key and the label "Управлять".
     * Reusing a key from another lambda would make two different groups share one identity.
     */
    private val `lambda$1451816841`: RowScope.(Composer, Int) -> Unit =
        composableLambdaInstance(
            1451816841,
            false,
            { rowScope: RowScope, composer: Composer, `$changed`: Int ->
                sourceInformation(composer, "C70@4167L88:AndroidGamesGoing.kt#ohka88")
                // Same decision as in the other row lambdas: $changed and 0x11 is compared with
                // 16, and the low bit is passed along as the second input.
                if (composer.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            1451816841,
                            `$changed`,
                            -1,
                            "app.velvilin.android.ui.ComposableSingletons\$AndroidGamesGoingKt.lambda\$1451816841.<anonymous> (AndroidGamesGoing.kt:70)",
                        )
                    }
                    // Blue caption text, matching the "Готово" label so both row labels look
                    // alike.
                    Text(
                        text = "Управлять",
                        color = velviLinBlue,
                        style = VelviLinReferenceType.getSystemCaption(),
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            },
        ) as RowScope.(Composer, Int) -> Unit

    /**
     * Takes no receiver, so it fits a plain composable slot and shows "Добавить участника" in the
     * default Text style.
     */
    private val `lambda$-597316505`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            -597316505,
            false,
            { composer: Composer, `$changed`: Int ->
                sourceInformation(composer, "C110@6688L26:AndroidGamesGoing.kt#ohka88")
                // Without a receiver the mask is 3 and the compared value is 2. For example,
                // $changed = 2 gives 2 and 3 = 2, so the first input is false; $changed = 0 gives
                // 0, which differs from 2, so the first input is true.
                if (composer.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -597316505,
                            `$changed`,
                            -1,
                            "app.velvilin.android.ui.ComposableSingletons\$AndroidGamesGoingKt.lambda\$-597316505.<anonymous> (AndroidGamesGoing.kt:110)",
                        )
                    }
                    // No color or style is passed, so the Text takes its defaults from the
                    // surrounding theme and local text style.
                    Text(text = "Добавить участника")
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            },
        ) as (Composer, Int) -> Unit

    /**
     * Plain slot lambda showing "Поиск игрока" in default styling. It follows the same 3-mask
     * check as the other receiver-less lambdas.
     */
    private val `lambda$1472235062`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            1472235062,
            false,
            { composer: Composer, `$changed`: Int ->
                sourceInformation(composer, "C116@6977L20:AndroidGamesGoing.kt#ohka88")
                if (composer.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            1472235062,
                            `$changed`,
                            -1,
                            "app.velvilin.android.ui.ComposableSingletons\$AndroidGamesGoingKt.lambda\$1472235062.<anonymous> (AndroidGamesGoing.kt:116)",
                        )
                    }
                    Text(text = "Поиск игрока")
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            },
        ) as (Composer, Int) -> Unit

    /**
     * Row-content lambda with the label "Убрать", drawn in the default style rather than the blue
     * caption.
     */
    private val `lambda$-925009168`: RowScope.(Composer, Int) -> Unit =
        composableLambdaInstance(
            -925009168,
            false,
            { rowScope: RowScope, composer: Composer, `$changed`: Int ->
                sourceInformation(composer, "C164@11720L14:AndroidGamesGoing.kt#ohka88")
                if (composer.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -925009168,
                            `$changed`,
                            -1,
                            "app.velvilin.android.ui.ComposableSingletons\$AndroidGamesGoingKt.lambda\$-925009168.<anonymous> (AndroidGamesGoing.kt:164)",
                        )
                    }
                    Text(text = "Убрать")
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            },
        ) as RowScope.(Composer, Int) -> Unit

    /**
     * Row-content lambda with the label "В список как гостя", default style.
     */
    private val `lambda$-453572328`: RowScope.(Composer, Int) -> Unit =
        composableLambdaInstance(
            -453572328,
            false,
            { rowScope: RowScope, composer: Composer, `$changed`: Int ->
                sourceInformation(composer, "C175@12336L26:AndroidGamesGoing.kt#ohka88")
                if (composer.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -453572328,
                            `$changed`,
                            -1,
                            "app.velvilin.android.ui.ComposableSingletons\$AndroidGamesGoingKt.lambda\$-453572328.<anonymous> (AndroidGamesGoing.kt:175)",
                        )
                    }
                    Text(text = "В список как гостя")
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            },
        ) as RowScope.(Composer, Int) -> Unit

    /**
     * Row-content lambda with the label "Отмена". The lambda at 420558787 shows the same text but
     * has its own key, so the two stay separate groups.
     */
    private val `lambda$654644492`: RowScope.(Composer, Int) -> Unit =
        composableLambdaInstance(
            654644492,
            false,
            { rowScope: RowScope, composer: Composer, `$changed`: Int ->
                sourceInformation(composer, "C182@12821L14:AndroidGamesGoing.kt#ohka88")
                if (composer.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            654644492,
                            `$changed`,
                            -1,
                            "app.velvilin.android.ui.ComposableSingletons\$AndroidGamesGoingKt.lambda\$654644492.<anonymous> (AndroidGamesGoing.kt:182)",
                        )
                    }
                    Text(text = "Отмена")
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            },
        ) as RowScope.(Composer, Int) -> Unit

    /**
     * Plain slot lambda with the text "Удалить участника?". Unlike the row labels, it takes no
     * receiver.
     */
    private val `lambda$1357002248`: (Composer, Int) -> Unit =
        composableLambdaInstance(
            1357002248,
            false,
            { composer: Composer, `$changed`: Int ->
                sourceInformation(composer, "C187@12970L26:AndroidGamesGoing.kt#ohka88")
                if (composer.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            1357002248,
                            `$changed`,
                            -1,
                            "app.velvilin.android.ui.ComposableSingletons\$AndroidGamesGoingKt.lambda\$1357002248.<anonymous> (AndroidGamesGoing.kt:187)",
                        )
                    }
                    Text(text = "Удалить участника?")
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            },
        ) as (Composer, Int) -> Unit

    /**
     * Row-content lambda with the label "Удалить", default style.
     */
    private val `lambda$1536526913`: RowScope.(Composer, Int) -> Unit =
        composableLambdaInstance(
            1536526913,
            false,
            { rowScope: RowScope, composer: Composer, `$changed`: Int ->
                sourceInformation(composer, "C191@13270L15:AndroidGamesGoing.kt#ohka88")
                if (composer.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            1536526913,
                            `$changed`,
                            -1,
                            "app.velvilin.android.ui.ComposableSingletons\$AndroidGamesGoingKt.lambda\$1536526913.<anonymous> (AndroidGamesGoing.kt:191)",
                        )
                    }
                    Text(text = "Удалить")
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            },
        ) as RowScope.(Composer, Int) -> Unit

    /**
     * Second "Отмена" row lambda. It matches the 654644492 one in everything except its key and
     * source information.
     */
    private val `lambda$420558787`: RowScope.(Composer, Int) -> Unit =
        composableLambdaInstance(
            420558787,
            false,
            { rowScope: RowScope, composer: Composer, `$changed`: Int ->
                sourceInformation(composer, "C194@13407L14:AndroidGamesGoing.kt#ohka88")
                if (composer.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            420558787,
                            `$changed`,
                            -1,
                            "app.velvilin.android.ui.ComposableSingletons\$AndroidGamesGoingKt.lambda\$420558787.<anonymous> (AndroidGamesGoing.kt:194)",
                        )
                    }
                    Text(text = "Отмена")
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            },
        ) as RowScope.(Composer, Int) -> Unit

    /**
     * The only lambda that draws an icon instead of text, and the only field whose name has no
     * backticks. Its getter returns it like any other.
     */
    private val lambda1274699425: (Composer, Int) -> Unit =
        composableLambdaInstance(
            1274699425,
            false,
            { composer: Composer, `$changed`: Int ->
                sourceInformation(composer, "C63@3505L97:AndroidGamesGoing.kt#ohka88")
                if (composer.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            1274699425,
                            `$changed`,
                            -1,
                            "app.velvilin.android.ui.ComposableSingletons\$AndroidGamesGoingKt.lambda\$1274699425.<anonymous> (AndroidGamesGoing.kt:63)",
                        )
                    }
                    // Draws Icons.Default.Add tinted with velviLinBlue. The contentDescription
                    // "Добавить игрока" gives accessibility services text to announce for the
                    // icon.
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "Добавить игрока",
                        tint = velviLinBlue,
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            },
        ) as (Composer, Int) -> Unit

    /**
     * Each getter returns the stored field, so repeated calls give the identical lambda object.
     * That lets composition treat the argument as unchanged between runs. The JvmName sets the
     * JVM-visible method name, which differs from the Kotlin one.
     */
    @JvmName("getLambda\$_552643392\$androidApp")
    fun getLambda_552643392AndroidApp(): RowScope.(Composer, Int) -> Unit = `lambda$-552643392`

    /**
     * Returns the "Убрать" row lambda, which callers pass as row content.
     */
    @JvmName("getLambda\$_925009168\$androidApp")
    fun getLambda_925009168AndroidApp(): RowScope.(Composer, Int) -> Unit = `lambda$-925009168`

    /**
     * Returns the receiver-less "Добавить участника" lambda.
     */
    @JvmName("getLambda\$_597316505\$androidApp")
    fun getLambda_597316505AndroidApp(): (Composer, Int) -> Unit = `lambda$-597316505`

    /**
     * Returns the "В список как гостя" row lambda.
     */
    @JvmName("getLambda\$_453572328\$androidApp")
    fun getLambda_453572328AndroidApp(): RowScope.(Composer, Int) -> Unit = `lambda$-453572328`

    /**
     * Returns the add-icon lambda. Like the other getters, it hands back the same instance on
     * every call.
     */
    @JvmName("getLambda\$1274699425\$androidApp")
    fun getLambda1274699425AndroidApp(): (Composer, Int) -> Unit = lambda1274699425

    /**
     * Returns the "Удалить участника?" lambda, which has no receiver.
     */
    @JvmName("getLambda\$1357002248\$androidApp")
    fun getLambda1357002248AndroidApp(): (Composer, Int) -> Unit = `lambda$1357002248`

    /**
     * Returns the "Управлять" blue caption row lambda.
     */
    @JvmName("getLambda\$1451816841\$androidApp")
    fun getLambda1451816841AndroidApp(): RowScope.(Composer, Int) -> Unit = `lambda$1451816841`

    /**
     * Returns the "Поиск игрока" lambda, which has no receiver.
     */
    @JvmName("getLambda\$1472235062\$androidApp")
    fun getLambda1472235062AndroidApp(): (Composer, Int) -> Unit = `lambda$1472235062`

    /**
     * Returns the "Удалить" row lambda.
     */
    @JvmName("getLambda\$1536526913\$androidApp")
    fun getLambda1536526913AndroidApp(): RowScope.(Composer, Int) -> Unit = `lambda$1536526913`

    /**
     * Returns one of the two "Отмена" row lambdas. Callers must pick the getter whose key matches
     * the group they intend.
     */
    @JvmName("getLambda\$420558787\$androidApp")
    fun getLambda420558787AndroidApp(): RowScope.(Composer, Int) -> Unit = `lambda$420558787`

    /**
     * Returns the other "Отмена" row lambda, the one keyed 654644492.
     */
    @JvmName("getLambda\$654644492\$androidApp")
    fun getLambda654644492AndroidApp(): RowScope.(Composer, Int) -> Unit = `lambda$654644492`
}
