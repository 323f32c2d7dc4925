package com.zalsavel.payments.android.ui.refunds

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The refund screen's result; Failed carries the failure's description.
 */
sealed class RefundResult : Parcelable {
    @Parcelize
    object Completed : RefundResult()

    @Parcelize
    object Canceled : RefundResult()

    @Parcelize
    class Failed(val reason: String) : RefundResult()
}
