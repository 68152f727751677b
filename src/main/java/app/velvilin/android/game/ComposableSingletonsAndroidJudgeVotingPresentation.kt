/*
 * Holds two fixed Russian labels as top-level composable lambdas, each created once and reused on
 * every recomposition.
 */
package app.velvilin.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val backToTableLambda: @Composable() (RowScope.() -> Unit) =
    { Text("‹ К столу") }

internal val continueVotingLambda: @Composable() (RowScope.() -> Unit) =
    { Text("Продолжить голосование") }
