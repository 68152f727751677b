/*
 * Defines two reusable content lambdas for lazy-list items: a training-hub info card and a page
 * header styled with the theme's headlineMedium typography.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Passes the card's title first and its body text second to EmptyInfoCard.
 */
internal val trainingHubInfoCard: @Composable LazyItemScope.() -> Unit = {
    EmptyInfoCard(
        "Центр обучения",
        "Курсы, мастер-классы, словарь и твой прогресс теперь собраны в одном месте.",
    )
}

internal val trainingHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Обучение",
        style = MaterialTheme.typography.headlineMedium,
    )
}
