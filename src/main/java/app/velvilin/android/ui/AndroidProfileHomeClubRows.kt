/*
 * Shows one selectable home-club card and saves a picked club to the player profile. pickHomeClub
 * marks busy, runs the save, then clears busy and passes the returned session to onSaved or sets
 * an error message.
 */
package app.velvilin.android.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.velvilin.android.network.AndroidHomeClubOption
import app.velvilin.android.network.saveAndroidPlayerProfile
import app.velvilin.android.session.AndroidSession

@Composable
internal fun HomeClubRow(club: AndroidHomeClubOption, selectedId: String, busy: Boolean, onPick: () -> Unit) {
    VelviLinCard(
        onClick = if (busy) null else onPick,
        selected = club.id == selectedId,
        modifier = Modifier.testTag(AndroidUiTags.profileHomeClub(club.id)),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            AndroidIdentityMark(club.name, logoUrl = club.logoUrl, logoBackground = club.logoBackground)
            Column {
                Text(club.name, style = MaterialTheme.typography.titleSmall)
                // The city line is left out when blank, so such clubs show only the name.
                if (club.city.isNotBlank()) Text(club.city, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

internal fun pickHomeClub(
    session: AndroidSession,
    club: AndroidHomeClubOption,
    onSaved: (AndroidSession) -> Unit,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
) {
    setBusy(true)
    setError(null)
    // Save on a background thread, then report back on the main thread
    Thread {
        // Resends the session's current nickname and city, so only the home club id changes.
        val result = saveAndroidPlayerProfile(session.token, session.nickname, session.city, club.id)
        Handler(Looper.getMainLooper()).post {
            // Busy clears before either outcome, so the rows become clickable again even after a
            // failure.
            setBusy(false)
            // The failure's cause is dropped; the user always sees the same fixed message.
            result.onSuccess(onSaved).onFailure { setError("Не удалось сохранить домашний клуб") }
        }
    }.start()
}
