/*
 * Holds a user and their linked accounts, exposing an email taken from those accounts.
 */
package se.norsazo.uno.auth.api.sdk.users

data class User(
    val id: String,
    val termsVersion: Int,

    val accounts: List<Account>,
) {
    /**
     * First EMAIL account in list order, verified or not; null if there is none.
     */
    val email: String? get() = accounts.firstOrNull { it.type == AccountType.EMAIL }?.value

    data class Account(
        val type: AccountType,
        val value: String,
        val verified: Boolean,
    )

    enum class AccountType {
        EMAIL, PHONE, FACEBOOK, GOOGLE, APPLE
    }
}
