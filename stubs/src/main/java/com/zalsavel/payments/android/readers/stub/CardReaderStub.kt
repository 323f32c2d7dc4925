/*
 * Stand-in for a paired card reader device, which cannot run here. It answers each command with
 * the state a reader reports; the cardholder's tip entries, presented card and instalment choice
 * are set on it by the caller.
 */
package com.zalsavel.payments.android.readers.stub

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.payments.android.payment.GratuityManager
import com.zalsavel.payments.android.payment.GratuityManager.GratuityStatus
import com.zalsavel.payments.android.payment.GratuityRequestType
import com.zalsavel.payments.android.payment.InstallmentManager
import com.zalsavel.payments.android.payment.InstallmentOption
import com.zalsavel.payments.android.payment.PaymentMethod
import com.zalsavel.payments.android.payment.TransactionCommand
import com.zalsavel.payments.android.payment.TransactionFailureReason
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.payment.TransactionReaderStates
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.ParametrisedCommand
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Each command replaces the state in one update, picked by the command's type; a command that
 * matches no case keeps the current state. Error, instalment-wait, failure and finish commands
 * take the transaction from the current state, so they need a transaction state to be current
 * first. A tip request takes the next queued tip, or gives 0 with Canceled once the queue is
 * empty. An instalment wait picks options[installmentChoice], so that position must be within the
 * options sent.
 */
class CardReaderStub(val tag: String, val model: ReaderModel, softwareVersionCode: Int) : Reader {
    /** The cardholder's next tip entries; with none left, the tip prompt is canceled. */
    val tips = ConcurrentLinkedQueue<Long>()

    @Volatile
    var paymentMethod = PaymentMethod.Chip

    /** The position of the instalment option the cardholder picks. */
    @Volatile
    var installmentChoice = 0

    private val info = CardReaderInfo(CardReaderInfo.Capabilities(true), CardReaderInfo.Software(softwareVersionCode))
    private val configuration = ReaderConfiguration(
        mapOf("CAPTURE_GRATUITY" to ReaderConfiguration.NamedCommand(listOf(ParametrisedCommand("CAPTURE_GRATUITY"))))
    )

    override val state = MutableState.create<ReaderState>(Idle)

    override fun command(command: ReaderCommand) = state.update { current ->
        val transaction = (current as? TransactionReaderStates)?.transaction
        val requestType = (current as? TransactionReaderStates.RequestingGratuity)?.requestType ?: GratuityRequestType.Extra
        when (command) {
            is TransactionCommand.Start -> Started(command.transaction)
            is GratuityManager.Command.RequestGratuity ->
                tips.poll()?.let { GratuityProvided(command.transaction, command.requestType, it, GratuityStatus.Ok) }
                    ?: GratuityProvided(command.transaction, command.requestType, 0, GratuityStatus.Canceled)
            is GratuityManager.Command.ShowErrorMessage -> ShowingError(transaction!!, requestType)
            is GratuityManager.Command.SetGratuityValue -> HasGratuityValue(command.transaction)
            is InstallmentManager.Command.WaitForInstallment -> InstallmentSelected(transaction!!, command.options[installmentChoice])
            is InstallmentManager.Command.SetFinalAmount -> CardPresented(command.transaction, paymentMethod)
            is GratuityManager.Command.Failed -> Completed(transaction!!, command.reason)
            is InstallmentManager.Command.Failed -> Completed(transaction!!, command.reason)
            is TransactionCommand.Finish -> Completed(transaction!!, command.reason)
            else -> current
        }
    }

    object Idle : ReaderState

    private abstract inner class Transaction(override val transaction: TransactionInfo) : TransactionReaderStates {
        override val info get() = this@CardReaderStub.info
        override val configuration get() = this@CardReaderStub.configuration
    }

    private inner class Started(transaction: TransactionInfo) : Transaction(transaction), TransactionReaderStates.TransactionStarted

    private inner class GratuityProvided(
        transaction: TransactionInfo,
        override val requestType: GratuityRequestType,
        override val gratuity: Long,
        override val status: GratuityStatus,
    ) : Transaction(transaction), GratuityManager.State.GratuityProvided

    private inner class ShowingError(transaction: TransactionInfo, override val requestType: GratuityRequestType) :
        Transaction(transaction), GratuityManager.State.ShowingError

    private inner class HasGratuityValue(transaction: TransactionInfo) : Transaction(transaction), GratuityManager.State.HasGratuityValue

    private inner class InstallmentSelected(transaction: TransactionInfo, override val option: InstallmentOption) :
        Transaction(transaction), InstallmentManager.State.InstallmentSelected

    private inner class CardPresented(transaction: TransactionInfo, override val paymentMethod: PaymentMethod) :
        Transaction(transaction), TransactionReaderStates.CardPresented

    private inner class Completed(transaction: TransactionInfo, override val reason: TransactionFailureReason?) :
        Transaction(transaction), TransactionReaderStates.Completed

    companion object {
        /** The readers paired with this device. */
        fun paired() = listOf(CardReaderStub("Reader 1", ReaderModel.Pro, 10203), CardReaderStub("Reader 2", ReaderModel.Lite, 10001))
    }
}
