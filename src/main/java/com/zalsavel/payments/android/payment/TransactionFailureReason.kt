/*
 * Failure and gratuity-error reasons, each carrying the text to show. Most failure subclasses take
 * Translations and a string resource, resolved in the device locale when they are built. The two
 * limit failures instead take text from the caller, plus the limit and its currency. Gratuity
 * errors resolve their text in the account locale, and TooHigh lets the caller choose the
 * resource.
 */
package com.zalsavel.payments.android.payment

import com.zalsavel.payments.android.readers.core.Translations
import com.zalsavel.payments.android.readers.core.Translations.LocaleSource
import java.util.Currency

/**
 * Why a transaction failed; description is the text shown for it.
 */
sealed class TransactionFailureReason(val description: String) {
    /**
     * Resolves the text at once, so a reason keeps the text from when it was built.
     */
    constructor(translations: Translations, resId: Int) : this(translations.translate(LocaleSource.Device, resId))

    class AuthRequired(translations: Translations) : TransactionFailureReason(translations, R.string.failure_auth_required)
    class NoReader(translations: Translations) : TransactionFailureReason(translations, R.string.failure_no_reader)
    class PaymentNotRecorded(translations: Translations) : TransactionFailureReason(translations, R.string.failure_payment_not_recorded)
    class GratuityTimeout(translations: Translations) : TransactionFailureReason(translations, R.string.failure_gratuity_timeout)
    class GratuityError(translations: Translations) : TransactionFailureReason(translations, R.string.failure_gratuity_error)
    class GratuityCanceledByReader(translations: Translations) : TransactionFailureReason(translations, R.string.failure_gratuity_canceled)
    class OutdatedSoftware(translations: Translations) : TransactionFailureReason(translations, R.string.failure_outdated_software)
    class NoCaptureGratuityCommand(translations: Translations) : TransactionFailureReason(translations, R.string.failure_no_capture_gratuity_command)
    class EmptyConfiguration(translations: Translations) : TransactionFailureReason(translations, R.string.failure_empty_configuration)
    class CurrencyNotSupported(translations: Translations) : TransactionFailureReason(translations, R.string.failure_currency_not_supported)
    class PaymentMethodNotSupported(translations: Translations) : TransactionFailureReason(translations, R.string.failure_payment_method_not_supported)
    class EmptyMinimumAmount(translations: Translations) : TransactionFailureReason(translations, R.string.failure_empty_minimum_amount)
    class RequireBankVerification(translations: Translations) : TransactionFailureReason(translations, R.string.failure_require_bank_verification)
    /**
     * Unlike the resource-based reasons, this takes ready text: title and description are kept as
     * given, along with the maximum and its currency.
     */
    class AboveMaximum(val title: String, description: String, val maximum: Long, val currency: Currency) : TransactionFailureReason(description)
    /**
     * Mirrors AboveMaximum for the lower limit.
     */
    class BelowMinimum(val title: String, description: String, val minimum: Long, val currency: Currency) : TransactionFailureReason(description)
}

/**
 * Why a gratuity the cardholder entered was not accepted; message is shown on the reader.
 */
sealed class GratuityValueError(val message: String) {
    /**
     * Always the same under-limit text, in the account locale.
     */
    class TooLow(translations: Translations) : GratuityValueError(translations.translate(LocaleSource.Account, R.string.gratuity_under_limit_body))
    /**
     * The caller chooses which over-limit text is shown.
     */
    class TooHigh(translations: Translations, resId: Int) : GratuityValueError(translations.translate(LocaleSource.Account, resId))
}
