/*
 * Signed-in state of the SDK user. login opens the sign-in screen. signIn is blocking: it fetches
 * an access token from the API host, checks the account with a revisit call, then loads the
 * account config. It publishes that config to the profile and payment configuration states, and
 * only then marks the user LoggedIn.
 */
package com.zalsavel.payments.android.sdk

import android.app.Activity
import android.content.Intent
import com.zalsavel.android.auth.services.apiVersionHeaders
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.request
import com.zalsavel.payments.android.payment.configuration.PaymentConfigurationManager
import com.zalsavel.payments.android.ui.login.LoginActivity
import java.io.IOException

class User internal constructor(private val sdk: ZalsaVelSDK) {
    sealed class AuthState {
        object LoggedOut : AuthState()
        object LoggedIn : AuthState()
    }

    /**
     * Starts LoggedOut. signIn moves it to LoggedIn as its last step, after the token and config
     * are stored.
     */
    val state = MutableState.create<AuthState>(AuthState.LoggedOut)

    /**
     * Starts the sign-in screen; it ends RESULT_OK once the user is signed in.
     */
    fun login(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(Intent(activity, LoginActivity::class.java), requestCode)
    }

    /**
     * Takes an access token from the API host, then the account's config. Blocks; returns whether
     * the user is now signed in.
     */
    internal fun signIn(): Boolean {
        try {
            // get throws a failed lookup, which lands in the catch below.
            val apiUrl = sdk.serviceUriRepository.getApiServiceUrl().get()
            // This untyped call returns the raw reply text, and that text is stored unchanged as
            // the token.
            val token = sdk.httpClient.executeRequest(request {
                url = apiUrl.newBuilder().pathSegments("oauth", "token").build()
                method = HttpMethod.POST
                headers { putAll(apiVersionHeaders) }
                jsonBody { entity = sdk.clientInfo }
            })
            // A non-2xx reply leaves body null, so the status code goes into the exception.
            sdk.tokenManager.accessToken = token.body ?: throw IOException("Sign-in refused: ${token.code}")
            // A failed revisit stops sign-in before any config is loaded.
            sdk.apiService.revisit(sdk.clientInfo).get().body ?: throw IOException("Revisit refused")
            val config = sdk.apiService.getConfigData(sdk.clientInfo).get().body ?: throw IOException("No account config")
            // The profile is set first and the payment configuration second, both before the auth
            // state, so code that sees LoggedIn finds them already in place.
            sdk.profile.update { config.toUserConfig() }
            sdk.configurationManager.state.update { PaymentConfigurationManager.State.HasConfiguration(config.paymentConfiguration) }
            state.update { AuthState.LoggedIn }
            return true
        } catch (e: Exception) {
            android.util.Log.e("User", "Sign-in failed", e)
            return false
        }
    }
}
