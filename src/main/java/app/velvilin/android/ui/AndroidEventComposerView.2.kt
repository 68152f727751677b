/*
 * Private composable labels for the event composer, each showing one fixed Russian string through
 * Material3 Text. The RowScope receiver only allows a label to be called inside a Row, such as a
 * button body. Labels without a receiver, such as the question and notice texts, can go in any
 * layout.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ChooseImageLabel() {
    Text("Выбрать картинку")
}

@Composable
private fun RowScope.BackLabel() {
    Text("Назад")
}

@Composable
private fun SeriesDatesLabel() {
    Text("Афиша следующих вечеров")
}

/**
 * Tells the user that a new image replaces the shared poster for future evenings, while separately
 * edited evenings keep their own.
 */
@Composable
private fun NewImageNoticeLabel() {
    Text("Новая картинка заменит общую афишу у будущих вечеров. Отдельно изменённые вечера сохранят свои картинки. Для одного вторника откройте его в календаре. Уже вышедшие анонсы получат правку поста.")
}

@Composable
private fun RowScope.StopButtonLabel() {
    Text("Остановить")
}

@Composable
private fun RowScope.BackLabelSecond() {
    Text("Назад")
}

@Composable
private fun StopSeriesQuestion() {
    Text("Остановить серию?")
}

/**
 * Warns that stopping cancels future evenings, deletes published announcements and sends a push to
 * people who signed up.
 */
@Composable
private fun CancelFutureText() {
    Text("Будущие вечера отменятся, опубликованные анонсы будут удалены, записавшиеся получат push и отметку в приложении.")
}

@Composable
private fun RowScope.BackLabelThird() {
    Text("Назад")
}

@Composable
private fun RowScope.ChangePosterLabel() {
    Text("Сменить афишу")
}

@Composable
private fun RowScope.StopLabelSecond() {
    Text("Остановить")
}
