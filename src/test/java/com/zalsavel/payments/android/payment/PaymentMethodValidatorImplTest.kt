/*
 * Checks which failure reason the validator gives for a payment method, amount and currency,
 * against the limits of the signed-in account. The account is a MutableState that the test updates
 * through signIn. check reduces the validator's result to the reason's class, so the tests compare
 * kinds of failure, not instances.
 */
package com.zalsavel.payments.android.payment

import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.MutableState
import com.zalsavel.android.commons.state.State
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.payment.TransactionFailureReason.AboveMaximum
import com.zalsavel.payments.android.payment.TransactionFailureReason.AuthRequired
import com.zalsavel.payments.android.payment.TransactionFailureReason.BelowMinimum
import com.zalsavel.payments.android.payment.TransactionFailureReason.CurrencyNotSupported
import com.zalsavel.payments.android.payment.TransactionFailureReason.EmptyConfiguration
import com.zalsavel.payments.android.payment.TransactionFailureReason.EmptyMinimumAmount
import com.zalsavel.payments.android.payment.TransactionFailureReason.PaymentMethodNotSupported
import com.zalsavel.payments.android.payment.TransactionFailureReason.RequireBankVerification
import com.zalsavel.payments.android.readers.core.Translations
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Currency
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PaymentMethodValidatorImplTest {
    /**
     * Starts as null, which the validator treats as signed out.
     */
    private val profile = MutableState.create<UserConfig?>(null)

    /**
     * The unchecked cast hands the nullable state over as State<UserConfig>, so the validator can
     * still see null here.
     */
    @Suppress("UNCHECKED_CAST")
    private val validator = PaymentMethodValidatorImpl(profile as State<UserConfig>, Translations(RuntimeEnvironment.getApplication()))

    /** Gives the account these limits, in EUR, once the validator has seen them. */
    private fun signIn(limits: Map<String, UserConfig.Limits>?) {
        // Null limits sign the account out. Otherwise the account gets a config in EUR holding one
        // currency entry, whose map keys the limits by names such as "EMV".
        profile.update { limits?.let { UserConfig("EUR", UserConfig.TransactionConfig(mapOf(UserConfig.CurrencyId("EUR") to it))) } }
        val seen = CountDownLatch(1)
        // If the background loop runs its tasks in order, this task runs after any work the update
        // queued there.
        EventsLoop.Background.post { seen.countDown() }
        // The result of await is ignored: after five seconds the test goes on regardless.
        seen.await(5, TimeUnit.SECONDS)
    }

    /** The failure's type, or null when the payment may go on. */
    private fun check(method: PaymentMethod, amount: Long, currency: String = "EUR") =
        (validator.validate(method, TransactionInfo(UUID.randomUUID(), amount, Currency.getInstance(currency), GratuityInfo.NotRequested, true))
            as? PaymentMethodValidator.Result.Failed)?.reason?.let { it::class }

    @Test
    fun amountMustLieWithinTheInclusiveLimits() {
        signIn(mapOf("EMV" to UserConfig.Limits(100, 5000)))
        assertEquals(null, check(PaymentMethod.Chip, 100))
        // Both bounds are inclusive: 100 and 5000 pass, while 99 and 5001 fail.
        assertEquals(null, check(PaymentMethod.Chip, 5000))
        assertEquals(AboveMaximum::class, check(PaymentMethod.Chip, 5001))
        assertEquals(BelowMinimum::class, check(PaymentMethod.Chip, 99))
    }

    @Test
    fun paymentFailsWithoutTheAccountOrItsLimits() {
        // No signIn has run yet, so the profile is still null.
        assertEquals(AuthRequired::class, check(PaymentMethod.Chip, 1000))
        signIn(emptyMap())
        // Signed in, but with an empty limits map.
        assertEquals(EmptyConfiguration::class, check(PaymentMethod.Chip, 1000))
        signIn(mapOf("EMV" to UserConfig.Limits(100, 5000), "MAGSTRIPE" to UserConfig.Limits(100, null),
            "CONTACTLESS_EMV" to UserConfig.Limits(null, 5000)))
        // The config has limits only under EUR.
        assertEquals(CurrencyNotSupported::class, check(PaymentMethod.Chip, 1000, "USD"))
        // In this map, Swipe is checked against "MAGSTRIPE", whose limits have no maximum, and
        // Contactless against "CONTACTLESS_EMV", whose limits have no minimum.
        assertEquals(RequireBankVerification::class, check(PaymentMethod.Swipe, 1000))
        assertEquals(EmptyMinimumAmount::class, check(PaymentMethod.Contactless, 1000))
        signIn(mapOf("EMV" to UserConfig.Limits(100, 5000)))
        // Without a "MAGSTRIPE" entry, Swipe is not supported at all.
        assertEquals(PaymentMethodNotSupported::class, check(PaymentMethod.Swipe, 1000))
        signIn(null)
        assertEquals(AuthRequired::class, check(PaymentMethod.Chip, 1000))
    }
}
