/*
 * States a reader passes through during a transaction, each carrying the transaction, reader info
 * and reader configuration. The states are started, requesting gratuity (with an invalid-value
 * sub-state), card presented with its payment method, and completed. The Start and Finish commands
 * begin a transaction and end it by id.
 */
package com.zalsavel.payments.android.payment

import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration
import java.util.UUID

/**
 * The states of a reader while it runs a transaction.
 */
interface TransactionReaderStates : ReaderState {
    val transaction: TransactionInfo
    val info: CardReaderInfo
    val configuration: ReaderConfiguration

    interface TransactionStarted : TransactionReaderStates

    interface RequestingGratuity : TransactionReaderStates {
        val requestType: GratuityRequestType

        /**
         * Extends RequestingGratuity, so code that matches that state also matches this one and
         * still sees requestType.
         */
        interface GratuityValueInvalid : RequestingGratuity
    }

    interface CardPresented : TransactionReaderStates {
        val paymentMethod: PaymentMethod
    }

    /**
     * The transaction has ended: it failed when reason is set.
     */
    interface Completed : TransactionReaderStates {
        val reason: TransactionFailureReason?
    }
}

sealed class TransactionCommand : ReaderCommand {
    class Start(val transaction: TransactionInfo) : TransactionCommand()
    class Finish(val transactionId: UUID, val reason: TransactionFailureReason?) : TransactionCommand()
}
