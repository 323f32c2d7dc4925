/*
 * Checks whether a card payment method and amount are allowed, using limits taken from an observed
 * user profile. A profile observer rebuilds a flat list of per-currency, per-method limits on each
 * emission and stores it in a volatile state field. The public validate reads that field once and
 * fails at once if no profile is set. Otherwise the private validate checks, in order, that the
 * configuration is non-empty, the currency matches, the method matches, both limits are set and
 * the amount is in range. Each failure carries a reason built from the translations.
 */
package com.zalsavel.payments.android.payment

import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.readers.core.Translations
import com.zalsavel.payments.android.readers.core.Translations.LocaleSource

class PaymentMethodValidatorImpl(
    profile: State<UserConfig>,
    private val translations: Translations,
    loop: EventsLoop = EventsLoop.Background
) : PaymentMethodValidator {

    /**
     * Written by the observer on the given loop and read by any thread that calls validate;
     * volatile makes each new state visible to those readers. It stays NotAuthorized until the
     * first non-null profile is delivered.
     */
    @Volatile
    private var state: ValidatorState = ValidatorState.NotAuthorized

    private val profileObserver = object : StateObserver<UserConfig?> {

        override fun onNext(value: UserConfig?) {

            // A null profile maps to NotAuthorized, and each emission replaces the whole state
            // rather than merging with the previous one.
            state = value?.let {

                // Flattens currency to method to limits into one list, so a currency holding EMV
                // and MAGSTRIPE entries yields two configurations sharing that currency name. A
                // missing limit becomes 0L, which the checks later treat as unset.
                val configs: List<PaymentMethodConfiguration> =
                    it.transactionConfig.configByCurrency.flatMap { currencyConfig ->
                        currencyConfig.value.toList().map { transactionConfig ->
                            PaymentMethodConfiguration(
                                type = transactionConfig.first,
                                currency = currencyConfig.key.name,
                                minimum = transactionConfig.second.minTransactionAmount ?: 0L,
                                maximum = transactionConfig.second.maxTransactionAmount ?: 0L
                            )
                        }
                    }

                return@let ValidatorState.Authorized(configs)
            } ?: ValidatorState.NotAuthorized
        }
    }

    init {
        // The observer is registered during construction, so updates begin arriving as soon as the
        // loop delivers them.
        profile.addObserver(profileObserver, loop)
    }

    override fun validate(
        paymentMethod: PaymentMethod,
        transactionInfo: TransactionInfo
    ): PaymentMethodValidator.Result {

        // Copying the field into a local lets the smart cast work and keeps one snapshot of
        // configs, even if the observer swaps the state during the call.
        return when (val state = this.state) {
            is ValidatorState.NotAuthorized -> {
                PaymentMethodValidator.Result.Failed(TransactionFailureReason.AuthRequired(translations))
            }
            is ValidatorState.Authorized -> {
                validate(
                    paymentMethod = paymentMethod,
                    transactionInfo = transactionInfo,
                    configs = state.configs
                )
            }
        }
    }

    private fun validate(
        paymentMethod: PaymentMethod,
        transactionInfo: TransactionInfo,
        configs: List<PaymentMethodConfiguration>
    ): PaymentMethodValidator.Result {

        if (configs.isEmpty()) {
            return PaymentMethodValidator.Result.Failed(TransactionFailureReason.EmptyConfiguration(translations))
        }

        // The config's currency key name is compared with the transaction's currency code, so a
        // currency matches only when those two strings are equal.
        val currencyConfigs = configs.filter { it.currency == transactionInfo.currency.currencyCode }

        if (currencyConfigs.isEmpty()) {
            return PaymentMethodValidator.Result.Failed(TransactionFailureReason.CurrencyNotSupported(translations))
        }

        val methodConfig =
            when (paymentMethod) {
                PaymentMethod.Chip -> {
                    // If several configurations share a type, the first in flattened order wins.
                    currencyConfigs.firstOrNull { it.type == "EMV" }
                }
                PaymentMethod.Contactless -> {
                    currencyConfigs.firstOrNull { it.type == "CONTACTLESS_EMV" }
                }
                PaymentMethod.Swipe -> {
                    // Swipe accepts either magstripe type, whichever appears first in the
                    // currency's list.
                    currencyConfigs.firstOrNull {
                        it.type == "MAGSTRIPE"
                                ||
                                it.type == "CONTACTLESS_MAGSTRIPE"
                    }
                }
            }

        // A missing minimum is reported before a missing maximum. For example, min 0 and max 500
        // gives EmptyMinimumAmount, while min 100 and max 0 gives RequireBankVerification.
        if (methodConfig != null) {
            // A limit of zero or less counts as not configured
            methodConfig.minimum.takeIf { it > 0 }?.let { minimum ->
                methodConfig.maximum.takeIf { it > 0 }?.let { maximum ->
                    when {
                        // The maximum is checked first and both bounds are inclusive. With min 100
                        // and max 500, an amount of 500 is Ok, 501 is AboveMaximum and 99 is
                        // BelowMinimum. If min exceeds max, such as min 500 and max 100, an amount
                        // of 300 fails as AboveMaximum.
                        transactionInfo.amount > maximum -> {
                            // Title and message are translated here with the device locale source,
                            // whereas the other failure reasons receive the translations object
                            // itself.
                            val title = translations.translate(LocaleSource.Device, R.string.amount_too_high_title)
                            val message = translations.translate(LocaleSource.Device, R.string.amount_too_high_message)
                            return PaymentMethodValidator.Result.Failed(
                                TransactionFailureReason.AboveMaximum(
                                    title = title,
                                    description = message,
                                    maximum = maximum,
                                    currency = transactionInfo.currency
                                )
                            )
                        }
                        transactionInfo.amount < minimum -> {
                            val title = translations.translate(LocaleSource.Device, R.string.amount_too_low_title)
                            val message = translations.translate(LocaleSource.Device, R.string.amount_too_low_message)
                            return PaymentMethodValidator.Result.Failed(
                                TransactionFailureReason.BelowMinimum(
                                    title = title,
                                    description = message,
                                    minimum = minimum,
                                    currency = transactionInfo.currency
                                )
                            )
                        }
                        else -> {
                            return PaymentMethodValidator.Result.Ok
                        }
                    }
                } ?: return PaymentMethodValidator.Result.Failed(
                    TransactionFailureReason.RequireBankVerification(translations)
                )
            } ?: return PaymentMethodValidator.Result.Failed(TransactionFailureReason.EmptyMinimumAmount(translations))
        } else {
            return PaymentMethodValidator.Result.Failed(
                TransactionFailureReason.PaymentMethodNotSupported(
                    translations
                )
            )
        }
    }

    /**
     * Being sealed lets the when in validate cover both states without an else branch.
     */
    private sealed class ValidatorState {

        object NotAuthorized : ValidatorState()
        class Authorized(val configs: List<PaymentMethodConfiguration>) : ValidatorState()
    }
}
