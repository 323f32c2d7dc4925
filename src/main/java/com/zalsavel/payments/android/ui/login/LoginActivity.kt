/*
 * Shows a signing-in message and runs user.signIn() on a new thread, since it returns only once
 * sign-in is done. Back on the UI thread, it sets RESULT_OK or RESULT_CANCELED from that boolean
 * and finishes.
 */
package com.zalsavel.payments.android.ui.login

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.zalsavel.payments.android.payment.R
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import kotlin.concurrent.thread

/**
 * The sign-in screen: signs in, then ends RESULT_OK, or RESULT_CANCELED when that fails.
 */
class LoginActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.login_signing_in) })
        thread {
            val signedIn = ZalsaVelSDK.Instance.user.signIn()
            // setResult and finish are made from the UI thread, hence the hop back from the
            // worker.
            runOnUiThread {
                setResult(if (signedIn) RESULT_OK else RESULT_CANCELED)
                finish()
            }
        }
    }
}
