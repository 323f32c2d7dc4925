package com.zalsavel.payments.android.payment.configuration

import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.payments.android.payment.GratuityRequestType

/**
 * The account's payment settings; a null part is not set up for the account.
 */
class PaymentConfiguration(
    val gratuityConfiguration: Gratuity?,
    val installmentConfig: InstallmentConfig?,
    val accountTypeSelectionEnabled: Boolean,
) {
    class Gratuity(val maxPercentage: Int, val minimumVersion: String, val style: GratuityRequestType)

    class InstallmentConfig(val options: List<Int>, val minimum: Long)
}

/**
 * Holds the signed-in account's payment configuration.
 */
class PaymentConfigurationManager {
    sealed class State {
        object NoConfiguration : State()
        class HasConfiguration(val configuration: PaymentConfiguration) : State()
    }

    val state: MutableState<State> = MutableState.create(State.NoConfiguration)
}
