package com.zalsavel.payments.android.ui.payment

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The card payment screen's result; Failed carries the failure's description.
 */
sealed class CardPaymentResult : Parcelable {
    @Parcelize
    object Completed : CardPaymentResult()

    @Parcelize
    object Canceled : CardPaymentResult()

    @Parcelize
    class Failed(val reason: String) : CardPaymentResult()
}
