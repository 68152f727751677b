/*
 * Account and revision pair scoping a startup; invalid values throw at construction.
 */
package app.velvilin.client.startup

data class NativeStartupIdentity(
    val accountId: String,
    val revision: Long,
) {
    init {
        require(accountId.isNotBlank())
        require(revision >= 0L)
    }
}
