/*
 * Runs transactions through a CardReaderStub with one manager registered on it, and checks the
 * amount, tip or instalment that each transaction ends with. configure replaces the state of the
 * PaymentConfigurationManager that both managers read. tip and pay queue the cardholder's answers
 * on the reader, send a first command, and then poll until the transaction reaches a target state
 * or Completed. Between those points the registered manager moves the transaction on by sending
 * commands in answer to the reader's states, and the stub turns each command into its next state.
 * Configuration may change between transactions within a test.
 */
package com.zalsavel.payments.android.payment

import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.payment.configuration.PaymentConfiguration
import com.zalsavel.payments.android.payment.configuration.PaymentConfiguration.Gratuity
import com.zalsavel.payments.android.payment.configuration.PaymentConfiguration.InstallmentConfig
import com.zalsavel.payments.android.payment.configuration.PaymentConfigurationManager
import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.Translations
import com.zalsavel.payments.android.readers.stub.CardReaderStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Currency
import java.util.UUID

/**
 * GratuityManagerImpl and InstallmentManagerImpl, each registered alone with a reader, answering its
 * states.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderStateManagersTest {
    private val translations = Translations(RuntimeEnvironment.getApplication())
    private val configurationManager = PaymentConfigurationManager()
    /**
     * This software version code passes a configuration that asks for "1.2.0" and fails one that
     * asks for "1.3.0".
     */
    private val reader = CardReaderStub("test", ReaderModel.Pro, 10203)
    private val gratuityManager = GratuityManagerImpl(configurationManager, translations, EventsLoop.Background)
    private val installmentManager = InstallmentManagerImpl(configurationManager, translations, EventsLoop.Background)

    /**
     * Each call sets the whole configuration, so any argument left out falls back to off: a call
     * that gives only instalments turns gratuity off.
     */
    private fun configure(gratuity: Gratuity? = null, installments: InstallmentConfig? = null, accountTypeSelection: Boolean = false) =
        configurationManager.state.update {
            PaymentConfigurationManager.State.HasConfiguration(PaymentConfiguration(gratuity, installments, accountTypeSelection))
        }

    /** Starts a transaction whose cardholder enters these tips, until its gratuity is settled. */
    private fun tip(amount: Long, vararg tips: Long, gratuity: GratuityInfo = GratuityInfo.Requested): TransactionReaderStates {
        // Entries left by an earlier transaction are cleared first. For example, tip(1000, 150)
        // without an account never uses its 150.
        reader.tips.clear()
        reader.tips.addAll(tips.toList())
        // Only Start is sent here; the gratuity manager must request the tip and set its value
        // before HasGratuityValue appears.
        return run(TransactionInfo(UUID.randomUUID(), amount, EUR, gratuity, true), TransactionCommand::Start,
            GratuityManager.State.HasGratuityValue::class.java)
    }

    /** Hands a transaction on with its gratuity set, until the card is asked for. */
    private fun pay(amount: Long, choice: Int = 0, instalments: Boolean = true): TransactionReaderStates {
        reader.installmentChoice = choice
        // With the gratuity already set, the reader goes straight to HasGratuityValue, and the
        // instalment manager takes over from there.
        return run(TransactionInfo(UUID.randomUUID(), amount, EUR, GratuityInfo.NotRequested, instalments),
            GratuityManager.Command::SetGratuityValue, TransactionReaderStates.CardPresented::class.java)
    }

    /**
     * Polls every 10 ms for up to 10 s. A state counts only if it belongs to this transaction's
     * id, and Completed also ends the wait, so failures return instead of timing out.
     */
    private fun run(transaction: TransactionInfo, command: (TransactionInfo) -> ReaderCommand, until: Class<*>): TransactionReaderStates {
        reader.command(command(transaction))
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            val state = reader.state.value
            if (state is TransactionReaderStates && state.transaction.id == transaction.id &&
                (until.isInstance(state) || state is TransactionReaderStates.Completed)
            ) return state
            Thread.sleep(10)
        }
        throw AssertionError("The reader stopped at ${reader.state.value}")
    }

    /**
     * Throws if the transaction did not complete, or if it completed without a reason.
     */
    private fun TransactionReaderStates.failure() = (this as TransactionReaderStates.Completed).reason!!::class

    /**
     * Gives the final amount and the tip. Under Extra, for example, 1000 with a 150 tip gives 1150
     * to 150.
     */
    private fun TransactionReaderStates.gratuity() = transaction.amount to (transaction.gratuity as GratuityInfo.Value).amount

    /**
     * Gives null when no instalment was set on the transaction.
     */
    private fun TransactionReaderStates.instalment() = transaction.installment?.let { it.cardType to it.months }

    @Test
    fun extraTipIsAddedUpToTheLimitAndAskedForAgainAboveIt() {
        configure(Gratuity(20, "1.2.0", GratuityRequestType.Extra))
        gratuityManager.register("test", ReaderModel.Pro, reader)
        assertEquals(1150L to 150L, tip(1000, 150).gratuity())
        // An Extra prompt with no entry is canceled, and the transaction goes on with no tip
        // instead of failing.
        assertEquals(1000L to 0L, tip(1000).gratuity())
        // 300 is 30 %: the reader shows the error and asks again three seconds later.
        assertEquals(1100L to 100L, tip(1000, 300, 100).gratuity())
    }

    @Test
    fun totalMustLieBetweenTheAmountAndTheLimit() {
        configure(Gratuity(20, "1.2.0", GratuityRequestType.Total))
        gratuityManager.register("test", ReaderModel.Pro, reader)
        // Under Total the cardholder enters the total, and the tip is the difference: 1100 - 1000
        // = 100.
        assertEquals(1100L to 100L, tip(1000, 1100).gratuity())
        // 900 is below the amount and 1300 is above the limit; each is refused and asked for again
        // before 1100 is accepted.
        assertEquals(1100L to 100L, tip(1000, 900, 1300, 1100).gratuity())
        // Unlike Extra, a canceled Total prompt fails the transaction.
        assertEquals(TransactionFailureReason.GratuityCanceledByReader::class, tip(1000).failure())
    }

    @Test
    fun noTipIsAskedForWithoutAccountConfigurationOrCapableReader() {
        gratuityManager.register("test", ReaderModel.Pro, reader)
        // No configuration has been set yet, so the transaction completes as AuthRequired.
        assertEquals(TransactionFailureReason.AuthRequired::class, tip(1000, 150).failure())
        assertEquals(GratuityInfo.NotRequested, tip(1000, 150, gratuity = GratuityInfo.NotRequested).transaction.gratuity)
        configure(gratuity = null)
        assertEquals(GratuityInfo.NotRequested, tip(1000, 150).transaction.gratuity)
        configure(Gratuity(20, "1.3.0", GratuityRequestType.Extra))
        // The configuration now asks for a newer software version than this reader has.
        assertEquals(TransactionFailureReason.OutdatedSoftware::class, tip(1000, 150).failure())
    }

    @Test
    fun instalmentsAreOfferedFromTheMinimumWhenEnabled() {
        // The months offered are 1, 3 and 6, from a minimum amount of 10 000.
        configure(installments = InstallmentConfig(listOf(1, 3, 6), 10_000))
        installmentManager.register("test", ReaderModel.Pro, reader)
        // Position 2 picks 6 months.
        assertEquals(CardType.Any to 6, pay(20_000, choice = 2).instalment())
        // This amount is one below the minimum.
        assertNull(pay(9_999, choice = 2).instalment())
        // This transaction does not allow instalments.
        assertNull(pay(20_000, choice = 2, instalments = false).instalment())
    }

    @Test
    fun accountTypeSelectionOffersCreditMonthsAndDebit() {
        configure(installments = InstallmentConfig(listOf(1, 3), 10_000), accountTypeSelection = true)
        installmentManager.register("test", ReaderModel.Pro, reader)
        // With account type selection, position 1 gives 3 months on credit and position 2 gives
        // debit.
        assertEquals(CardType.Credit to 3, pay(20_000, choice = 1).instalment())
        assertEquals(CardType.Debit to 1, pay(20_000, choice = 2).instalment())
        // Below the minimum, position 1 already gives debit.
        assertEquals(CardType.Debit to 1, pay(5_000, choice = 1).instalment())
        configure(accountTypeSelection = true)
        assertEquals(CardType.Debit to 1, pay(5_000, choice = 1, instalments = false).instalment())
    }

    @Test
    fun amountIsFinalWithoutAChoiceAndFailsWithoutAccount() {
        installmentManager.register("test", ReaderModel.Pro, reader)
        assertEquals(TransactionFailureReason.AuthRequired::class, pay(20_000).failure())
        // With a single month option there is nothing to choose, so the amount is set final
        // without an instalment.
        configure(installments = InstallmentConfig(listOf(3), 0))
        assertNull(pay(20_000).instalment())
    }

    private companion object {
        val EUR: Currency = Currency.getInstance("EUR")
    }
}
