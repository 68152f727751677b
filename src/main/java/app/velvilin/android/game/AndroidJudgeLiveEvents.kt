/*
 * Turns changes between two snapshots of a sports mafia game into a batch of narration events for
 * a live text broadcast, plus separate events for broadcast pause, resume and role-visibility
 * switches. Each entry point creates one AndroidJudgeLiveBook, lets narrators add events to it in
 * a fixed order, and returns book.finish(). Most events carry a public text built with publicLabel
 * and a private text built with privateLabel, which adds each player's role word. The book also
 * remembers which speakers were announced, so narrateSpeech can skip a speaker that narrateVoting
 * already announced in the same batch.
 */
package app.velvilin.android.game

import app.velvilin.shared.SportsMafiaDayVotingRules
import app.velvilin.shared.SportsMafiaFoulRules
import app.velvilin.shared.SportsMafiaGameSnapshot
import app.velvilin.shared.SportsMafiaPhase
import app.velvilin.shared.SportsMafiaPlayerSnapshot
import app.velvilin.shared.SportsMafiaProtocolRules
import app.velvilin.shared.SportsMafiaRole
import app.velvilin.shared.SportsMafiaVotingReducer
import app.velvilin.shared.SportsMafiaVotingRules

/**
 * Compares a snapshot with the one before it and returns the narration for that step. A previous
 * snapshot for a different game id counts as no previous snapshot, so switching games gives a
 * fresh start rather than a diff. idBase goes to the book unchanged.
 */
internal fun androidJudgeLiveEvents(
    previous: SportsMafiaGameSnapshot?,
    next: SportsMafiaGameSnapshot,
    rolesVisible: Boolean,
    idBase: Int,
): AndroidJudgeLiveBatch {
    val book = AndroidJudgeLiveBook(next.id, rolesVisible, idBase)
    // Without a usable previous snapshot there is nothing to diff, so only the start announcement
    // below can be produced.
    val before = previous?.takeIf { it.id == next.id }
    // Moving from a non-live phase such as Setup or Agreement into a live one announces the game
    // again, so viewers see a start line when live play actually begins.
    val returnedToLive = before != null &&
        !before.currentPhase.playsLive &&
        next.currentPhase.playsLive
    // The start line comes first in the batch and only when the new phase plays live; a first
    // snapshot in Setup produces an empty batch.
    if ((before == null || returnedToLive) && next.currentPhase.playsLive) {
        book.add("game_started", next.currentPhase, text = startedText(next), privateText = null, speakLive = true)
    }
    if (before != null) {
        narrateLiveChanges(book, before, next)
    }
    return book.finish()
}

/**
 * Builds events for broadcast controls instead of game state; a null argument means that control
 * did not change. This can give zero, one or two events, in the order pause/resume then
 * visibility.
 */
internal fun androidJudgeBroadcastEvents(
    gameId: String,
    liveStatus: String?,
    rolesVisible: Boolean?,
    phase: SportsMafiaPhase?,
    idBase: Int,
): AndroidJudgeLiveBatch {
    // A null rolesVisible is passed to the book as true, and a null phase is tagged as
    // DayDiscussion.
    val book = AndroidJudgeLiveBook(gameId, rolesVisible ?: true, idBase)
    val currentPhase = phase ?: SportsMafiaPhase.DayDiscussion
    // Only the exact strings "paused" and "live" are narrated; any other status adds no event.
    if (liveStatus == "paused") {
        book.add("broadcast_paused", currentPhase, text = "Трансляция поставлена на паузу.", privateText = null)
    } else if (liveStatus == "live") {
        book.add("broadcast_resumed", currentPhase, text = "Трансляция продолжена.", privateText = null)
    }
    if (rolesVisible != null) {
        book.add(
            "broadcast_roles_visibility_changed",
            currentPhase,
            text = if (rolesVisible) "Роли открыты для зрителей." else "Роли скрыты для зрителей.",
            privateText = null,
        )
    }
    return book.finish()
}

/**
 * Runs the diff narrators in a fixed order, which is also the order of their events in the batch.
 */
private fun narrateLiveChanges(
    book: AndroidJudgeLiveBook,
    previous: SportsMafiaGameSnapshot,
    next: SportsMafiaGameSnapshot,
) {
    // A phase return is reported on its own: the early return below drops every other change in
    // the same step, such as fouls or nominations.
    if (isPhaseReturn(previous, next)) {
        val phase = liveTitle(next.currentPhase)
        book.add(
            "phase_returned",
            next.currentPhase,
            text = "Судья вернул фазу «$phase».",
            privateText = "Отменена фаза «${liveTitle(previous.currentPhase)}»; восстановлена «$phase».",
        )
        return
    }
    narratePlayers(book, previous, next)
    narrateNight(book, previous, next)
    narrateNominations(book, previous, next)
    narrateVoting(book, previous, next)
    narrateSpeech(book, previous, next)
    narrateBestMove(book, previous, next)
    narrateProtocolNotes(book, previous, next)
}

/**
 * Reports per-player changes for players present in both snapshots, matched by id; players that
 * appear only in next, or only in previous, are not mentioned.
 */
private fun narratePlayers(
    book: AndroidJudgeLiveBook,
    previous: SportsMafiaGameSnapshot,
    next: SportsMafiaGameSnapshot,
) {
    next.players.forEach { after ->
        val before = previous.players.firstOrNull { it.id == after.id } ?: return@forEach
        // Missing foul counts are treated as zero, so null to 0 is not a change.
        val foulsAfter = after.fouls ?: 0
        val foulsBefore = before.fouls ?: 0
        if (foulsAfter != foulsBefore) {
            // A foul increase that matches the compensated speech rule is reported as extra
            // speaking time instead of a foul.
            if (isCompensatedSpeech(foulsBefore, foulsAfter)) {
                book.add(
                    "compensated_speech_time_added",
                    next.currentPhase,
                    player = after,
                    text = "${publicLabel(after)} взял дополнительные 30 секунд.",
                    privateText = "${privateLabel(after)} взял дополнительные 30 секунд.",
                )
            } else {
                book.add(
                    "foul_count_changed",
                    next.currentPhase,
                    player = after,
                    text = "${publicLabel(after)}: $foulsAfter фол.",
                    privateText = "${privateLabel(after)}: $foulsAfter фол.",
                )
            }
        }
        // Technical fouls are compared after SportsMafiaFoulRules.technicalFoulCount, so raw
        // changes that give the same count add no event.
        val technicalAfter = SportsMafiaFoulRules.technicalFoulCount(after.technicalFouls ?: 0)
        val technicalBefore = SportsMafiaFoulRules.technicalFoulCount(before.technicalFouls ?: 0)
        if (technicalAfter != technicalBefore) {
            book.add(
                "technical_foul_count_changed",
                next.currentPhase,
                player = after,
                text = "${publicLabel(after)}: $technicalAfter технический фол.",
                privateText = "${privateLabel(after)}: $technicalAfter технический фол.",
            )
        }
        narratePenalty(book, next, after, before)
        if (after.isAlive != before.isAlive) {
            // A death counts as a night kill only when the previous snapshot was in Night and had
            // this player as its kill target.
            val nightKill = previous.currentPhase == SportsMafiaPhase.Night &&
                !after.isAlive &&
                after.id == previous.nightKillTargetId
            // A player who dies at the moment the final speech is first given to them is not
            // announced here; narrateVoting announces that final speech.
            val finalEliminated = !after.isAlive &&
                previous.finalSpeechPlayerId == null &&
                after.id == next.finalSpeechPlayerId
            when {
                nightKill -> book.add(
                    "night_player_killed",
                    next.currentPhase,
                    player = after,
                    text = "Ночь: убит ${publicLabel(after)}.",
                    privateText = "Ночь: убит ${privateLabel(after)}.",
                )
                finalEliminated -> Unit
                else -> {
                    val status = if (after.isAlive) "вернулся в игру" else "покинул игру"
                    book.add(
                        "player_alive_toggled",
                        next.currentPhase,
                        player = after,
                        text = "${publicLabel(after)} $status.",
                        privateText = "${privateLabel(after)} $status.",
                    )
                }
            }
        }
    }
}

/**
 * Reports small and big technical fouls counted by penaltyTechnicalFoulCount. The reported total
 * adds both kinds, out of 2. A disqualification line follows only on the step where the total
 * first reaches 2.
 */
private fun narratePenalty(
    book: AndroidJudgeLiveBook,
    next: SportsMafiaGameSnapshot,
    player: SportsMafiaPlayerSnapshot,
    was: SportsMafiaPlayerSnapshot,
) {
    val smallAfter = SportsMafiaFoulRules.penaltyTechnicalFoulCount(player.smallTechnicalFouls ?: 0)
    val bigAfter = SportsMafiaFoulRules.penaltyTechnicalFoulCount(player.bigTechnicalFouls ?: 0)
    val smallBefore = SportsMafiaFoulRules.penaltyTechnicalFoulCount(was.smallTechnicalFouls ?: 0)
    val bigBefore = SportsMafiaFoulRules.penaltyTechnicalFoulCount(was.bigTechnicalFouls ?: 0)
    // When both kinds change in one step, only the small one names the event type, though the
    // count includes both.
    val type = when {
        smallAfter != smallBefore -> "малый технический фол"
        bigAfter != bigBefore -> "большой технический фол"
        else -> return
    }
    val count = smallAfter + bigAfter
    book.add(
        "penalty_technical_foul_changed",
        next.currentPhase,
        player = player,
        text = "${publicLabel(player)}: $type ($count из 2).",
        privateText = "${privateLabel(player)}: $type ($count из 2).",
    )
    // Example: going from small 1, big 0 to small 1, big 1 names a big foul, reports 2 of 2, and
    // adds the disqualification because the earlier total was 1. A later step still at 2 adds no
    // second disqualification.
    if (count >= 2 && smallBefore + bigBefore < 2) {
        book.add(
            "penalty_technical_disqualification",
            next.currentPhase,
            player = player,
            text = "${publicLabel(player)} покидает игровой стол после второго технического фола.",
            privateText = "${privateLabel(player)} покидает игровой стол после второго технического фола.",
        )
    }
}

/**
 * Each night target is announced when its id changes to a player found in next; clearing a target
 * to null, or an unknown id, adds nothing.
 */
private fun narrateNight(
    book: AndroidJudgeLiveBook,
    previous: SportsMafiaGameSnapshot,
    next: SportsMafiaGameSnapshot,
) {
    if (previous.nightKillTargetId != next.nightKillTargetId) {
        player(next, next.nightKillTargetId)?.let { target ->
            book.add(
                "night_kill_target_set",
                next.currentPhase,
                player = target,
                text = "Ночью убит игрок ${publicLabel(target)}.",
                privateText = "Ночью убит ${privateLabel(target)}.",
            )
        }
    }
    // Only the step where the miss flag turns true is narrated; a flag that was already true or is
    // reset adds no event.
    if (previous.nightMafiaMissed != true && next.nightMafiaMissed == true) {
        book.add("night_mafia_missed", next.currentPhase, text = "Мафия ночью промахнулась.", privateText = null)
    }
    if (previous.nightDonCheckTargetId != next.nightDonCheckTargetId) {
        player(next, next.nightDonCheckTargetId)?.let { target ->
            book.add(
                "don_check_set",
                next.currentPhase,
                player = target,
                text = "Дон проверил ${publicLabel(target)}.",
                privateText = "Дон проверил ${privateLabel(target)}.",
            )
        }
    }
    if (previous.nightSheriffCheckTargetId != next.nightSheriffCheckTargetId) {
        player(next, next.nightSheriffCheckTargetId)?.let { target ->
            book.add(
                "sheriff_check_set",
                next.currentPhase,
                player = target,
                text = "Шериф проверил ${publicLabel(target)}.",
                privateText = "Шериф проверил ${privateLabel(target)}.",
            )
        }
    }
}

/**
 * Narrates who nominated whom. Roster corrections during voting, and steps that change the split,
 * all-out or revote lists, are left to rosterCorrection and narrateVoting.
 */
private fun narrateNominations(
    book: AndroidJudgeLiveBook,
    previous: SportsMafiaGameSnapshot,
    next: SportsMafiaGameSnapshot,
) {
    if (rosterCorrection(book, previous, next)) return
    if (previous.splitSpeechNomineeIds != next.splitSpeechNomineeIds ||
        previous.allOutVoteNomineeIds != next.allOutVoteNomineeIds ||
        previous.revoteNomineeIds != next.revoteNomineeIds
    ) {
        return
    }
    val beforeBySpeaker = previous.nomineeBySpeakerId.orEmpty()
    val afterBySpeaker = next.nomineeBySpeakerId.orEmpty()
    // Games that never fill the speaker-to-nominee map fall back to comparing the plain nominee
    // lists.
    if (beforeBySpeaker.isEmpty() && afterBySpeaker.isEmpty()) {
        narrateNomineeList(book, previous, next)
        return
    }
    // A new or changed entry for a speaker is a nomination. When a speaker switches from one
    // nominee to another, only the new nomination is announced.
    afterBySpeaker.forEach { (speaker, nominee) ->
        if (beforeBySpeaker[speaker] == nominee) return@forEach
        val target = player(next, nominee) ?: return@forEach
        val author = player(next, speaker)
        val text = if (author == null) {
            "Выставлен ${publicLabel(target)}."
        } else {
            "${publicLabel(author)} выставил ${publicLabel(target)}."
        }
        val privateText = if (author == null) {
            "Выставлен ${privateLabel(target)}."
        } else {
            "${privateLabel(author)} выставил ${privateLabel(target)}."
        }
        book.add("player_nominated", next.currentPhase, author, target, text, privateText)
    }
    beforeBySpeaker.forEach { (speaker, nominee) ->
        if (afterBySpeaker.containsKey(speaker)) return@forEach
        // Removed entries look players up in next first, then in previous, so a player missing
        // from next can still be named.
        val target = player(next, nominee) ?: player(previous, nominee) ?: return@forEach
        val author = player(next, speaker) ?: player(previous, speaker)
        val text = if (author == null) {
            "Снято выставление ${publicLabel(target)}."
        } else {
            "${publicLabel(author)} снял выставление ${publicLabel(target)}."
        }
        val privateText = if (author == null) {
            "Снято выставление ${privateLabel(target)}."
        } else {
            "${privateLabel(author)} снял выставление ${privateLabel(target)}."
        }
        book.add("nomination_removed", next.currentPhase, author, target, text, privateText)
    }
}

/**
 * Works on sets, so duplicate ids collapse and list order beyond first appearance is ignored.
 * Added ids follow next.nominees order and removed ids follow previous.nominees order.
 */
private fun narrateNomineeList(
    book: AndroidJudgeLiveBook,
    previous: SportsMafiaGameSnapshot,
    next: SportsMafiaGameSnapshot,
) {
    (next.nominees.toSet() - previous.nominees.toSet()).forEach { id ->
        val target = player(next, id) ?: return@forEach
        book.add(
            "player_nominated",
            next.currentPhase,
            player = target,
            text = "Выставлен ${publicLabel(target)}.",
            privateText = "Выставлен ${privateLabel(target)}.",
        )
    }
    (previous.nominees.toSet() - next.nominees.toSet()).forEach { id ->
        val target = player(next, id) ?: player(previous, id) ?: return@forEach
        book.add(
            "nomination_removed",
            next.currentPhase,
            player = target,
            text = "Снято выставление ${publicLabel(target)}.",
            privateText = "Снято выставление ${privateLabel(target)}.",
        )
    }
}

/**
 * Handles skipped votes, vote results, phase changes, split speeches, the all-out vote, automatic
 * elimination and final speeches, adding events in that order.
 */
private fun narrateVoting(
    book: AndroidJudgeLiveBook,
    previous: SportsMafiaGameSnapshot,
    next: SportsMafiaGameSnapshot,
) {
    if (previous.dayVotingSkipReason == null && next.dayVotingSkipReason != null) {
        val text = skipText(next.dayVotingSkipReason)
        book.add("voting_skipped", next.currentPhase, text = text, privateText = text)
    }
    val splitStarted = previous.splitSpeechNomineeIds.isNullOrEmpty() &&
        !next.splitSpeechNomineeIds.isNullOrEmpty()
    val allOutStarted = previous.allOutVoteNomineeIds.isNullOrEmpty() &&
        !next.allOutVoteNomineeIds.isNullOrEmpty()
    // Kotlin binds && before ||, so results are posted when voting ends in a phase change, or when
    // a split or all-out round begins at any phase.
    if (previous.currentPhase == SportsMafiaPhase.Voting &&
        next.currentPhase != previous.currentPhase || splitStarted || allOutStarted
    ) {
        // The results come from previous, the voting that just ended, and are tagged with its
        // phase. A previous with revote nominees reports revote results.
        votingSummary(previous)?.let { summary ->
            book.add(
                if (previous.revoteNomineeIds.isNullOrEmpty()) "voting_results" else "revote_results",
                previous.currentPhase,
                text = summary,
                privateText = summary,
            )
        }
    }
    narrateAllOutResolution(book, previous, next)
    narrateSkippedDayVote(book, previous, next)
    // On a phase change the RoleAssignment to Agreement step gets its own public and private text;
    // every other change gets a public phase line only.
    if (previous.currentPhase != next.currentPhase) {
        if (previous.currentPhase == SportsMafiaPhase.RoleAssignment &&
            next.currentPhase == SportsMafiaPhase.Agreement
        ) {
            book.add(
                "roles_assigned",
                next.currentPhase,
                text = "Роли розданы. Игра переходит к договорке.",
                privateText = "Роли розданы. Игра переходит к договорке.",
            )
        } else {
            book.add(
                "phase_changed",
                next.currentPhase,
                text = "Фаза: ${liveTitle(next.currentPhase)}.",
                privateText = null,
            )
        }
        if (next.currentPhase == SportsMafiaPhase.Voting && next.nominees.isNotEmpty()) {
            book.add(
                "voting_started",
                next.currentPhase,
                text = "Началось голосование по выставленным игрокам.",
                privateText = null,
            )
        }
        // Entering DayDiscussion announces the selected speaker at once. book then records the
        // speech, so narrateSpeech does not repeat it.
        if (next.currentPhase == SportsMafiaPhase.DayDiscussion) {
            player(next, next.selectedSpeakerId)?.let { speaker ->
                book.speech(speaker, next)
            }
        }
    }
    // The split-speech line lists only nominees found in next, by public label, joined with
    // commas.
    if (splitStarted) {
        val names = next.splitSpeechNomineeIds.orEmpty().mapNotNull { id ->
            player(next, id)?.let(::publicLabel)
        }
        book.add(
            "revote_speeches_started",
            next.currentPhase,
            text = "Переголосование: дополнительные речи ${names.joinToString(", ")}.",
            privateText = null,
        )
        player(next, next.selectedSpeakerId)?.let { speaker ->
            book.speech(speaker, next)
        }
    }
    if (previous.allOutVoteNomineeIds.isNullOrEmpty() && !next.allOutVoteNomineeIds.isNullOrEmpty()) {
        book.add(
            "all_out_vote_started",
            next.currentPhase,
            text = "Повторная ничья. Голосование за подъем всего стола.",
            privateText = null,
        )
    }
    // When a final speech is first assigned, a lone nominee coming from Voting or DayDiscussion is
    // first reported as eliminated without a vote.
    if (previous.finalSpeechPlayerId == null && next.finalSpeechPlayerId != null) {
        val singleNominee = previous.currentPhase.let {
            it == SportsMafiaPhase.Voting || it == SportsMafiaPhase.DayDiscussion
        }.let { shouldAnnounce ->
            if (shouldAnnounce) {
                // activeNomineeIds is read from previous, the state before elimination; two or
                // more active nominees give null and no auto-elimination line.
                SportsMafiaVotingReducer.activeNomineeIds(previous).singleOrNull()
            } else {
                null
            }
        }
        if (singleNominee != null) {
            player(previous, singleNominee)?.let { target ->
                book.add(
                    "single_nominee_auto_eliminated",
                    next.currentPhase,
                    player = target,
                    text = "${publicLabel(target)} - единственная кандидатура, голосование не проводится.",
                    privateText = "${privateLabel(target)} - единственная кандидатура, голосование не проводится.",
                )
            }
        }
        player(next, next.finalSpeechPlayerId)?.let { speaker ->
            book.add(
                "final_speech_started",
                next.currentPhase,
                speaker,
                text = "Последняя речь: ${publicLabel(speaker)}.",
                privateText = "Последняя речь: ${privateLabel(speaker)}.",
            )
        }
    }
}

/**
 * Announces a speaker change, but only in speech phases, only for a non-null speaker found in
 * next, and only if this batch has not already announced that speaker.
 */
private fun narrateSpeech(
    book: AndroidJudgeLiveBook,
    previous: SportsMafiaGameSnapshot,
    next: SportsMafiaGameSnapshot,
) {
    val speakerId = next.selectedSpeakerId
    if (previous.selectedSpeakerId == next.selectedSpeakerId ||
        speakerId == null ||
        book.spoke(speakerId)
    ) {
        return
    }
    val speaker = player(next, speakerId) ?: return
    if (next.currentPhase in speechPhases) {
        book.speech(speaker, next)
    }
}

/**
 * Reports a best move only for one exact step in ProtocolPhase. The same player must hold both the
 * best move and the final speech in both snapshots, the final speech timer must have been running,
 * the speech duration must go from 20.0 to 60.0, and the seat list must stay the same.
 */
private fun narrateBestMove(
    book: AndroidJudgeLiveBook,
    previous: SportsMafiaGameSnapshot,
    next: SportsMafiaGameSnapshot,
) {
    val targetId = next.bestMovePlayerId ?: return
    if (next.currentPhase != SportsMafiaPhase.ProtocolPhase ||
        previous.currentPhase != SportsMafiaPhase.ProtocolPhase ||
        previous.bestMovePlayerId != targetId ||
        previous.finalSpeechPlayerId != targetId ||
        next.finalSpeechPlayerId != targetId ||
        previous.isFinalSpeechTimerStarted != true ||
        previous.speechDuration != 20.0 ||
        next.speechDuration != 60.0 ||
        previous.bestMoveSeatNumbers != next.bestMoveSeatNumbers
    ) {
        return
    }
    val target = player(next, targetId) ?: return
    val seats = next.bestMoveSeatNumbers.orEmpty()
    // Seats are joined without a separator, so a list of 3, 7 and 9 reads 379; an empty list reads
    // as a pass.
    val decision = if (seats.isEmpty()) "пас" else seats.joinToString("")
    book.add(
        "best_move_updated",
        next.currentPhase,
        target,
        text = "Лучший ход ${publicLabel(target)}: $decision.",
        privateText = "Лучший ход ${privateLabel(target)}: $decision.",
    )
}

/**
 * Announces protocol notes that are new or changed after trimming. Blank notes and notes removed
 * from next add nothing.
 */
private fun narrateProtocolNotes(
    book: AndroidJudgeLiveBook,
    previous: SportsMafiaGameSnapshot,
    next: SportsMafiaGameSnapshot,
) {
    val before = previous.finalSpeechNotesByPlayerId.orEmpty()
    next.finalSpeechNotesByPlayerId.orEmpty().forEach { (playerId, value) ->
        val note = value.trim()
        if (note.isEmpty() || note == before[playerId]?.trim()) return@forEach
        val target = player(next, playerId) ?: return@forEach
        book.add(
            "player_protocol_note_updated",
            next.currentPhase,
            target,
            text = "Протокол ${publicLabel(target)}: $note",
            privateText = "Протокол ${privateLabel(target)}: $note",
        )
    }
}

/**
 * Returns true when a voting-phase step only fixed who is on the ballot, so narrateNominations
 * does not also report it as nominations. It still returns true when no seat can be resolved and
 * no line is added.
 */
private fun rosterCorrection(
    book: AndroidJudgeLiveBook,
    previous: SportsMafiaGameSnapshot,
    next: SportsMafiaGameSnapshot,
): Boolean {
    if (previous.currentPhase != SportsMafiaPhase.Voting ||
        next.currentPhase != SportsMafiaPhase.Voting
    ) {
        return false
    }
    // A nominee list that changes while the speaker map and every special-round list stay the same
    // is treated as a judge correction, not a new nomination. The list comparison is
    // order-sensitive, so a reordering also counts.
    val sameSpeeches = previous.nomineeBySpeakerId == next.nomineeBySpeakerId &&
        previous.splitSpeechNomineeIds == next.splitSpeechNomineeIds &&
        previous.revoteNomineeIds == next.revoteNomineeIds &&
        previous.allOutVoteNomineeIds == next.allOutVoteNomineeIds
    if (previous.nominees != next.nominees && sameSpeeches) {
        correctedSeats(next, next.nominees)?.let { seats ->
            val text = "Состав голосования исправлен: №$seats."
            book.add("voting_nominees_corrected", next.currentPhase, text = text, privateText = text)
        }
        return true
    }
    val oldRevote = previous.revoteNomineeIds
    val newRevote = next.revoteNomineeIds
    // A revote roster edit counts only when both lists exist and the split-speech list is
    // unchanged; a revote list first appearing or being cleared is not a correction.
    if (oldRevote != null && newRevote != null &&
        oldRevote != newRevote &&
        previous.splitSpeechNomineeIds == next.splitSpeechNomineeIds
    ) {
        correctedSeats(next, newRevote)?.let { seats ->
            val text = "Состав переголосования исправлен: №$seats."
            book.add("revote_nominees_corrected", next.currentPhase, text = text, privateText = text)
        }
        return true
    }
    return false
}

/**
 * Returns seat numbers joined by ", №"; with the caller's leading № the seats 2 and 5 read №2, №5.
 * Returns null when no id resolves to a player.
 */
private fun correctedSeats(game: SportsMafiaGameSnapshot, ids: List<String>): String? {
    val seats = ids.mapNotNull { player(game, it)?.seatNumber }
    return seats.takeIf { it.isNotEmpty() }?.joinToString(separator = ", №")
}

/**
 * Reports the outcome of an all-out vote when leaving Voting with all-out nominees set, using
 * previous state only.
 */
private fun narrateAllOutResolution(
    book: AndroidJudgeLiveBook,
    previous: SportsMafiaGameSnapshot,
    next: SportsMafiaGameSnapshot,
) {
    if (previous.currentPhase != SportsMafiaPhase.Voting ||
        next.currentPhase == SportsMafiaPhase.Voting ||
        previous.allOutVoteNomineeIds.isNullOrEmpty()
    ) {
        return
    }
    val living = previous.players.count { it.isAlive }
    // Only all-out nominees who are still alive in previous are counted, and a missing vote count
    // is treated as zero.
    val nominees = previous.allOutVoteNomineeIds.orEmpty().count { id ->
        previous.players.any { it.id == id && it.isAlive }
    }
    val votes = previous.allOutVoteCount ?: 0
    // When SportsMafiaVotingRules says the all-out vote cannot run for these counts, the only line
    // is that voting ended without elimination.
    if (!SportsMafiaVotingRules.canRunAllOutVote(nominees, living)) {
        book.add(
            "voting_finished_no_elimination",
            next.currentPhase,
            text = "Голосование завершено без удаления.",
            privateText = null,
        )
        return
    }
    val accepted = SportsMafiaVotingRules.isAllOutVoteAccepted(votes, living)
    val text = if (accepted) {
        "Подъем всего стола принят: $votes рук."
    } else {
        "Подъем всего стола не принят: $votes рук."
    }
    book.add(
        if (accepted) "all_out_vote_accepted" else "all_out_vote_declined",
        next.currentPhase,
        text = text,
        privateText = null,
    )
}

/**
 * Covers a day that ends without a vote and without a recorded skip reason, going straight from
 * DayDiscussion to Night.
 */
private fun narrateSkippedDayVote(
    book: AndroidJudgeLiveBook,
    previous: SportsMafiaGameSnapshot,
    next: SportsMafiaGameSnapshot,
) {
    if (previous.currentPhase != SportsMafiaPhase.DayDiscussion ||
        next.currentPhase != SportsMafiaPhase.Night ||
        previous.dayVotingSkipReason != null ||
        next.dayVotingSkipReason != null
    ) {
        return
    }
    val nominees = SportsMafiaVotingReducer.activeNomineeIds(previous)
    // A missing or non-positive day number is treated as day 1.
    val day = (previous.gameDayNumber ?: 1).coerceAtLeast(1)
    val text = when {
        nominees.isEmpty() -> "Кандидатуры не выставлены. Игра переходит в ночь."
        // A single nominee is announced as a cancelled vote only when SportsMafiaDayVotingRules
        // says so for this day; otherwise the step adds nothing.
        SportsMafiaDayVotingRules.shouldSkipFirstDayVotingWithSingleNominee(day, nominees.size) ->
            "Голосование нулевого круга отменено: выставлена одна кандидатура."
        else -> return
    }
    book.add("voting_skipped", next.currentPhase, text = text, privateText = text)
}

private fun startedText(game: SportsMafiaGameSnapshot): String {
    // A blank title, or the exact title "Table 1", is replaced with the generic word for game.
    val title = game.title.trim().takeIf { it.isNotEmpty() && it != "Table 1" } ?: "Игра"
    return "Началась игра $title. Судья ведет текстовую трансляцию."
}

/**
 * A null or unrecognised reason gets the generic message. The judge's skip strip shows the same words.
 */
internal fun skipText(reason: String?): String = when (reason) {
    "foulDisqualification" -> "Голосование дня отменено: вылет за 4-й фол."
    "technicalDisqualification" -> "Голосование дня отменено: дисквалификация по техфолам."
    "manualRemoval" -> "Голосование дня отменено: игрок удалён в дневной фазе."
    else -> "Голосование дня отменено."
}

/**
 * A foul change counts as compensated speech time only when the earlier count allows it and the
 * new count is exactly the value the protocol rules give for that earlier count.
 */
private fun isCompensatedSpeech(wasCount: Int, nowCount: Int) =
    SportsMafiaProtocolRules.canAddCompensatedSpeechTime(wasCount) &&
        nowCount == SportsMafiaProtocolRules.compensatedSpeechFoulCount(wasCount)

/**
 * A null id gives null without searching; otherwise it returns the first player with that id.
 */
private fun player(game: SportsMafiaGameSnapshot, id: String?) =
    id?.let { target -> game.players.firstOrNull { it.id == target } }

/**
 * Lists nominees in ballot order with their vote counts, leaving out nominees without a positive
 * count or without a matching player. Returns null when no row remains.
 */
private fun votingSummary(game: SportsMafiaGameSnapshot): String? {
    val byPlayer = game.votingVotesByPlayerId.orEmpty().filterValues { it > 0 }
    if (byPlayer.isEmpty()) return null
    val rows = game.nominees.mapNotNull { id ->
        val votes = byPlayer[id] ?: return@mapNotNull null
        val target = player(game, id) ?: return@mapNotNull null
        "${publicLabel(target)} — $votes ${voteWord(votes)}"
    }
    // The summary is cut to 600 characters, which can end it partway through a row.
    return rows.takeIf { it.isNotEmpty() }?.joinToString(separator = "\n", prefix = "Итоги голосования:\n")?.take(600)
}

/**
 * Picks the Russian plural form for a vote count: 1 and 21 take the singular, 2 to 4 and 22 take
 * the few form, and 0, 5, 11 to 14 and 112 take the many form.
 */
private fun voteWord(value: Int): String {
    val mod100 = value % 100
    // Numbers ending in 11 to 14 take the many form even though their last digit is 1 to 4.
    if (mod100 in 11..14) return "голосов"
    return when (value % 10) {
        1 -> "голос"
        2, 3, 4 -> "голоса"
        else -> "голосов"
    }
}

/**
 * Maps each phase to its camelCase wire name. The when has no else branch, so a new enum case will
 * not compile until it is mapped here.
 */
internal fun livePhase(value: SportsMafiaPhase): String = when (value) {
    SportsMafiaPhase.Setup -> "setup"
    SportsMafiaPhase.RoleAssignment -> "roleAssignment"
    SportsMafiaPhase.Agreement -> "agreement"
    SportsMafiaPhase.FreeSeating -> "freeSeating"
    SportsMafiaPhase.DayDiscussion -> "dayDiscussion"
    SportsMafiaPhase.Voting -> "voting"
    SportsMafiaPhase.MafiaTalk -> "mafiaTalk"
    SportsMafiaPhase.ProtocolPhase -> "protocolPhase"
    SportsMafiaPhase.Night -> "night"
    SportsMafiaPhase.Result -> "result"
}

private fun liveTitle(value: SportsMafiaPhase): String = when (value) {
    SportsMafiaPhase.Setup -> "настройка"
    SportsMafiaPhase.RoleAssignment -> "раздача ролей"
    SportsMafiaPhase.Agreement -> "договорка"
    SportsMafiaPhase.FreeSeating -> "свободная посадка"
    SportsMafiaPhase.DayDiscussion -> "день"
    SportsMafiaPhase.Voting -> "голосование"
    SportsMafiaPhase.MafiaTalk -> "договорка мафии"
    SportsMafiaPhase.ProtocolPhase -> "протокол"
    SportsMafiaPhase.Night -> "ночь"
    SportsMafiaPhase.Result -> "результат"
}

/**
 * A blank name falls back to the seat-only label; otherwise the seat number comes before the name.
 */
internal fun publicLabel(player: SportsMafiaPlayerSnapshot): String {
    val name = player.name.trim()
    return if (name.isEmpty()) "Игрок ${player.seatNumber}" else "${player.seatNumber}. $name"
}

/**
 * Adds the role word after the public label and is used only for private texts.
 */
internal fun privateLabel(player: SportsMafiaPlayerSnapshot): String =
    "${publicLabel(player)} ${colorTitle(player.role)}"

private fun colorTitle(role: SportsMafiaRole): String = when (role) {
    SportsMafiaRole.Mafia -> "черный"
    SportsMafiaRole.Don -> "дон"
    SportsMafiaRole.Sheriff -> "шериф"
    SportsMafiaRole.Civilian -> "красный"
}

/**
 * Phases in which a selected speaker is announced; together with Night they make up the phases
 * that play live.
 */
private val speechPhases = setOf(
    SportsMafiaPhase.DayDiscussion,
    SportsMafiaPhase.Voting,
    SportsMafiaPhase.MafiaTalk,
    SportsMafiaPhase.ProtocolPhase,
)

private val SportsMafiaPhase.playsLive: Boolean
    get() = this in speechPhases || this == SportsMafiaPhase.Night

/**
 * Treats a backward move in enum order as a judge undo, except for the normal wraps: Night to
 * DayDiscussion on a later day, MafiaTalk to Night, and ProtocolPhase to Night or to DayDiscussion
 * on a later day. Reordering the SportsMafiaPhase cases changes the result.
 */
private fun isPhaseReturn(
    previous: SportsMafiaGameSnapshot,
    next: SportsMafiaGameSnapshot,
): Boolean {
    // Staying in the same phase is never a return, and neither is moving to Result.
    if (previous.currentPhase == next.currentPhase || next.currentPhase == SportsMafiaPhase.Result) {
        return false
    }
    if (previous.currentPhase.ordinal < next.currentPhase.ordinal) return false
    // Missing day numbers count as 1. For example, Night to DayDiscussion with the day going from
    // 2 to 3 is never a return, but with the day unchanged it is one when DayDiscussion comes
    // earlier in the enum.
    val nextDay = (next.gameDayNumber ?: 1) > (previous.gameDayNumber ?: 1)
    return when (previous.currentPhase) {
        SportsMafiaPhase.Night -> !(next.currentPhase == SportsMafiaPhase.DayDiscussion && nextDay)
        SportsMafiaPhase.MafiaTalk -> next.currentPhase != SportsMafiaPhase.Night
        SportsMafiaPhase.ProtocolPhase -> next.currentPhase != SportsMafiaPhase.Night &&
            !(next.currentPhase == SportsMafiaPhase.DayDiscussion && nextDay)
        else -> true
    }
}
