package se.norsazo.uno.auth.api.sdk

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import se.norsazo.uno.auth.api.sdk.guardianapproval.GuardianApprovalClient
import se.norsazo.uno.auth.api.sdk.login.LoginClient
import se.norsazo.uno.auth.api.sdk.registration.RegistrationClient
import se.norsazo.uno.auth.api.sdk.token.TokenClient
import se.norsazo.uno.auth.api.sdk.users.current.CurrentUserClient

/**
 * The client of the Uno auth server at [baseUrl] (ending in `/`). Every request carries the
 * client id [serviceName] (`X-Uno-Client`) and [userAgent]; failures are reported through [logger].
 */
class UnoAuthAPIClient(
    val serviceName: String,
    baseUrl: String,
    userAgent: String,
    private val logger: (String) -> Unit,
) {
    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .header("X-Uno-Client", serviceName)
                .build())
        }.build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun log(message: String) = logger(message)

    val login = LoginClient(this)
    val registration = RegistrationClient(this)
    val token = TokenClient(this)
    val currentUser = CurrentUserClient(this)
    val guardianApproval = GuardianApprovalClient(this)
}
