/*
 * Reads a card payment, its reference and an optional amount from the extras, and shows the amount
 * with the payment's currency on a single button. A tap disables the button and runs
 * refundsManager.refund on a new thread. A null answer ends the screen with Completed, and a
 * description ends it with Failed. The back key ends it with Canceled, and end keeps only the
 * first result.
 */
package com.zalsavel.payments.android.ui.refunds

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.zalsavel.payments.android.payment.R
import com.zalsavel.payments.android.payment.TransactionReference
import com.zalsavel.payments.android.payment.refunds.CardPaymentPayload
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import kotlin.concurrent.thread

/**
 * Shows the amount to refund, the whole card payment unless one is given, on a Refund button,
 * refunds it when tapped and ends with a RefundResult.
 */
class RefundsActivity : Activity() {
    /**
     * The payment and the reference must be set, since onCreate reads both with !!; the amount may
     * be left out.
     */
    class IntentBuilder(context: Context) {
        private val intent = Intent(context, RefundsActivity::class.java)

        fun cardPayment(payment: CardPaymentPayload) = apply { intent.putExtra(EXTRA_PAYMENT, payment) }

        fun amount(amount: Long) = apply { intent.putExtra(EXTRA_AMOUNT, amount) }

        fun reference(reference: TransactionReference) = apply { intent.putExtra(EXTRA_REFERENCE, reference) }

        fun build() = intent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val payment = intent.getParcelableExtra<CardPaymentPayload>(EXTRA_PAYMENT)!!
        val reference = intent.getParcelableExtra<TransactionReference>(EXTRA_REFERENCE)!!
        // Without an amount extra the whole payment is refunded, so a payment of 1250 gives a
        // refund of 1250.
        val amount = intent.getLongExtra(EXTRA_AMOUNT, payment.amount)
        setContentView(Button(this).apply {
            // Amounts are in minor units, so refunding 500 of a EUR payment shows "Refund 5.00
            // EUR".
            text = getString(R.string.refund_button, amount / 100.0, payment.currency)
            setOnClickListener {
                // The button is disabled first, so a second tap cannot start a second refund while
                // one runs.
                isEnabled = false
                thread {
                    val failure = ZalsaVelSDK.Instance.refundsManager.refund(payment, amount, reference)
                    // The refund call blocks, so it runs off the UI thread, and only its result
                    // comes back to the UI thread.
                    runOnUiThread { end(failure?.let { RefundResult.Failed(it) } ?: RefundResult.Completed) }
                }
            }
        })
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        end(RefundResult.Canceled)
    }

    private fun end(result: RefundResult) {
        if (isFinishing) return
        // The result code is always RESULT_OK; the RefundResult travels in the extra.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_RESULT, result))
        finish()
    }

    companion object {
        private const val EXTRA_PAYMENT = "RefundsActivity::Payment"
        private const val EXTRA_AMOUNT = "RefundsActivity::Amount"
        private const val EXTRA_REFERENCE = "RefundsActivity::Reference"
        private const val EXTRA_RESULT = "RefundsActivity::Result::Payload"
    }
}
