/*
 * Checks a payment method against transaction info and returns either `Ok` or `Failed` with a
 * reason.
 */
package com.zalsavel.payments.android.payment

interface PaymentMethodValidator {

    sealed class Result {
        object Ok : Result()
        class Failed(val reason: TransactionFailureReason) : Result()
    }

    fun validate(
        paymentMethod: PaymentMethod,
        transactionInfo: TransactionInfo
    ): Result
}
