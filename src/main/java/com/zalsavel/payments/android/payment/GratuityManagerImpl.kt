/*
 * Implements GratuityManager with one ReaderStateObserver per registered reader tag, each
 * listening on the events loop to both the payment configuration and the reader's state.
 * Configuration updates move the observer's local state between NoAccount, NoGratuityInfo and
 * GratuityInfo; reader states only read it. When a transaction starts, the observer either passes
 * it through or sends a RequestGratuity command built from the reader's CAPTURE_GRATUITY command.
 * The value the reader returns is checked against the configured maximum percentage and answered
 * with SetGratuityValue, ShowErrorMessage or Failed. After an error is shown, the request is
 * repeated three seconds later.
 */
package com.zalsavel.payments.android.payment

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.payment.configuration.PaymentConfiguration
import com.zalsavel.payments.android.payment.configuration.PaymentConfigurationManager
import com.zalsavel.payments.android.readers.core.CardReaderInfo
import com.zalsavel.payments.android.readers.core.NumericSequence
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.Translations
import com.zalsavel.payments.android.readers.core.configuration.ReaderConfiguration
import java.util.concurrent.TimeUnit

class GratuityManagerImpl(
    private val configurationManager: PaymentConfigurationManager,
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : GratuityManager {
    /**
     * Keyed by reader tag and guarded by synchronized(this) in register and forget.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // The check and the insert happen under one lock, so two registrations with the same tag
        // cannot both pass. A duplicate tag throws AssertionError.
        val observer = synchronized(this) {
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            ReaderStateObserver(tag, reader, configurationManager, eventsLoop, translations).also {
                observers[tag] = it
            }
        }
        // Subscribing happens outside the lock, after the observer is already in the map.
        observer.register()
    }

    override fun forget(tag: String) {
        // Only the removal is locked. Forgetting a tag that was never registered does nothing,
        // because remove returns null and the safe call skips unregister.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val configurationManager: PaymentConfigurationManager,
        private val eventsLoop: EventsLoop,
        private val translations: Translations
    ) {
        /**
         * Starts as NoAccount until the configuration observer reports a configuration; only that
         * observer replaces this value.
         */
        private val state: MutableState<GratuityManagerState> = MutableState.create(GratuityManagerState.NoAccount)

        private sealed class GratuityManagerState {
            object NoAccount : GratuityManagerState()
            object NoGratuityInfo : GratuityManagerState()
            class GratuityInfo(val gratuityConfig: PaymentConfiguration.Gratuity) : GratuityManagerState()
        }

        /**
         * The tag is unique per reader, so cancelling it affects only this reader's pending error
         * retry.
         */
        private val messageTaskTag = "GRATUITY_MANAGER_$tag"

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                // The handlers only send reader commands, and returning current leaves the local
                // state unchanged. Reader states not matched by the when are ignored.
                this@ReaderStateObserver.state.update { current ->
                    when (state) {
                        is TransactionReaderStates.TransactionStarted -> onTransactionStarted(current, state)
                        is GratuityManager.State.GratuityProvided -> onGratuityProvided(current, state)
                        is GratuityManager.State.ShowingError -> onShowingError(current, state)
                        is TransactionReaderStates.Completed -> onTransactionCompleted()
                    }
                    current
                }
            }
        }

        private val configurationObserver = object : StateObserver<PaymentConfigurationManager.State> {
            override fun onNext(state: PaymentConfigurationManager.State) {
                this@ReaderStateObserver.state.update {
                    // Any state without a configuration maps to NoAccount; a configuration without
                    // gratuity settings maps to NoGratuityInfo.
                    if (state is PaymentConfigurationManager.State.HasConfiguration) {
                        val gratuityConfiguration = state.configuration.gratuityConfiguration

                        if (gratuityConfiguration == null) {
                            GratuityManagerState.NoGratuityInfo
                        } else {
                            GratuityManagerState.GratuityInfo(gratuityConfiguration)
                        }
                    } else {
                        GratuityManagerState.NoAccount
                    }
                }
            }

        }

        fun register() {
            // Must be paired with unregister, which removes the same two observers.
            configurationManager.state.addObserver(configurationObserver, eventsLoop)
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            configurationManager.state.removeObserver(configurationObserver)
            reader.state.removeObserver(readerStateObserver)
        }

        private fun onTransactionStarted (current: GratuityManagerState, state: TransactionReaderStates.TransactionStarted) {
            // A transaction whose gratuity is not GratuityInfo.Requested, or a reader without
            // gratuity support, gets SetGratuityValue with the transaction as it is, and no
            // configuration check happens.
            if (state.transaction.gratuity !is GratuityInfo.Requested || !state.info.capabilities.hasGratuitySupport) {
                // Gratuity not requested or not supported by the reader: pass the transaction on unchanged
                reader.command(GratuityManager.Command.SetGratuityValue(state.transaction))
                return
            }

            requestGratuity(current, state.info, state.configuration, state.transaction)
        }

        private fun onGratuityProvided(current: GratuityManagerState, state: GratuityManager.State.GratuityProvided) {
            // A negative value breaks the reader contract and is thrown rather than answered.
            if (state.gratuity < 0) {
                throw AssertionError()
            }

            // Timeout and GeneralError fail the transaction before the configuration is looked at.
            // Canceled and Ok go on to the per-type handlers, which treat Canceled differently.
            if (state.status == GratuityManager.GratuityStatus.Timeout) {
                reader.command(GratuityManager.Command.Failed(state.transaction.id, TransactionFailureReason.GratuityTimeout(translations)))
                return
            } else if (state.status == GratuityManager.GratuityStatus.GeneralError) {
                reader.command(GratuityManager.Command.Failed(state.transaction.id, TransactionFailureReason.GratuityError(translations)))
                return
            }
            if (current is GratuityManagerState.NoAccount) {
                // Transaction started without account
                reader.command(GratuityManager.Command.Failed(state.transaction.id, TransactionFailureReason.AuthRequired(translations)))
            } else if (current is GratuityManagerState.NoGratuityInfo) {
                // Transaction started without gratuity info
                reader.command(GratuityManager.Command.Failed(state.transaction.id, TransactionFailureReason.GratuityError(translations)))
            } else if (current is GratuityManagerState.GratuityInfo) {
                // Gratuity configuration is available
                when (state.requestType) {
                    // The request type tells whether the reader value is the tip alone (Extra) or
                    // the new total including the tip (Total).
                    GratuityRequestType.Extra -> onExtraGratuityProvided(current.gratuityConfig, state.transaction, state.gratuity, state.status)
                    GratuityRequestType.Total -> onTotalGratuityProvided(current.gratuityConfig, state.transaction, state.gratuity, state.status)
                }
            }
        }

        /**
         * Here gratuity is the full total entered on the reader, and the tip is gratuity minus
         * transaction.amount. Canceled fails the transaction, unlike the Extra path.
         */
        private fun onTotalGratuityProvided(gratuityConfig: PaymentConfiguration.Gratuity, transaction: TransactionInfo, gratuity: Long, status: GratuityManager.GratuityStatus) {
            if (status == GratuityManager.GratuityStatus.Canceled) {
                reader.command(GratuityManager.Command.Failed(transaction.id, TransactionFailureReason.GratuityCanceledByReader(translations)))
                return
            }

            // Zero means no total was entered, so the amount stays the same with a tip of 0.
            if (gratuity == 0L) {
                reader.command(GratuityManager.Command.SetGratuityValue(transaction.mutate(transaction.amount, GratuityInfo.Value(0))))
                return
            }

            // A total below the original amount is rejected. The resulting error state leads back,
            // via onShowingError, to a new request.
            if (gratuity < transaction.amount) {
                val message = translations.translate(Translations.LocaleSource.Account, R.string.gratuity_under_limit_title)
                reader.command(GratuityManager.Command.ShowErrorMessage(transaction.id, message, GratuityValueError.TooLow(translations)))
                return
            }

            // The tip percentage is compared in hundredths of a percent, using integer division.
            // Example: amount 1000, total 1200 and maxPercentage 15 give 200 * 10000 / 1000 = 2000
            // > 1500, so TooHigh; a total of 1150 gives 1500, which is allowed.
            if ((gratuity - transaction.amount) * 100_00 / transaction.amount > gratuityConfig.maxPercentage * 100) {
                val message = translations.translate(Translations.LocaleSource.Account, R.string.gratuity_over_limit_title)
                reader.command(GratuityManager.Command.ShowErrorMessage(transaction.id,
                    message,
                    GratuityValueError.TooHigh(translations, R.string.gratuity_total_over_limit_body)
                ))
                return
            }

            // The amount becomes the entered total and the tip is the difference, e.g. 1150 with a
            // tip of 150.
            reader.command(GratuityManager.Command.SetGratuityValue(transaction.mutate(gratuity, GratuityInfo.Value(gratuity - transaction.amount))))
        }

        private fun onExtraGratuityProvided(gratuityConfig: PaymentConfiguration.Gratuity, transaction: TransactionInfo, gratuity: Long, status: GratuityManager.GratuityStatus) {
            // For Extra, a cancel or a zero tip is accepted as no tip rather than failing.
            if (status == GratuityManager.GratuityStatus.Canceled || gratuity == 0L) {
                reader.command(GratuityManager.Command.SetGratuityValue(transaction.mutate(transaction.amount, GratuityInfo.Value(0))))
                return
            }

            // The same hundredths-of-a-percent check applies to the tip alone. Example: amount
            // 2000, tip 500 and maxPercentage 20 give 10000 * 500 / 2000 = 2500 > 2000, so
            // TooHigh.
            if (((100_00 * gratuity / transaction.amount) > gratuityConfig.maxPercentage * 100)) {
                val message = translations.translate(Translations.LocaleSource.Account, R.string.gratuity_over_limit_title)
                reader.command(GratuityManager.Command.ShowErrorMessage(transaction.id,
                    message, GratuityValueError.TooHigh(translations, R.string.gratuity_extra_over_limit_body)
                ))
                return
            }

            // An accepted tip is added on top, so amount 2000 with tip 300 becomes 2300 with a tip
            // of 300.
            reader.command(GratuityManager.Command.SetGratuityValue(transaction.mutate(transaction.amount + gratuity, GratuityInfo.Value(gratuity))))
        }

        private fun onShowingError(current: GratuityManagerState, state: GratuityManager.State.ShowingError) {
            // Cancelling first keeps at most one pending retry for this reader when several error
            // states arrive.
            eventsLoop.cancel(messageTaskTag)
            // The retry uses the local state captured when the error arrived, not the one current
            // three seconds later.
            eventsLoop.schedule(messageTaskTag, 3, TimeUnit.SECONDS) {
                requestGratuity(current, state.info, state.configuration, state.transaction)
            }
        }

        /**
         * Shared by the first request and each retry after an error, so every check below runs
         * again each time.
         */
        private fun requestGratuity(current: GratuityManagerState, readerInfo: CardReaderInfo, configuration: ReaderConfiguration, transaction: TransactionInfo) {
            if (current is GratuityManagerState.NoAccount) {
                // Transaction started without account
                reader.command(GratuityManager.Command.Failed(transaction.id, TransactionFailureReason.AuthRequired(translations)))
                return
            }

            if (current is GratuityManagerState.NoGratuityInfo) {
                // No gratuity configuration: mark gratuity as not requested
                reader.command(GratuityManager.Command.SetGratuityValue(transaction.mutate(transaction.amount, GratuityInfo.NotRequested)))
                return
            }

            // NoAccount and NoGratuityInfo returned above, so only GratuityInfo is expected past
            // this point.
            if (current !is GratuityManagerState.GratuityInfo) {
                throw AssertionError()
            }

            // Gratuity configuration is available
            val readerSoftwareVersion = readerInfo.software.softwareVersionCode

            // A reader whose version is below the configured minimumVersion (converted with
            // toVersion) fails the transaction instead of being asked for a tip.
            if (readerSoftwareVersion < current.gratuityConfig.minimumVersion.toVersion()) {
                reader.command(GratuityManager.Command.Failed(transaction.id, TransactionFailureReason.OutdatedSoftware(translations)))
                return
            }

            // The reader configuration must provide a named CAPTURE_GRATUITY command with at least
            // one entry, and only the first entry is used.
            val command = configuration.namedCommands["CAPTURE_GRATUITY"]
            if (command == null || command.commands.isEmpty()) {
                reader.command(GratuityManager.Command.Failed(transaction.id, TransactionFailureReason.NoCaptureGratuityCommand(translations)))
                return
            } else {
                val builder = command.commands[0].builder()
                // The builder gets the timeout and the base transaction amount before being handed
                // to the reader inside RequestGratuity.
                builder.param("TIMEOUT", 180)
                builder.param("AMOUNT", NumericSequence.of(transaction.amount))

                // The configured style decides the request type sent to the reader.
                reader.command(GratuityManager.Command.RequestGratuity(transaction, current.gratuityConfig.style, builder))
            }
        }

        private fun onTransactionCompleted() {
            // A completed transaction drops any pending error retry, so no gratuity request
            // follows it.
            eventsLoop.cancel(messageTaskTag)
        }

        private fun String.toVersion(): Int {
            // Each dot-separated part is shifted by two decimal digits, so "1.2.3" becomes ((1 *
            // 100) + 2) * 100 + 3 = 10203. A part that is not an integer makes toInt throw
            // NumberFormatException.
            return this.split('.').map { it.toInt() }.fold(0) { current, part -> current * 100 + part }
        }
    }
}
