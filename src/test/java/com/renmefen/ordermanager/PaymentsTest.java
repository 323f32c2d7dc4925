/*
 * Each test starts the app on a fresh backend and drives the Payments module through Launch.call
 * with text calls. It then checks the printed screens, result codes, promise outcomes and the
 * backend's records. Login, reader settings, charges and refunds are covered, including the
 * refused, unconnected, over-limit, fully refunded and unknown-reference cases.
 */
package com.renmefen.ordermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import com.google.gson.JsonObject;
import com.zalsavel.backend.BackendStub;
import com.zalsavel.payments.android.sdk.User;
import com.zalsavel.payments.android.sdk.ZalsaVelSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The "Payments" module's jobs, called as JavaScript would, with their screens run as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    /**
     * JUnit builds a new instance per test, so each test has its own backend, which stop closes.
     */
    private final BackendStub backend = new BackendStub();
    private final Launch app = new Launch();

    @Before
    public void start() {
        // Starting points the app at this backend's URL through a system property and takes the
        // Payments module.
        app.start(backend);
    }

    @After
    public void stop() {
        backend.close();
    }

    @Test
    public void startsWithTheSdkAndOffersPayments() {
        assertTrue(app.main.getApplication() instanceof MainApplication);
        assertEquals(Lifecycle.State.RESUMED, app.main.getLifecycle().getCurrentState());
        // The SDK starts out signed out.
        assertTrue(ZalsaVelSDK.Instance.getUser().getState().getValue() instanceof User.AuthState.LoggedOut);
        assertEquals("Payments", app.payments.getName());
    }

    @Test
    public void loginSignsIn() throws Exception {
        String out = app.call("login");
        // A result of -1 is RESULT_OK, and 0 below is RESULT_CANCELED.
        assertTrue(out, out.contains("LoginActivity ended, result -1") && out.endsWith("user: LoggedIn"));
    }

    @Test
    public void loginRefusedStaysLoggedOut() throws Exception {
        // With the backend closed, sign-in fails, so the login screen cancels and the user stays
        // signed out.
        backend.close();
        String out = app.call("login");
        assertTrue(out, out.contains("LoginActivity ended, result 0") && out.endsWith("user: LoggedOut"));
    }

    @Test
    public void settingsSignsInOnceAndConnectsAndForgetsAReader() throws Exception {
        // Two taps on row 0 connect the first reader and then forget it. Since nobody is signed in
        // yet, settings signs in first.
        String out = app.call("settings 0 0");
        assertTrue(out, out.contains("tapped 0, shows [Reader 1: connected, Reader 2: not connected]\n"
                + "  tapped 0, shows [Reader 1: not connected, Reader 2: not connected]")
                && out.contains("LoginActivity ended, result -1") && out.contains("promise: resolved"));
        out = app.call("settings");
        // The user is signed in now, so settings opens no login screen.
        assertTrue(out, !out.contains("LoginActivity") && out.contains("promise: resolved"));
        out = app.call("charge ORDER-1 1250 false");
        // The reader was forgotten, so a charge finds none.
        assertTrue(out, out.contains("promise: rejected: No card reader connected."));
    }

    @Test
    public void chargeRecordsATippedPaymentAndRejectsOneOverTheLimit() throws Exception {
        // Connects reader 0, signing in on the way.
        app.call("settings 0");
        String out = app.call("charge ORDER-1 1250 true tips=150");
        assertTrue(out, out.contains("promise: resolved"));
        JsonObject payment = backend.getPayments().get("ORDER-1");
        // The recorded amount includes the tip: 1250 plus 150 is 1400.
        assertEquals(1400, payment.get("amount").getAsLong());
        assertEquals(150, payment.get("gratuity").getAsLong());

        out = app.call("charge ORDER-2 600000 false");
        // 600000 is over the card's maximum, so validation rejects it and nothing reaches the
        // backend.
        assertTrue(out, out.contains("promise: rejected: The amount is above the maximum for this card."));
        assertNull(backend.getPayments().get("ORDER-2"));
    }

    @Test
    public void refundRefundsUpToThePaymentAndRejectsUnknownReferences() throws Exception {
        app.call("settings 0");
        app.call("charge ORDER-1 1250 false");
        String out = app.call("refund ORDER-1 500");
        // 500 is shown as 5.00 in the payment's currency and recorded as refunded.
        assertTrue(out, out.contains("RefundsActivity shows \"Refund 5.00 EUR\"") && out.contains("promise: resolved"));
        assertEquals(500, backend.getPayments().get("ORDER-1").get("refunded").getAsLong());
        // 500 plus 750 refunds the whole 1250.
        assertTrue(app.call("refund ORDER-1 750").contains("promise: resolved"));

        out = app.call("refund ORDER-1 1");
        // Once the payment is fully refunded, even 1 more is refused.
        assertTrue(out, out.contains("promise: rejected: The payment is already refunded."));
        out = app.call("refund ORDER-9 1250");
        // A reference with no payment is refused.
        assertTrue(out, out.contains("promise: rejected: No card payment with this reference."));
    }
}
