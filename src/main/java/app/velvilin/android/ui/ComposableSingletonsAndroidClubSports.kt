/*
 * Provides fixed, parameterless composable lambdas: one RowScope button label, one ColumnScope
 * card body, and several LazyItemScope list items. Each val is built once, so callers reuse one
 * instance instead of allocating a new lambda on every recomposition. The receiver type limits
 * where each lambda can be invoked. That is why the card body is kept apart from the list item
 * that wraps it in VelviLinCard. The loading and empty items each pass a fixed title and message
 * to EmptyInfoCard.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val clubSportsBackToClubButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Назад к клубу")
  }

internal val clubSportsRatingLoadingItem: @Composable LazyItemScope.() -> Unit = {
    EmptyInfoCard(
      title = "Рейтинг",
      body = "Загружаем опубликованную таблицу клуба.",
    )
  }

/**
 * Sets no layout of its own. The two texts are placed by whichever ColumnScope invokes it, here
 * VelviLinCard's content.
 */
internal val clubSportsConfirmedResultsCardContent: @Composable ColumnScope.() -> Unit = {
    Text(
      text = "Только подтверждённые результаты",
      style = MaterialTheme.typography.titleMedium,
    )
    Text(
      text = "Место и показатели приходят с сервера. Внешние рейтинги с ними не смешиваются.",
      color = velviLinMuted,
    )
  }

internal val clubSportsConfirmedResultsItem: @Composable LazyItemScope.() -> Unit = {
    VelviLinCard {
      // Takes its ColumnScope from VelviLinCard's content lambda. The enclosing LazyItemScope
      // alone could not call it.
      clubSportsConfirmedResultsCardContent()
    }
  }

internal val clubSportsTournamentsLoadingItem: @Composable LazyItemScope.() -> Unit = {
    EmptyInfoCard(
      title = "Турниры",
      body = "Загружаем опубликованные результаты клуба.",
    )
  }

internal val clubSportsTournamentsEmptyItem: @Composable LazyItemScope.() -> Unit = {
    EmptyInfoCard(
      title = "Турниры",
      body = "У клуба пока нет опубликованных турниров.",
    )
  }

internal val clubSportsHistoryEmptyItem: @Composable LazyItemScope.() -> Unit = {
    EmptyInfoCard(
      title = "История клуба",
      body = "У клуба пока нет опубликованной истории.",
    )
  }
