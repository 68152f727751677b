/*
 * Shows one archived tournament as a scrolling list: a back button, a spinner while loading, an
 * error with retry, and, once content exists, a header card, individual standings, optional team
 * standings, winners and nominations. A model built from the club id, tournament id and repository
 * holds the loading, error and content state that each section reads. The model is rebuilt only
 * when one of those three inputs changes.
 */
package app.velvilin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.velvilin.android.network.AndroidHistoryRepository

@Composable
fun AndroidHistoryTournament(clubId: String, id: String, repository: AndroidHistoryRepository, onBack: () -> Unit){
  // Loading restarts whenever the model's retry counter changes; leaving the screen cancels it.
  val model = remember(clubId,id,repository){AndroidHistoryDetailModel(clubId,id,repository)};val retry=model.retry;LaunchedEffect(model,retry){model.load()};DisposableEffect(model){onDispose{model.cancel()}}
  // The bottom padding adds androidTabBarClearance() to the usual 16dp.
  LazyColumn(Modifier.fillMaxSize().testTag("history-tournament-detail"),contentPadding=PaddingValues(16.dp,16.dp,16.dp,16.dp+androidTabBarClearance()),verticalArrangement=Arrangement.spacedBy(12.dp)){
    item{TextButton(onClick=onBack){Text("← Сезон")}}
    if(model.loading)item{CircularProgressIndicator()}
    // Spinner and error are checked separately, so both can show at once; the error's retry calls
    // model.reload.
    model.error?.let{item{HistoryError(it,model::reload)}}
    // The date line drops blank dates, so with only startsOn set no dash appears, and with both
    // blank the line is empty.
    model.content?.let{t->
      item{HistoryCard{Text(t.title,style=MaterialTheme.typography.headlineSmall);Text(if(t.status=="ongoing")"Идёт сейчас · результаты предварительные"else"Завершён");Text(listOf(t.startsOn,t.endsOn).filter(String::isNotBlank).joinToString(" — "));Text("Внешний архив · не входит в рейтинг VelviLin")}}
      item{Text("Итоговая таблица",style=MaterialTheme.typography.titleLarge)}
      if(t.standings.isEmpty())item{Text("Итоговая таблица ещё не опубликована.")}
      // Keys are prefixed because LazyColumn keys must be unique across all sections, so a
      // standing and a team with the same id stay distinct. Null games show "—"; weighted,
      // additional and average lines appear only when non-null.
      items(t.standings,key={"result-"+it.id}){HistoryStandingRow(it.rank,it.name,listOf("Игры: "+(it.games?:"—"),"Баллы: "+historyNumber(it.points),"Рейтинг: "+historyNumber(it.rating))+listOfNotNull(it.weighted?.let{"Взвешенные баллы: "+historyNumber(it)},it.additional?.let{"Дополнительные баллы: "+historyNumber(it)},it.average?.let{"Средний балл: "+historyNumber(it)}))}
      if(t.teams.isNotEmpty()){
        item{Text("Командный зачёт",style=MaterialTheme.typography.titleLarge)}
        // Metric keys have underscores turned into spaces, so "total_points" with value 12 shows
        // "total points: 12".
        items(t.teams,key={"team-"+it.id}){HistoryStandingRow(it.rank,it.name,it.metrics.map{(k,v)->k.replace('_',' ')+": "+v})}
      }
      item{Text(if(t.status=="ongoing")"Текущие лидеры" else "Победители",style=MaterialTheme.typography.titleLarge)}
      if(t.winners.isEmpty())item{Text("Победители будут показаны после публикации результатов.")}
      // Only a winner whose status is "current_leader" gets the extra line.
      items(t.winners,key={"winner-"+it.id}){HistoryCard{Text(it.name,style=MaterialTheme.typography.titleMedium);Text(if(it.scope=="team")"Команда" else "Личный зачёт");if(it.status=="current_leader")Text("Предварительное первое место")}}
      item{Text("Номинации",style=MaterialTheme.typography.titleLarge)}
      if(t.nominations.isEmpty())item{Text("Номинации ещё не опубликованы.")}
      items(t.nominations,key={"nomination-"+it.id}){HistoryCard{Text(it.label,style=MaterialTheme.typography.titleMedium);Text(it.name)}}
    }
  }
}
