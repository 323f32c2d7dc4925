/*
 * Declares the contract for the gratuity step on a reader. It covers the commands sent to the
 * reader to ask for a tip, set the resulting transaction, show a value error or fail, and the
 * reader states that report the step's progress.
 */
package com.zalsavel.payments.android.payment

import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.core.ReaderStateManager
import java.util.UUID

interface GratuityManager : ReaderStateManager {
    sealed class Command : ReaderCommand {
        class RequestGratuity(val transaction: TransactionInfo, val requestType: GratuityRequestType, val command: ParametrisedCommand.Builder) : Command()
        class SetGratuityValue(val transaction: TransactionInfo) : Command()
        class ShowErrorMessage(val transactionId: UUID, val message: String, val error: GratuityValueError) : Command()
        class Failed(val transactionId: UUID, val reason: TransactionFailureReason) : Command()
    }

    interface State : TransactionReaderStates.RequestingGratuity {
        interface ShowingError : TransactionReaderStates.RequestingGratuity.GratuityValueInvalid

        interface GratuityProvided : State {
            /**
             * Must be non-negative. It is read as the tip alone or as the new total, depending on
             * the request type, and is not used when status is Timeout or GeneralError.
             */
            val gratuity: Long
            val status: GratuityStatus
        }

        interface HasGratuityValue : TransactionReaderStates
    }

    enum class GratuityStatus {
        Ok,
        Timeout,
        Canceled,
        GeneralError,
    }
}
