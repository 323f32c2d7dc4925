/*
 * Reader state manager for instalment payments. Its commands fail a transaction by id, set the
 * final transaction, or have the reader offer instalment options with subtext. Its
 * InstallmentSelected state carries the option that was chosen.
 */
package com.zalsavel.payments.android.payment

import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.core.ReaderStateManager
import java.util.UUID

interface InstallmentManager : ReaderStateManager {
    sealed class Command : ReaderCommand {
        class Failed(val id: UUID, val reason: TransactionFailureReason) : Command()
        class SetFinalAmount(val transaction: TransactionInfo) : Command()

        /**
         * The reader offers the options to the cardholder, with subtext below them.
         */
        class WaitForInstallment(val id: UUID, val options: List<InstallmentOption>, val subtext: String) : Command()
    }

    interface State {
        interface InstallmentSelected : TransactionReaderStates {
            val option: InstallmentOption
        }
    }
}
