package com.zalsavel.payments.android.payment

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.util.Currency
import java.util.UUID

/**
 * A payment in progress on a reader. mutate gives a copy with the new values.
 */
data class TransactionInfo(
    val id: UUID,
    val amount: Long,
    val currency: Currency,
    val gratuity: GratuityInfo,
    val isInstalmentsEnabled: Boolean,
    val installment: InstallmentOption? = null,
) {
    fun mutate(amount: Long, gratuity: GratuityInfo) = copy(amount = amount, gratuity = gratuity)

    fun mutate(option: InstallmentOption) = copy(installment = option)
}

@Parcelize
class TransactionReference(val id: String) : Parcelable {
    class Builder(private val id: String) {
        fun build() = TransactionReference(id)
    }
}

sealed class GratuityInfo {
    object Requested : GratuityInfo()
    object NotRequested : GratuityInfo()
    class Value(val amount: Long) : GratuityInfo()
}

enum class GratuityRequestType { Extra, Total }

enum class PaymentMethod { Chip, Contactless, Swipe }

enum class CardType { Credit, Debit, Any }

class InstallmentOption(val cardType: CardType, val months: Int)

/**
 * The account's limits for one payment method type in one currency.
 */
class PaymentMethodConfiguration(val type: String, val currency: String, val minimum: Long, val maximum: Long)
