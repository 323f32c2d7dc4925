/*
 * Exposes card payment, refund, login and card-reader settings to React Native JavaScript. Charge,
 * refund and settings each store their promise in one shared field, and the activity-result
 * listener registered in the constructor settles that stored promise when a payment or refund
 * screen returns. A refund takes two steps: the original card payment is looked up by order
 * reference, and only when that lookup succeeds is the refund screen launched. Login results only
 * update the isAuthed flag, which settings reads before opening the card readers screen.
 */
package com.renmefen.ordermanager;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.zalsavel.payments.android.payment.TransactionReference;
import com.zalsavel.payments.android.payment.refunds.CardPaymentPayload;
import com.zalsavel.payments.android.payment.refunds.RefundsManager;
import com.zalsavel.payments.android.payment.refunds.RetrieveCardPaymentFailureReason;
import com.zalsavel.payments.android.sdk.ZalsaVelSDK;
import com.zalsavel.payments.android.ui.payment.CardPaymentActivity;
import com.zalsavel.payments.android.ui.payment.CardPaymentResult;
import com.zalsavel.payments.android.ui.readers.CardReadersActivity;
import com.zalsavel.payments.android.ui.refunds.RefundResult;
import com.zalsavel.payments.android.ui.refunds.RefundsActivity;

public class ZalsaVelRN extends ReactContextBaseJavaModule {
    /**
     * Static, so every instance shares the last context passed to the constructor; it is used to
     * build the SDK intents.
     */
    private static ReactApplicationContext reactContext;
    /**
     * These request codes tell the listener which launched screen a result belongs to: 1 for
     * login, 1001 for payment and 1002 for refund.
     */
    private static int REQUEST_CODE_PAYMENT = 1001;
    private static int REQUEST_CODE_REFUND = 1002;
    private static int REQUEST_CODE_LOGIN = 1;
    private static final String ZalsaVelRN_Error = "ZalsaVelRNError";

    /**
     * Holds the promise of the most recent charge, refund or settings call. Each new call replaces
     * it, so the listener settles whichever call came last.
     */
    private Promise promise;
    private boolean isAuthed = false;

    ZalsaVelRN(ReactApplicationContext rContext) {
        super(rContext);
        reactContext = rContext;
        // This listener sees results from every activity. Only the login, payment and refund
        // request codes are handled, and a null intent settles nothing.
        reactContext.addActivityEventListener(new BaseActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent intent) {
                super.onActivityResult(requestCode, resultCode, intent);
                if (requestCode == REQUEST_CODE_LOGIN) {
                    // Only RESULT_OK marks the user as authenticated; any other result code,
                    // including a cancel, sets the flag back to false.
                    isAuthed = resultCode == Activity.RESULT_OK;
                }
                if (requestCode == REQUEST_CODE_PAYMENT && intent != null) {
                    // A missing extra gives null, which matches none of the three instanceof
                    // checks, so no branch runs.
                    final CardPaymentResult result = intent.getParcelableExtra("CardPaymentActivity::Result::Payload");
                    if (result instanceof CardPaymentResult.Completed) {
                        Log.d("ZALSAVEL", "Payment: completed");
                        promise.resolve(null);
                    } else if (result instanceof CardPaymentResult.Canceled) {
                        Log.d("ZALSAVEL", "Payment: canceled");
                        promise.reject(ZalsaVelRN_Error, "Payment Canceled");
                    } else if (result instanceof CardPaymentResult.Failed) {
                        Log.d("ZALSAVEL", "Payment: failed");
                        // String.valueOf turns the failure reason into the rejection message; a
                        // null reason becomes the text "null".
                        promise.reject(ZalsaVelRN_Error,String.valueOf(((CardPaymentResult.Failed) result).getReason()));

                    }
                }

                if (requestCode == REQUEST_CODE_REFUND && intent != null) {
                    // Refund results arrive under their own extra key, which differs from the
                    // payment key.
                    final RefundResult result = intent.getParcelableExtra("RefundsActivity::Result::Payload");
                    if (result instanceof RefundResult.Completed) {
                        Log.d("ZALSAVEL","Refund: completed");
                        promise.resolve(null);
                    } else if (result instanceof RefundResult.Canceled) {
                        Log.d("ZALSAVEL","Refund: canceled");
                        promise.reject(ZalsaVelRN_Error, "Refund Canceled");
                    } else if (result instanceof RefundResult.Failed) {
                        Log.d("ZALSAVEL","Refund failed, reason: " +((RefundResult.Failed) result).getReason());
                        // The failure reason is logged above and also sent to JavaScript as the
                        // rejection message.
                        promise.reject(ZalsaVelRN_Error, String.valueOf(((RefundResult.Failed) result).getReason()));

                    }
                }
            }
        });
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name in NativeModules.
        return "Payments";
    }

    @ReactMethod
    public void login() {
        Log.d("ZALSAVEL", "Login: show");
        // This is null when no activity is in the foreground, for example while the app is in the
        // background.
        final Activity curActivity = getCurrentActivity();
        if (curActivity != null) {
            // The listener notes whether the login succeeded; it settles no promise.
            ZalsaVelSDK.Instance.getUser().login(curActivity, REQUEST_CODE_LOGIN);
        } else {
            Log.d("ZALSAVEL", "Error: Activity does not exist");
            // login takes no promise of its own, so this can only reject a promise left over from
            // an earlier call.
            if (promise != null) {
                promise.reject(ZalsaVelRN_Error, "Error: Activity does not exist");
            }
        }
    }

    @ReactMethod
    public void charge(String orderReference, int amount, boolean enableTipping, Promise ppromise) {
        Log.d("ZALSAVEL", "Charge: show");
        promise = ppromise;

        final Activity curActivity = getCurrentActivity();

        // The order reference becomes the payment's transaction reference; refund later uses the
        // same string to find the payment.
        final TransactionReference transactionReference = new TransactionReference.Builder(orderReference).build();

        final Intent cardPaymentIntent = new CardPaymentActivity.IntentBuilder(reactContext)
            .amount(amount)
            .reference(transactionReference)
            .enableLogin(true)
            .enableTipping(enableTipping)
            .build();

        
        if (curActivity != null) {
            // The outcome comes back through the listener under REQUEST_CODE_PAYMENT, which
            // settles the stored promise.
            curActivity.startActivityForResult(cardPaymentIntent, REQUEST_CODE_PAYMENT);
        } else {
            Log.d("ZALSAVEL", "Error: Activity does not exist");
            promise.reject(ZalsaVelRN_Error, "Error: Activity does not exist");
        }
    }

    @ReactMethod
    public void refund(String orderReference, int amount, Promise ppromise) {
        Log.d("ZALSAVEL", "Refund: show");
        promise = ppromise;
        // The lookup is asynchronous; the callback keeps the amount and the activity that was
        // current at this moment.
        ZalsaVelSDK.Instance.getRefundsManager().retrieveCardPayment(orderReference, new RefundCallback(amount));
    }

    @ReactMethod
    public void settings(Promise ppromise) {
        Log.d("ZALSAVEL", "settings: start");
        promise = ppromise;

        // login only starts the login screen, so the lines below run without waiting for its
        // result.
        if (!isAuthed) {
            this.login();
        }

        Intent cardReadersIntent = CardReadersActivity.newIntent(reactContext);

        final Activity curActivity = getCurrentActivity();
        if (curActivity != null) {
            curActivity.startActivity(cardReadersIntent);
            // The promise resolves as soon as the screen is started, not when the user leaves it.
            promise.resolve(null);
        } else {
            Log.d("ZALSAVEL", "Error: Activity does not exist");
            promise.reject(ZalsaVelRN_Error, "Error: Activity does not exist");
        }
    }

    private class RefundCallback implements RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason> {
        /**
         * This is captured in the constructor, when refund is called, not when the lookup later
         * finishes.
         */
        final Activity curActivity;
        final int amount;

        RefundCallback(int amount) {
            curActivity = getCurrentActivity();
            this.amount = amount;
        }

        @Override
        public void onFailure(RetrieveCardPaymentFailureReason retrieveCardPaymentFailureReason) {
            // The SDK's description of the failure is sent to JavaScript as the rejection message.
            promise.reject(ZalsaVelRN_Error, retrieveCardPaymentFailureReason.getDescription());
            Log.d("ZALSAVEL", "Refund onFailure: " + retrieveCardPaymentFailureReason);
        }

        @Override
        public void onSuccess(CardPaymentPayload cardPaymentPayload) {
            // The refund reference comes from the retrieved payment's referenceId, not from the
            // order reference string passed to refund.
            final TransactionReference refundReference = new TransactionReference.Builder(cardPaymentPayload.getReferenceId()).build();
            Intent refundIntent = new RefundsActivity.IntentBuilder(reactContext)
                    .cardPayment(cardPaymentPayload)
                    .amount(amount)
                    .reference(refundReference)
                    .build();

            if (curActivity != null) {
                // The outcome is handled by the listener under REQUEST_CODE_REFUND.
                curActivity.startActivityForResult(refundIntent, REQUEST_CODE_REFUND);
            } else {
                Log.d("ZALSAVEL", "Error: Activity does not exist");
                promise.reject(ZalsaVelRN_Error, "Error: Activity does not exist");
            }
        }
    }

}
