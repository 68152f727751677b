/*
 * Kinds of discipline action recorded in each discipline reduction.
 */
package app.velvilin.shared

enum class SportsMafiaDisciplineActionKind {
    Foul,
    TechnicalFoul,
    SmallTechnicalFoul,
    BigTechnicalFoul,
    CompensatedSpeech,
}
