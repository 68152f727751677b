/*
 * Returns true when any warning equals one of two season review codes; an empty list gives false.
 */
package app.velvilin.client.playerProgress

object PlayerProgressPolicy {
	fun requiresSeasonReview(warnings: List<String>): Boolean {
		return warnings.any {
			it == "season_game_revision_requires_review" || it == "season_source_requires_review"
		}
	}
}
