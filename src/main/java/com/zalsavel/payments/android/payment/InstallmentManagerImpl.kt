/*
 * Tracks one observer per reader tag and turns payment configuration and reader events into
 * installment commands for that reader. `register` stores a new `ReaderStateObserver` under its
 * tag while holding the lock, then subscribes it to the configuration state and the reader state
 * on the shared events loop. `forget` removes the observer from the map and then unsubscribes it.
 * Configuration updates rebuild the observer's installment state. Reader events leave that state
 * as it is and read it to decide which command to send back to the reader.
 */
package com.zalsavel.payments.android.payment

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.payment.configuration.PaymentConfigurationManager
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.Translations

class InstallmentManagerImpl(
    private val configurationManager: PaymentConfigurationManager,
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : InstallmentManager {

    /**
     * Keyed by reader tag and only read or changed inside `synchronized(this)`, so each tag maps
     * to at most one observer.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // A tag that is already registered throws an `AssertionError` before any observer is
        // created, so the existing entry is kept.
        val observer = synchronized(this) {
            if (observers.containsKey(tag))
                throw AssertionError("Reader with tag '$tag' already registered")

            ReaderStateObserver(
                reader = reader,
                configurationManager = configurationManager,
                eventsLoop = eventsLoop,
                translations = translations
            ).also {
                observers[tag] = it
            }
        }

        // The observer subscribes only after the lock is released and after it has been stored in
        // the map.
        observer.register()
    }

    override fun forget(tag: String) {
        val observer = synchronized(this) {
            observers.remove(tag)
        }

        // For a tag that was never registered or was already forgotten, `remove` returns null and
        // nothing is unsubscribed.
        observer?.unregister()
    }

    class ReaderStateObserver(
        private val reader: Reader,
        private val configurationManager: PaymentConfigurationManager,
        private val eventsLoop: EventsLoop,
        private val translations: Translations
    ) {

        /**
         * Starts as `NoAccount`, so a gratuity value that arrives before any configuration makes
         * the reader fail the transaction with `AuthRequired`.
         */
        internal val state = MutableState.create<InstallmentManagerState>(InstallmentManagerState.NoAccount)

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(event: ReaderState) = state.update { applyReaderState(it, event) }
        }
        private val configurationObserver = object : StateObserver<PaymentConfigurationManager.State> {
            override fun onNext(event: PaymentConfigurationManager.State) {
                state.update { applyConfigurationState(it, event) }
            }
        }

        /**
         * Both observers receive their events on `eventsLoop`, and both write into the same
         * `state`.
         */
        fun register() {
            configurationManager.state.addObserver(configurationObserver, eventsLoop)
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            configurationManager.state.removeObserver(configurationObserver)
            reader.state.removeObserver(readerStateObserver)
        }

        // Sends reader commands as a side effect; the installment state itself is left unchanged
        private fun applyReaderState(state: InstallmentManagerState, readerState: ReaderState): InstallmentManagerState {
            when (readerState) {
                is GratuityManager.State.HasGratuityValue -> onHasGratuityValue(state, readerState)
                is InstallmentManager.State.InstallmentSelected -> onInstallmentSelected(readerState)
            }
            return state
        }

        private fun applyConfigurationState(
            state: InstallmentManagerState,
            configState: PaymentConfigurationManager.State
        ): InstallmentManagerState {
            // Any configuration state other than `HasConfiguration` resets the observer to
            // `NoAccount`, even when an installment config was set before.
            if (configState !is PaymentConfigurationManager.State.HasConfiguration) {
                return InstallmentManagerState.NoAccount
            }

            val configuration = configState.configuration
            val installmentConfiguration = configuration.installmentConfig
            val accountTypeSelectionEnabled = configuration.accountTypeSelectionEnabled
            // Installments apply only with more than one configured option or with account type
            // selection. For example, options [1] with selection disabled gives
            // `NoInstallmentConfig`, while options [1, 3] gives an `InstallmentConfig`.
            if ((installmentConfiguration != null &&
                        installmentConfiguration.options.size > 1) ||
                accountTypeSelectionEnabled
            ) {
                // A fallback exists only when account type selection is enabled. It offers a
                // single-month credit or debit choice for amounts that do not qualify for
                // installments.
                val fallback = if (accountTypeSelectionEnabled) {
                    listOf(
                        InstallmentOption(
                            cardType = CardType.Credit,
                            months = 1
                        ),
                        InstallmentOption(
                            cardType = CardType.Debit,
                            months = 1
                        )
                    )
                } else {
                    null
                }

                return if (installmentConfiguration == null) {
                    val options = listOf(
                        InstallmentOption(
                            cardType = CardType.Credit,
                            months = 1
                        ),
                        InstallmentOption(
                            cardType = CardType.Debit,
                            months = 1
                        )
                    )

                    // A minimum of 0 means every amount qualifies. A transaction with instalments
                    // disabled gets the fallback's card type prompt, as in the configured branch.
                    InstallmentManagerState.InstallmentConfig(0, options, fallback)
                } else {
                    // With selection enabled, each configured month count becomes a credit option
                    // and one single-month debit option is appended. For example, [3, 6] gives
                    // Credit 3, Credit 6 and Debit 1.
                    val options = if (accountTypeSelectionEnabled) {
                        installmentConfiguration.options.map {
                            InstallmentOption(
                                cardType = CardType.Credit,
                                months = it
                            )
                        } +
                                InstallmentOption(
                                    cardType = CardType.Debit,
                                    months = 1
                                )
                    } else {
                        // Without account type selection, each month count is offered for any card
                        // type.
                        installmentConfiguration.options.map {
                            InstallmentOption(
                                cardType = CardType.Any,
                                months = it
                            )
                        }
                    }

                    InstallmentManagerState.InstallmentConfig(
                        installmentConfiguration.minimum,
                        options,
                        fallback
                    )
                }
            } else {
                return InstallmentManagerState.NoInstallmentConfig
            }
        }

        internal fun onHasGratuityValue(
            current: InstallmentManagerState,
            state: GratuityManager.State.HasGratuityValue
        ) {
            // `NoAccount` fails the transaction, and `NoInstallmentConfig` finalizes the amount
            // directly. `InstallmentConfig` either asks the reader to wait for a choice or
            // finalizes the amount, depending on which options apply.
            val command = when (current) {
                is InstallmentManagerState.NoAccount ->
                    InstallmentManager.Command.Failed(
                        id = state.transaction.id,
                        reason = TransactionFailureReason.AuthRequired(translations)
                    )
                is InstallmentManagerState.NoInstallmentConfig ->
                    InstallmentManager.Command.SetFinalAmount(state.transaction)
                is InstallmentManagerState.InstallmentConfig -> {
                    val amount = state.transaction.amount
                    val options =
                        if (amount < current.minimumAmount || !state.transaction.isInstalmentsEnabled) {
                            current.fallback
                        } else {
                            current.options
                        }

                    if (options == null)
                        InstallmentManager.Command.SetFinalAmount(state.transaction)
                    else InstallmentManager.Command.WaitForInstallment(
                        id = state.transaction.id,
                        options = options,
                        subtext = translations.translate(
                            Translations.LocaleSource.Account,
                            R.string.reader_display_reading_card
                        )
                    )
                }
            }

            reader.command(command)
        }

        internal fun onInstallmentSelected(state: InstallmentManager.State.InstallmentSelected) {
            // The transaction is rebuilt with the chosen option before it is sent back to the
            // reader as the final amount.
            reader.command(InstallmentManager.Command.SetFinalAmount(state.transaction.mutate(state.option)))
        }

        sealed class InstallmentManagerState {
            object NoAccount : InstallmentManagerState()
            object NoInstallmentConfig : InstallmentManagerState()
            /**
             * A null `fallback` means transactions that do not qualify for installments get no
             * prompt and go straight to `SetFinalAmount`.
             */
            class InstallmentConfig(
                val minimumAmount: Long,
                val options: List<InstallmentOption>,
                val fallback: List<InstallmentOption>? = null
            ) : InstallmentManagerState()
        }
    }

}
