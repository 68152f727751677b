/*
 * Game phases; serialized by constant name, so renaming a constant changes the encoded value.
 */
package app.velvilin.shared

import kotlinx.serialization.Serializable

@Serializable
enum class SportsMafiaPhase {
    Setup,
    RoleAssignment,
    Agreement,
    FreeSeating,
    DayDiscussion,
    Voting,
    Night,
    MafiaTalk,
    ProtocolPhase,
    Result
}
