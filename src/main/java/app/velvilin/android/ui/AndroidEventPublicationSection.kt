/*
 * Renders the publication part of the event composer: choosing a city, ticking target chats
 * grouped by city, optionally scheduling the announcement, and choosing the poster source, caption
 * and preview. All lasting state is read from and written back to the AndroidEventComposerModel.
 * The only local state is whether each dropdown is open. The main section decides which blocks
 * appear and hands timing, poster source and preview to private helpers. Every interactive control
 * is disabled while model.editing is false, and each carries a test tag for UI tests.
 */
package app.velvilin.android.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Everything the user changes goes through model calls or property writes, except the
 * custom-picture choice, which is handed to choosePhoto so the caller can run its own photo
 * selection.
 */
@Composable
fun AndroidEventPublicationSection(model: AndroidEventComposerModel, choosePhoto: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Публикация", style = MaterialTheme.typography.titleLarge)
        // Falls back to an empty list when configuration is null, and is used only for the
        // "connect chats" hint below. The checkbox lists come from cityDestinations and
        // unassignedDestinations, while model.destinations holds the ids that are ticked.
        val destinations = model.configuration?.destinations.orEmpty()
        // Two or more cities get a dropdown, exactly one is shown as plain text, and zero cities
        // show nothing here.
        if (model.cityOptions.size > 1) {
            // Keyed on model, so a new model instance starts with the menu closed instead of
            // carrying over the open flag.
            var expanded by remember(model) { mutableStateOf(false) }
            Box {
                OutlinedButton(onClick = { expanded = true }, enabled = model.editing,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        .testTag("club.event.city.selector")) {
                    Text(model.selectedCity ?: "Город вечера", Modifier.weight(1f))
                    Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
                }
                // The placeholder entry calls selectCity(null), which clears the city choice
                // rather than picking a city.
                DropdownMenu(expanded, { expanded = false }) {
                    DropdownMenuItem(text = { Text("Город вечера") },
                        modifier = Modifier.testTag("club.event.city.option.placeholder"),
                        onClick = { expanded = false; model.selectCity(null) })
                    // The city name goes verbatim into the test tag, so tests must use the exact
                    // option text.
                    model.cityOptions.forEach { city -> DropdownMenuItem(text = { Text(city) },
                        modifier = Modifier.testTag("club.event.city.option.$city"),
                        onClick = { expanded = false; model.selectCity(city) }) }
                }
            }
        } else if (model.cityOptions.size == 1) {
            Text("Город вечера · ${model.cityOptions.single()}",
                style = MaterialTheme.typography.bodyMedium)
        }
        // The warning appears only when all three hold: a choice is required, no city is picked,
        // and at least one chat is already ticked.
        if (model.requiresCityChoice && model.selectedCity == null && model.destinations.isNotEmpty()) {
            Text("Выберите город вечера перед публикацией.", color = MaterialTheme.colorScheme.error)
        }
        if (model.selectedCity != null && !model.selectedCityHasAvailableConnections) {
            Text("В этом городе нет доступных чатов.", color = MaterialTheme.colorScheme.error)
        }
        // A null configuration shows nothing. The hint appears only when a configuration exists
        // and its destination list is empty.
        if (model.configuration != null && destinations.isEmpty()) {
            Text("Подключите чаты в кабинете клуба → Интеграции. Вечер можно создать и без публикации.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        }
        // Rows for the selected city's chats. An unavailable chat keeps showing its ticked state
        // from model.destinations but cannot be toggled.
        model.cityDestinations.forEach { destination -> Row(Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically) {
            Checkbox(destination.id in model.destinations, { model.toggle(destination.id) },
                enabled = model.editing && destination.available,
                modifier = Modifier.testTag("club.event.destination.${destination.id}"))
            // Only "telegram" and "vk" are matched, so any other provider value, including an
            // unknown one, is labelled "MAX".
            val provider = when (destination.provider) {
                "telegram" -> "Telegram"
                "vk" -> "VK"
                else -> "MAX"
            }
            // Builds the row label from parts. For example, a chat labelled "Main" with provider
            // "vk", targetKind "wall" and available false reads "Main · VK · стена, опрос ·
            // недоступен".
            val kind = if (destination.targetKind == "wall") " · стена, опрос" else ""
            val unavailable = if (destination.available) "" else " · недоступен"
            Text("${destination.label} · $provider$kind$unavailable",
                Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        } }
        // Chats with no city are listed only when city options exist. Without cities this block
        // stays hidden. These rows omit the wall suffix that city rows add.
        if (model.cityOptions.isNotEmpty() && model.unassignedDestinations.isNotEmpty()) {
            Text("Без города · выбрать вручную", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            model.unassignedDestinations.forEach { destination -> Row(Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically) {
                Checkbox(destination.id in model.destinations, { model.toggle(destination.id) },
                    enabled = model.editing && destination.available,
                    modifier = Modifier.testTag("club.event.destination.${destination.id}"))
                val provider = when (destination.provider) {
                    "telegram" -> "Telegram"
                    "vk" -> "VK"
                    else -> "MAX"
                }
                val unavailable = if (destination.available) "" else " · недоступен"
                Text("${destination.label} · $provider$unavailable",
                    Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            } }
        }
        // Weekly repeating events never show timing controls, whatever canSchedulePublication
        // says.
        if (!model.repeatWeekly && model.canSchedulePublication) {
            PublicationTimingControls(model)
        }
        // Shown in error colour whenever the model supplies a hint, independent of the blocks
        // above.
        model.publicationHint?.let { hint ->
            Text(
                text = hint,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("club.event.publication.hint"),
            )
        }
        // The poster source, caption and preview all appear only when the model reports a photo
        // post.
        if (model.hasPhotoPost) {
            PosterSourcePicker(model, choosePhoto)
            // The free-text caption field below appears only while this is unchecked. Its input is
            // written straight into model.text.
            CheckRow("Текст клуба", model.useClubText, model.editing, "club.event.poster.caption") {
                model.useClubText = it
            }
            if (!model.useClubText) OutlinedTextField(model.text, { model.text = it },
                Modifier.fillMaxWidth().testTag("club.event.poster.captionText"),
                enabled = model.editing,
                label = { Text("Текст публикации") },
                maxLines = 4,
                minLines = 2)
            // Only the dynamic mode has a refresh action. It is disabled while posterLoading is
            // true, and its label switches to a progress text at the same time.
            if (model.posterMode == "dynamic") OutlinedButton(
                onClick = { model.previewDynamicPoster() },
                enabled = model.editing && !model.posterLoading,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .testTag("club.event.poster.previewAction")
            ) { Text(if (model.posterLoading) "Готовим афишу…" else "Обновить афишу") }
            PosterPreviewCard(model)
        }
    }
}

/**
 * Two radio buttons are bound to schedulePublication, and the date and time pickers appear only
 * when it is true. Both publicationDate and publicationTime must stay parseable, because they are
 * parsed on every recomposition to build the button labels.
 */
@Composable
private fun PublicationTimingControls(model: AndroidEventComposerModel) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Когда отправить этот анонс", style = MaterialTheme.typography.titleSmall)
        Text(
            "Вечер появится в календаре сразу. Для выбранных каналов задайте время анонса.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            RadioButton(
                selected = !model.schedulePublication,
                onClick = { model.schedulePublication = false },
                enabled = model.editing,
                modifier = Modifier.testTag("club.event.publication.immediate"),
            )
            Text("Сразу", Modifier.weight(1f))
            RadioButton(
                selected = model.schedulePublication,
                onClick = { model.schedulePublication = true },
                enabled = model.editing,
                modifier = Modifier.testTag("club.event.publication.scheduled"),
            )
            Text("Выбрать время")
        }
        if (model.schedulePublication) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // LocalDate.parse throws unless publicationDate is ISO yyyy-MM-dd. The picker
                // writes the value back with LocalDate.toString, so it stays in that form.
                // DatePickerDialog months are zero-based, hence monthValue - 1 going in and month
                // + 1 coming out.
                OutlinedButton(
                    onClick = {
                        val current = LocalDate.parse(model.publicationDate)
                        DatePickerDialog(context, { _, year, month, day ->
                            model.publicationDate = LocalDate.of(year, month + 1, day).toString()
                        }, current.year, current.monthValue - 1, current.dayOfMonth).show()
                    },
                    enabled = model.editing,
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                        .testTag("club.event.publication.date"),
                ) { Text(
                    LocalDate.parse(model.publicationDate)
                        .format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
                ) }
                // The picker runs in 24-hour mode. The result is formatted with Locale.ROOT so the
                // digits stay ASCII and LocalTime.parse can read it back. For example, hour 9 and
                // minute 5 are stored as "09:05".
                OutlinedButton(
                    onClick = {
                        val current = LocalTime.parse(model.publicationTime)
                        TimePickerDialog(context, { _, hour, minute ->
                            model.publicationTime = String.format(Locale.ROOT, "%02d:%02d", hour, minute)
                        }, current.hour, current.minute, true).show()
                    },
                    enabled = model.editing,
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                        .testTag("club.event.publication.time"),
                ) { Text(model.publicationTime) }
            }
            Text(
                "Московское время. Анонс должен выйти до начала вечера.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Club, none and dynamic are set through setPoster. The custom entry never calls setPoster and
 * instead invokes choosePhoto. Any posterMode other than the three matched values is titled as the
 * club picture.
 */
@Composable
private fun PosterSourcePicker(model: AndroidEventComposerModel, choosePhoto: () -> Unit) {
    // Unlike the city menu, this flag is not keyed on the model, so it survives a model change.
    var expanded by remember { mutableStateOf(false) }
    val modeTitle = when (model.posterMode) {
        "custom" -> "Своя картинка"
        "none" -> "Без картинки"
        "dynamic" -> "С данными вечера"
        else -> "Клубная картинка"
    }
    Box {
        OutlinedButton(
            onClick = { expanded = true },
            enabled = model.editing,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .testTag("club.event.poster.mode.selector"),
        ) {
            Row(Modifier.fillMaxWidth().padding(end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(modeTitle, Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                Icon(Icons.Filled.ArrowDropDown, null)
            }
        }
        DropdownMenu(expanded, { expanded = false }) {
            DropdownMenuItem(
                text = { Text("Клубная картинка") },
                onClick = { expanded = false; model.setPoster("club") },
                modifier = Modifier.testTag("club.event.poster.mode.club"),
            )
            DropdownMenuItem(
                text = { Text("Своя картинка") },
                onClick = { expanded = false; choosePhoto() },
                modifier = Modifier.testTag("club.event.poster.mode.custom"),
            )
            DropdownMenuItem(
                text = { Text("Без картинки") },
                onClick = { expanded = false; model.setPoster("none") },
                modifier = Modifier.testTag("club.event.poster.mode.none"),
            )
            // The dynamic option appears only when canUseDynamicPoster is true. The menu then has
            // three or four entries.
            if (model.canUseDynamicPoster) DropdownMenuItem(
                text = { Text("С данными вечера") },
                onClick = { expanded = false; model.setPoster("dynamic") },
                modifier = Modifier.testTag("club.event.poster.mode.dynamic"),
            )
        }
    }
}

/**
 * Chooses between a decoded image, the club's remote poster and a status text. It always follows
 * with any poster error and the text preview from model.preview().
 */
@Composable
private fun PosterPreviewCard(model: AndroidEventComposerModel) {
    // Only a custom photo or a dynamic preview that is not stale is decoded and shown as an image.
    val activePoster = when (model.posterMode) {
        "custom" -> model.photo
        "dynamic" -> model.posterPreview.takeUnless { model.posterPreviewStale }
        else -> null
    }
    // Decoding is redone only when the byte array reference changes. BitmapFactory returns null
    // for bytes it cannot decode, and that null falls through to the club or text branches below.
    val image = remember(activePoster) { activePoster?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
    Surface(
        modifier = Modifier.fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp))
            .testTag("club.event.poster.preview"),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val posterUrl = model.configuration?.posterUrl
            // Checked in order: a decoded image wins, then the club poster if its URL is
            // non-blank, otherwise a status message.
            if (image != null) Image(
                bitmap = image.asImageBitmap(), contentDescription = "Афиша вечера",
                modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp)
                    .testTag("club.event.poster.preview.image"),
            )
            else if (model.posterMode == "club" && !posterUrl.isNullOrBlank()) AndroidRemoteImage(
                posterUrl, "Афиша клуба", Modifier.fillMaxWidth().height(190.dp),
            )
            else Text(
                when {
                    // The stale case must come before the plain dynamic case, or a stale preview
                    // would show the "press refresh" text instead of the "data changed" warning.
                    model.posterMode == "dynamic" && model.posterPreviewStale ->
                        "Данные изменились. Обновите афишу перед отправкой."
                    model.posterMode == "dynamic" ->
                        "Нажмите «Обновить афишу», чтобы увидеть шаблон с данными вечера."
                    model.posterMode == "none" -> "Без картинки"
                    else -> "Выберите картинку"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The error is shown beneath whichever branch rendered above, so it can sit under a
            // valid image.
            model.posterError?.let { Text(it, color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium) }
            Text(model.preview(), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Pairs a checkbox with a label that switches to the dimmer onSurfaceVariant colour when disabled.
 * Tapping the label itself does nothing, because only the checkbox calls onChecked.
 */
@Composable
private fun CheckRow(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    tag: String,
    onChecked: (Boolean) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChecked, Modifier.testTag(tag), enabled)
        Text(
            label, Modifier.weight(1f),
            color = if (enabled) MaterialTheme.colorScheme.onSurface
            else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
