package com.zalsavel.payments.android.payment.refunds

import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import com.zalsavel.android.commons.network.Services
import com.zalsavel.payments.android.payment.R
import com.zalsavel.payments.android.payment.TransactionReference
import com.zalsavel.payments.android.readers.core.Translations.LocaleSource
import com.zalsavel.payments.android.sdk.ZalsaVelSDK
import kotlinx.parcelize.Parcelize
import java.io.IOException
import kotlin.concurrent.thread

/**
 * A card payment as the backend recorded it.
 */
@Parcelize
class CardPaymentPayload(val referenceId: String, val amount: Long, val currency: String) : Parcelable

class RetrieveCardPaymentFailureReason(val description: String)

/**
 * Finds card payments at the backend and refunds them.
 */
class RefundsManager internal constructor(private val sdk: ZalsaVelSDK) {
    interface Callback<T, E> {
        fun onSuccess(value: T)

        fun onFailure(reason: E)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Looks the payment up by its reference; the callback runs on the main thread.
     */
    fun retrieveCardPayment(referenceId: String, callback: Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>) {
        thread {
            val response = try {
                sdk.callBackend(Services.Refunds, "payments/$referenceId", CardPaymentPayload::class)
            } catch (e: IOException) {
                null
            }
            val payment = response?.body
            val failure = if (response?.code == 404) R.string.refund_payment_not_found else R.string.refund_payment_unavailable
            mainHandler.post {
                if (payment != null) {
                    callback.onSuccess(payment)
                } else {
                    callback.onFailure(RetrieveCardPaymentFailureReason(sdk.translations.translate(LocaleSource.Device, failure)))
                }
            }
        }
    }

    /**
     * Refunds this amount of the payment under the refund's reference; returns the failure's text,
     * or null once it is refunded.
     */
    internal fun refund(payment: CardPaymentPayload, amount: Long, reference: TransactionReference): String? {
        val code = try {
            sdk.callBackend(Services.Refunds, "payments/${payment.referenceId}/refund", Any::class,
                mapOf("amount" to amount, "referenceId" to reference.id)).code
        } catch (e: IOException) {
            null
        }
        return when (code) {
            in 200..299 -> null
            409 -> sdk.translations.translate(LocaleSource.Device, R.string.refund_already_refunded)
            else -> sdk.translations.translate(LocaleSource.Device, R.string.refund_failed)
        }
    }
}
