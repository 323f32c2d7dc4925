package com.zalsavel.android.auth.dto

import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.payments.android.payment.configuration.PaymentConfiguration

/**
 * Who is asking: sent with every call to the service URL and API hosts.
 */
class ClientInfo(val clientId: String, val sdkVersion: String)

/**
 * The service URL map: each service key to its URLs, in order of preference.
 */
class ServiceUrlsResponsePayload(val code: Int, val payload: Map<String, List<String>>?)

class RevisitResponsePayload(val merchantName: String)

/**
 * The merchant account's config: its currency, its limits per payment method, and its payment
 * settings.
 */
class UserConfigResponsePayload(
    val currency: String,
    val limits: Map<String, UserConfig.Limits>,
    val paymentConfiguration: PaymentConfiguration,
) {
    fun toUserConfig() = UserConfig(currency, UserConfig.TransactionConfig(mapOf(UserConfig.CurrencyId(currency) to limits)))
}
