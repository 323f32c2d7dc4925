/*
 * Runs one card payment from the intent's extras. onCreate starts it when the user is signed in;
 * otherwise it asks for sign-in, answered in onActivityResult, or fails. start takes the first
 * connected reader, observes its states on the background loop and sends Start. When the reader
 * reports a presented card for this transaction, pay validates it and posts it to the payments
 * service, and the reader is told to Finish with pay's failure reason or null. The reader's
 * Completed state, the back key and every early failure all go through end, which stops observing
 * and returns the result.
 */
package com.zalsavel.payments.android.ui.payment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.zalsavel.android.commons.network.Services
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.payment.GratuityInfo
import com.zalsavel.payments.android.payment.PaymentMethodValidator
import com.zalsavel.payments.android.payment.R
import com.zalsavel.payments.android.payment.TransactionCommand
import com.zalsavel.payments.android.payment.TransactionFailureReason
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.payment.TransactionReaderStates
import com.zalsavel.payments.android.payment.TransactionReference
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.sdk.User
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import java.io.IOException
import java.util.Currency
import java.util.UUID

/**
 * Takes a card payment on the connected reader and ends with a CardPaymentResult.
 */
class CardPaymentActivity : Activity() {
    /**
     * Unset extras fall back to amount 0 and to login and tipping off. The reference has no
     * fallback, since pay reads it with !!.
     */
    class IntentBuilder(context: Context) {
        private val intent = Intent(context, CardPaymentActivity::class.java)

        fun amount(amount: Long) = apply { intent.putExtra(EXTRA_AMOUNT, amount) }

        fun reference(reference: TransactionReference) = apply { intent.putExtra(EXTRA_REFERENCE, reference) }

        fun enableLogin(enabled: Boolean) = apply { intent.putExtra(EXTRA_LOGIN, enabled) }

        fun enableTipping(enabled: Boolean) = apply { intent.putExtra(EXTRA_TIPPING, enabled) }

        fun build() = intent
    }

    private val sdk = ZalsaVelSDK.Instance
    private var reader: Reader? = null
    /**
     * Random per screen instance; the observer compares against it to ignore states of any other
     * transaction on the reader.
     */
    private val transactionId = UUID.randomUUID()

    private val readerObserver = object : StateObserver<ReaderState> {
        override fun onNext(state: ReaderState) {
            // Non-transaction states and states of other transactions return early.
            if (state !is TransactionReaderStates || state.transaction.id != transactionId) return
            when (state) {
                is TransactionReaderStates.CardPresented -> reader?.command(TransactionCommand.Finish(transactionId, pay(state)))
                is TransactionReaderStates.Completed -> runOnUiThread {
                    // This observer runs on the background loop, hence the hop to the UI thread; a
                    // null reason means success.
                    end(state.reason?.let { CardPaymentResult.Failed(it.description) } ?: CardPaymentResult.Completed)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val amount = intent.getLongExtra(EXTRA_AMOUNT, 0)
        // Amounts are in minor units, so an amount of 1250 is passed to the string as 12.5.
        setContentView(TextView(this).apply { text = getString(R.string.payment_charging, amount / 100.0) })
        when {
            // A signed-in user goes straight to start. Otherwise sign-in is offered only when the
            // login extra is true; without it, the screen fails at once with AuthRequired.
            sdk.user.state.value is User.AuthState.LoggedIn -> start()
            // The sign-in outcome arrives in onActivityResult under REQUEST_LOGIN.
            intent.getBooleanExtra(EXTRA_LOGIN, false) -> sdk.user.login(this, REQUEST_LOGIN)
            else -> end(CardPaymentResult.Failed(TransactionFailureReason.AuthRequired(sdk.translations).description))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of any other request code are left alone.
        if (requestCode != REQUEST_LOGIN) return
        if (resultCode == RESULT_OK) {
            start()
        } else {
            end(CardPaymentResult.Failed(TransactionFailureReason.AuthRequired(sdk.translations).description))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back ends with Canceled; end's guard makes this a no-op once the screen is already
        // finishing.
        end(CardPaymentResult.Canceled)
    }

    private fun start() {
        // Takes the first connected reader. With none connected, the screen ends at once with
        // NoReader and nothing is sent to a reader.
        val reader = sdk.connectedReaders.values.firstOrNull()
            ?: return end(CardPaymentResult.Failed(TransactionFailureReason.NoReader(sdk.translations).description))
        this.reader = reader
        val tipping = intent.getBooleanExtra(EXTRA_TIPPING, false)
        // The currency comes from the profile, which !! requires to be set. The amount is read
        // again from the extra with the same default of 0.
        val transaction = TransactionInfo(
            id = transactionId,
            amount = intent.getLongExtra(EXTRA_AMOUNT, 0),
            currency = Currency.getInstance(sdk.profile.value!!.currency),
            gratuity = if (tipping) GratuityInfo.Requested else GratuityInfo.NotRequested,
            isInstalmentsEnabled = true,
        )
        // The observer is added before Start, so the states the command produces reach it.
        reader.state.addObserver(readerObserver, EventsLoop.Background)
        reader.command(TransactionCommand.Start(transaction))
    }

    /**
     * Checks the presented card, then has the backend record the payment; returns why it failed.
     */
    private fun pay(state: TransactionReaderStates.CardPresented): TransactionFailureReason? {
        // A card the validator rejects fails with the validator's reason before any backend call
        // is made.
        val validation = sdk.validator.validate(state.paymentMethod, state.transaction)
        if (validation is PaymentMethodValidator.Result.Failed) return validation.reason
        val transaction = state.transaction
        // transaction.amount already holds any tip: charging 1250 with a tip of 150 sends amount
        // 1400 and gratuity 150. Without a tip value, gratuity is 0; without an installment,
        // installmentMonths is 1.
        val payment = mapOf(
            "referenceId" to intent.getParcelableExtra<TransactionReference>(EXTRA_REFERENCE)!!.id,
            "amount" to transaction.amount,
            "gratuity" to ((transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L),
            "currency" to transaction.currency.currencyCode,
            "paymentMethod" to state.paymentMethod.name,
            "installmentMonths" to (transaction.installment?.months ?: 1),
        )
        val recorded = try {
            // Only a successful HTTP status counts as recorded. An IOException, which callBackend
            // rethrows after invalidating the URL, counts as not recorded; other exceptions are
            // not caught here.
            sdk.callBackend(Services.Payments, "payments", Any::class, payment).isSuccessful
        } catch (e: IOException) {
            false
        }
        return if (recorded) null else TransactionFailureReason.PaymentNotRecorded(sdk.translations)
    }

    private fun end(result: CardPaymentResult) {
        // end is reached from the reader, back-key and sign-in paths; this guard keeps the first
        // result and ignores later calls.
        if (isFinishing) return
        // reader is null when the screen ends before start picked one.
        reader?.state?.removeObserver(readerObserver)
        // The result code is always RESULT_OK; the outcome travels in the extra as a Parcelable
        // CardPaymentResult.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_RESULT, result))
        finish()
    }

    companion object {
        /**
         * The extra keys are private, so callers outside this class set them only through
         * IntentBuilder.
         */
        private const val EXTRA_AMOUNT = "CardPaymentActivity::Amount"
        private const val EXTRA_REFERENCE = "CardPaymentActivity::Reference"
        private const val EXTRA_LOGIN = "CardPaymentActivity::Login"
        private const val EXTRA_TIPPING = "CardPaymentActivity::Tipping"
        private const val EXTRA_RESULT = "CardPaymentActivity::Result::Payload"
        /**
         * Request code that ties the sign-in screen's result back to this screen.
         */
        private const val REQUEST_LOGIN = 1
    }
}
