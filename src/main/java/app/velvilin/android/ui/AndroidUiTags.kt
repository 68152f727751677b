/*
 * Provides the fixed string tags for UI elements, plus builders for tags that carry a variable
 * part. Fixed tags are compile-time constants. Per-item tags append an id, seat number, role, name
 * or index to a prefix, so each row, seat or option gets its own string. No state is kept: every
 * builder is a pure string template, and the same arguments always give the same tag. Code that
 * sets a tag and code that looks it up must both use these members to agree on the exact value.
 */
package app.velvilin.android.ui

import java.util.Locale

/**
 * A stateless singleton that keeps every tag spelling in one place, so a changed value reaches
 * every user of the member at once.
 */
object AndroidUiTags {
    /**
     * Values are const, so they are inlined where used and can appear wherever Kotlin requires a
     * compile-time constant. A constant's name does not always match its value: some constants
     * reorder or shorten words, so search by the string itself when matching tags.
     */
    const val AdaptiveContent = "adaptive_content"
    const val AdaptiveStandalone = "adaptive_standalone"
    const val AppShell = "app_shell"
    const val ClubInvite = "club_invite"
    const val ClubInviteAccept = "club_invite_accept"
    const val ClubInviteError = "club_invite_error"
    const val ClubInviteLoading = "club_invite_loading"
    const val ClubInviteName = "club_invite_name"
    const val ClubRolesCard = "club_roles_card"
    const val ClubSportsEntry = "club_sports_entry"
    const val ClubSportsHistory = "club_sports_history"
    const val ClubSportsMyPosition = "club_sports_my_position"
    const val ClubSportsPodium = "club_sports_podium"
    const val ClubSportsRatingTable = "club_sports_rating_table"
    const val ClubSportsScreen = "club_sports_screen"
    const val ClubSportsSections = "club_sports_sections"
    const val DevSignIn = "dev_sign_in"
    const val EmailField = "email_field"
    const val EventRosterAdd = "event_roster_add"
    const val EventRosterConfirmAdd = "event_roster_confirm_add"
    const val EventRosterConfirmGuest = "event_roster_confirm_guest"
    const val EventRosterConfirmRemove = "event_roster_confirm_remove"
    const val EventRosterEmpty = "event_roster_empty"
    const val EventRosterError = "event_roster_error"
    const val EventRosterNickname = "event_roster_nickname"
    const val EventRosterSubmit = "event_roster_submit"
    const val GamesCalendar = "games_calendar"
    const val GamesCities = "games_cities"
    const val GamesClosed = "games_closed"
    const val GamesClosedBack = "games_closed_back"
    const val GamesClosedClub = "games_closed_club"
    const val GamesClosedDate = "games_closed_date"
    const val GamesClosedGuest = "games_closed_guest"
    const val GamesClosedOpen = "games_closed_open"
    const val GamesClosedSearch = "games_closed_search"
    const val GamesClosedSubmit = "games_closed_submit"
    const val GamesClubs = "games_clubs"
    const val GamesDateBadge = "games_date_badge"
    const val GamesDays = "games_days"
    const val GamesDetailsError = "games_details_error"
    const val GamesDetailsRefresh = "games_details_refresh"
    const val GamesDetailsRetry = "games_details_retry"
    const val GamesEventBack = "games_event_back"
    const val GamesEventDetails = "games_event_details"
    const val GamesFeed = "games_feed"
    const val GamesHighlights = "games_highlights"
    const val GamesHighlightsPersonal = "games_highlights_personal"
    const val GamesLive = "games_live"
    const val GamesLiveBack = "games_live_back"
    const val GamesLiveBadge = "games_live_badge"
    const val GamesLiveFeed = "games_live_feed"
    const val GamesLiveFilters = "games_live_filters"
    /**
     * The value reads games_live_tab_protocol, the same word order as GamesLiveTableTab and
     * GamesLiveViewerTab, so all three tabs share the games_live_tab_ prefix.
     */
    const val GamesLiveProtocolTab = "games_live_tab_protocol"
    const val GamesLiveResult = "games_live_result"
    const val GamesLiveStrength = "games_live_strength"
    const val GamesLiveTable = "games_live_table"
    const val GamesLiveTableTab = "games_live_tab_table"
    const val GamesLiveTabs = "games_live_tabs"
    const val GamesLiveViewer = "games_live_viewer"
    const val GamesLiveViewerNote = "games_live_viewer_note"
    const val GamesLiveViewerTab = "games_live_tab_viewer"
    const val GamesNickname = "games_nickname"
    const val GamesOpenLive = "games_open_live"
    const val GamesReceipt = "games_receipt"
    const val GamesRefresh = "games_refresh"
    const val GamesScreen = "games_screen"
    const val GamesShare = "games_share"
    const val GamesShareLink = "games_share_link"
    const val GamesShareQr = "games_share_qr"
    const val GamesShareStory = "games_share_story"
    const val GamesSkill = "games_skill"
    const val GamesSkillPill = "games_skill_pill"
    const val GamesStream = "games_stream"
    const val HomeAllClubs = "home_all_clubs"
    const val HomeClubCard = "home_club_card"
    const val HomeHeader = "home_header"
    const val HomeOpenJudge = "home_open_judge"
    const val HomeOpenProfile = "home_open_profile"
    const val HomePrimaryRoute = "home_primary_route"
    const val HomeProgress = "home_progress"
    const val HomeRefresh = "home_refresh"
    const val HomeScreen = "home_screen"
    const val IdentityMark = "identity_mark"
    /**
     * These use dots and a push prefix rather than underscores, as do the permission, rating and
     * release tags further down. A match on underscore-separated prefixes will not reach them.
     */
    const val InAppBanner = "push.banner"
    const val InAppBannerDismiss = "push.banner.dismiss"
    const val JudgeArena = "judge_arena"
    const val JudgeControlPanel = "judge_control_panel"
    const val JudgeNextSpeech = "judge_next_speech"
    const val JudgePhase = "judge_phase"
    const val JudgePreviousSpeech = "judge_previous_speech"
    const val JudgeResultHistory = "judge_result_history"
    const val JudgeResultNameField = "judge_result_name_field"
    const val JudgeResultNewGame = "judge_result_new_game"
    const val JudgeResultPlayerSave = "judge_result_player_save"
    const val JudgeResultPointSave = "judge_result_point_save"
    const val JudgeResultPointsWheel = "judge_result_points_wheel"
    const val JudgeResultScreen = "judge_result_screen"
    const val JudgeRosterResume = "judge_roster_resume"
    const val JudgeRosterScreen = "judge_roster_screen"
    const val JudgeRosterStart = "judge_roster_start"
    const val JudgeScreen = "judge_screen"
    const val JudgeSetupAdvancedToggle = "judge_setup_advanced_toggle"
    const val JudgeSetupClubPicker = "judge_setup_club_picker"
    const val JudgeSetupEventPicker = "judge_setup_event_picker"
    /**
     * The value ends in event_none, not no_event, so it shares the judge_setup_event prefix with
     * JudgeSetupEventPicker.
     */
    const val JudgeSetupNoEvent = "judge_setup_event_none"
    const val JudgeSetupScreen = "judge_setup_screen"
    const val JudgeSetupSelection = "judge_setup_selection"
    const val JudgeSetupStart = "judge_setup_start"
    const val JudgeSetupTraining = "judge_setup_training"
    const val JudgeStatus = "judge_status"
    const val JudgeStop = "judge_stop"
    const val JudgeStopCivilians = "judge_stop_civilians"
    const val JudgeStopDraw = "judge_stop_draw"
    const val JudgeStopMafia = "judge_stop_mafia"
    const val JudgeTimer = "judge_timer"
    const val NavigationRail = "navigation_rail"
    const val NewTrainingGame = "new_training_game"
    /**
     * The dialog tag push.permission is the dotted prefix of the enable, later and title tags that
     * follow.
     */
    const val NotificationPermissionDialog = "push.permission"
    const val NotificationPermissionEnable = "push.permission.enable"
    const val NotificationPermissionLater = "push.permission.later"
    const val NotificationPermissionTitle = "push.permission.title"
    const val Onboarding = "onboarding"
    const val OnboardingBack = "onboarding_back"
    const val OnboardingFind = "onboarding_find"
    const val OnboardingHelp = "onboarding_help"
    const val OnboardingQuery = "onboarding_query"
    const val OnboardingSearch = "onboarding_search"
    const val OnboardingSkip = "onboarding_skip"
    const val OpenGames = "open_games"
    const val OpenJudgeMode = "open_judge_mode"
    const val PasswordField = "password_field"
    const val ProfileAccount = "profile_account"
    const val ProfileAchievementCatalog = "profile_achievement_catalog"
    const val ProfileAchievements = "profile_achievements"
    const val ProfileAuthBack = "profile_auth_back"
    const val ProfileAuthOpen = "profile_auth_open"
    const val ProfileAvatar = "profile_avatar"
    const val ProfileAvatarDelete = "profile_avatar_delete"
    const val ProfileCity = "profile_city"
    const val ProfileDelete = "profile_delete"
    const val ProfileDeleteButton = "profile_delete_button"
    const val ProfileDeleteCancel = "profile_delete_cancel"
    const val ProfileDeleteConfirm = "profile_delete_confirm"
    const val ProfileEdit = "profile_edit"
    const val ProfileEditOpen = "profile_edit_open"
    const val ProfileGameInsights = "profile_game_insights"
    const val ProfileGuest = "profile_guest"
    const val ProfileHelp = "profile_help"
    const val ProfileHelpLink = "profile_help_link"
    const val ProfileHero = "profile_hero"
    const val ProfileHomeClub = "profile_home_club"
    const val ProfileHomeClubSearch = "profile_home_club_search"
    const val ProfileNickname = "profile_nickname"
    /**
     * These values drop the Link and Card words: profile_privacy and profile_push.
     * ProfilePushEnable's value extends profile_push.
     */
    const val ProfilePrivacyLink = "profile_privacy"
    const val ProfilePushCard = "profile_push"
    const val ProfilePushEnable = "profile_push_enable"
    const val ProfileRecovery = "profile_recovery"
    const val ProfileRecoveryConfirm = "profile_recovery_confirm"
    const val ProfileRecoveryPassword = "profile_recovery_password"
    const val ProfileRecoverySave = "profile_recovery_save"
    const val ProfileScreen = "profile_screen"
    const val ProfileSetup = "profile_setup"
    const val ProfileSetupExternal = "profile_setup_external"
    const val ProfileSetupFinish = "profile_setup_finish"
    const val ProfileSetupNickname = "profile_setup_nickname"
    const val ProfileSetupSave = "profile_setup_save"
    const val ProfileSetupSkip = "profile_setup_skip"
    const val PublicPlayerCard = "public_player_card"
    const val PublicPlayerCardBack = "public_player_card_back"
    const val PublicPlayerCardFullStatistics = "public_player_card_full_statistics"
    const val PublicPlayerCardGames = "public_player_card_games"
    const val PublicPlayerCardIdentity = "public_player_card_identity"
    const val PublicPlayerCardMetrics = "public_player_card_metrics"
    const val PublicPlayerCardPodiums = "public_player_card_podiums"
    const val RatingClub = "rating_club"
    const val RatingClubAwards = "rating_club_awards"
    const val RatingClubBack = "rating_club_back"
    const val RatingClubEvenings = "rating_club_evenings"
    const val RatingClubGames = "rating_club_games"
    const val RatingClubHistory = "rating_club_history"
    const val RatingClubHistoryEntry = "rating_club_history_entry"
    const val RatingClubInfluence = "rating_club_influence"
    const val RatingClubStats = "rating_club_stats"
    const val RatingClubs = "rating_clubs"
    /**
     * The dotted rating. tags form a separate family from the underscore rating_ tags, so
     * rating.dialog and rating_screen never share a prefix.
     */
    const val RatingDialog = "rating.dialog"
    const val RatingIdentity = "rating_identity"
    const val RatingLater = "rating.later"
    const val RatingLike = "rating.like"
    const val RatingMe = "rating_me"
    const val RatingMeHistory = "rating_me_history"
    const val RatingMeInfluence = "rating_me_influence"
    const val RatingPlayer = "rating_player"
    const val RatingPlayers = "rating_players"
    const val RatingScreen = "rating_screen"
    const val RatingSearch = "rating_search"
    const val RatingSections = "rating_sections"
    const val RatingTitle = "rating.title"
    /**
     * The release dialog tags follow the same dotted pattern, with release.dialog as the head of
     * the family.
     */
    const val ReleaseDialog = "release.dialog"
    const val ReleaseDismiss = "release.dismiss"
    const val ReleaseTitle = "release.title"
    const val ReleaseUpdate = "release.update"
    const val SignIn = "sign_in"
    const val SignInError = "sign_in_error"
    const val SignOut = "sign_out"
    const val SignUp = "sign_up"
    const val SignUpNickname = "sign_up_nickname"
    const val SignedInCard = "signed_in_card"
    const val TabBar = "tab_bar"
    const val TabGames = "tab_games"
    const val TabHome = "tab_home"
    const val TabProfile = "tab_profile"
    const val TabRating = "tab_rating"
    const val TabTraining = "tab_training"
    const val TrainingBack = "training_back"
    const val TrainingDictionary = "training_dictionary"
    const val TrainingFree = "training_free"
    const val TrainingMaster = "training_master"
    const val TrainingMasterVideo = "training_master_video"
    const val TrainingPaid = "training_paid"
    const val TrainingPills = "training_pills"
    const val TrainingScreen = "training_screen"
    const val TrainingTasks = "training_tasks"
    const val VkSignIn = "vk_sign_in"

    /**
     * The builders from here on insert their argument unchanged through a string template, with no
     * padding, escaping or range check. An Int appears in decimal form, so 12 gives
     * judge_result_wheel_tick_12 and -2 gives judge_result_wheel_tick_-2.
     */
    fun judgeResultWheelTick(ticks: Int): String = "judge_result_wheel_tick_$ticks"

    /**
     * The Boolean picks the word positive or negative before the tick count, so the sign is
     * carried by the word rather than the number: (true, 3) gives judge_result_quick_positive_3.
     */
    fun judgeResultQuickPoint(positive: Boolean, ticks: Int): String =
        "judge_result_quick_${if (positive) "positive" else "negative"}_$ticks"

    /**
     * Seat 7 gives judge_result_player_7. The edit, positive and negative builders put the same
     * seat under their own prefixes, so one seat number addresses a row and its controls.
     */
    fun judgeResultPlayer(seat: Int): String = "judge_result_player_$seat"

    fun judgeResultEditPlayer(seat: Int): String = "judge_result_edit_player_$seat"

    fun judgeResultPositive(seat: Int): String = "judge_result_positive_$seat"

    fun judgeResultNegative(seat: Int): String = "judge_result_negative_$seat"

    fun judgeResultSuggestion(id: String): String = "judge_result_suggestion_$id"

    fun judgeResultSaved(id: String): String = "judge_result_saved_$id"

    fun profileAchievement(id: String): String = "profile_achievement_$id"

    /**
     * The section, row and tournament tags all start with club_sports_, like the fixed ClubSports
     * constants. For example, clubSportsSection("a") gives club_sports_section_a.
     */
    fun clubSportsSection(id: String): String = "club_sports_section_$id"

    fun clubSportsRatingRow(id: String): String = "club_sports_rating_row_$id"

    fun clubSportsTournament(id: String): String = "club_sports_tournament_$id"

    fun gamesClosedPlayer(id: String): String = "games_closed_player_$id"

    /**
     * This differs from the GamesClosedClub constant only by the underscore and id: id 42 gives
     * games_closed_club_42, versus the constant's games_closed_club.
     */
    fun gamesClosedClub(id: String): String = "games_closed_club_$id"

    /**
     * Keyed by a registration id, while eventRosterSuggestion is keyed by a player id, so a remove
     * tag follows the registration entry.
     */
    fun eventRosterRemove(registrationId: String): String = "event_roster_remove_$registrationId"

    fun eventRosterSuggestion(playerId: String): String = "event_roster_suggestion_$playerId"

    fun profileHomeClub(id: String): String = "profile_home_club_$id"

    /**
     * Day, city, club and mode strings keep their spaces and capitals in the tag: gamesCity("Old
     * Town") gives games_city_Old Town.
     */
    fun gamesDay(day: String): String = "games_day_$day"

    fun gamesCity(city: String): String = "games_city_$city"

    fun gamesClub(club: String): String = "games_club_$club"

    fun gamesFeed(mode: String): String = "games_feed_$mode"

    fun gamesGoing(nick: String): String = "games_going_$nick"

    fun publicPlayerRosterMember(playerId: String): String =
        "games_details_roster_player_${playerId.lowercase(Locale.ROOT)}"

    /**
     * Uses the same lowercasing, so ids that differ only in letter case give one tag: G7 and g7
     * both give public_player_card_game_g7.
     */
    fun publicPlayerCardGame(gameId: String): String =
        "public_player_card_game_${gameId.lowercase(Locale.ROOT)}"

    /**
     * Tournament ids are lowercased the same way, so T1 gives public_player_card_podium_t1.
     */
    fun publicPlayerCardPodium(tournamentId: String): String =
        "public_player_card_podium_${tournamentId.lowercase(Locale.ROOT)}"

    fun ratingAvatar(id: String): String = "rating_avatar_$id"

    fun gamesEvent(id: String): String = "games_event_$id"

    /**
     * Shares the games_live_ prefix with the fixed GamesLive tags and with gamesLiveEvent and
     * gamesLiveSeat, so a prefix match on games_live_ covers all of them. Id 5 gives games_live_5.
     */
    fun gamesLive(id: String): String = "games_live_$id"

    fun gamesLiveEvent(id: String): String = "games_live_event_$id"

    fun gamesLiveSeat(seat: Int): String = "games_live_seat_$seat"

    fun profileGameInsight(id: String): String = "profile_game_insight_$id"

    fun judgeRosterName(seatNumber: Int): String = "judge_roster_name_$seatNumber"

    /**
     * The braces around seatNumber are required; without them the template would read an
     * identifier named seatNumber_ instead of inserting the number. Seat 4 and player p9 give
     * judge_roster_suggestion_4_p9.
     */
    fun judgeRosterSuggestion(seatNumber: Int, playerId: String): String =
        "judge_roster_suggestion_${seatNumber}_$playerId"

    fun judgeClub(clubId: String): String = "judge_club_$clubId"

    fun judgeEvent(eventId: String): String = "judge_event_$eventId"

    /**
     * Event e1 gives judge_event_e1, judge_unfinished_event_e1 and judge_advanced_event_e1. The
     * separate prefixes let one event id tag an entry in each list without the tags matching.
     */
    fun judgeUnfinishedEvent(eventId: String): String = "judge_unfinished_event_$eventId"

    fun judgeAdvancedEvent(eventId: String): String = "judge_advanced_event_$eventId"

    /**
     * These seat tags carry no screen prefix, so seat 3 gives plain player_card_3.
     */
    fun playerCard(seatNumber: Int): String = "player_card_$seatNumber"

    /**
     * Joins seat then role with underscores, braces again marking where the number ends: seat 2
     * and role sheriff give assign_role_2_sheriff.
     */
    fun assignRole(seatNumber: Int, role: String): String = "assign_role_${seatNumber}_$role"

    fun clubOs(clubId: String): String = "club_os_$clubId"

    fun ratingRow(id: String): String = "rating_row_$id"

    fun trainingSection(id: String): String = "training_section_$id"

    fun trainingArticle(id: String): String = "training_article_$id"

    fun trainingTerm(id: String): String = "training_term_$id"

    fun trainingMaster(id: String): String = "training_master_$id"

    fun trainingTask(id: String): String = "training_task_$id"

    /**
     * Appends the option index to the trainingTask tag: id q1 with index 0 gives
     * training_task_q1_0, so every option tag begins with its task's tag plus an underscore.
     */
    fun trainingTaskOption(id: String, index: Int): String = "training_task_${id}_$index"

    /**
     * Don and sheriff night checks use separate prefixes, so seat 5 gives night_don_5 and
     * night_sheriff_5.
     */
    fun nightDon(seatNumber: Int): String = "night_don_$seatNumber"

    fun nightSheriff(seatNumber: Int): String = "night_sheriff_$seatNumber"

    /**
     * Uses short prefixes: seat 6 gives big_tf_6 here and compensated_6 from compensatedSpeech.
     */
    fun bigTechnicalFoul(seatNumber: Int): String = "big_tf_$seatNumber"

    fun compensatedSpeech(seatNumber: Int): String = "compensated_$seatNumber"

    fun liveFilter(name: String): String = "live_filter_$name"

    fun profileSetupSuggestion(id: String): String = "profile_setup_suggestion_$id"

    fun onboardingPlayer(id: String): String = "onboarding_player_$id"

    fun viewerSeat(seat: Int): String = "viewer_seat_$seat"

    /**
     * Seat then role, the same pattern as assignRole under a viewer_ prefix: seat 1 and role don
     * give viewer_role_1_don.
     */
    fun viewerRole(seat: Int, role: String): String = "viewer_role_${seat}_$role"
}
