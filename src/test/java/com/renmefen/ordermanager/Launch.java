package com.renmefen.ordermanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.IBluepadService;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.lanvario.pinpad.LanvarioManager;
import com.lanvario.pinpad.PinpadServiceStub;
import com.lanvario.pinpad.PinpadStreams;
import com.zalsavel.backend.BackendStub;
import com.zalsavel.payments.android.payment.PaymentMethod;
import com.zalsavel.payments.android.readers.stub.CardReaderStub;
import com.zalsavel.payments.android.sdk.ZalsaVelSDK;
import com.zalsavel.payments.android.ui.readers.CardReadersActivity;
import com.zalsavel.payments.android.ui.refunds.RefundsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app under Robolectric with the backend stand-in and plays JavaScript's part: makes the
 * calls of -Dlaunch="call; call", runs each screen they start as Android would, and prints what
 * each screen showed and how each promise settled.
 * <p>
 * Calls: login | settings [reader positions to tap] | charge REF AMOUNT TIPPING [tips=150,300]
 * [card=Chip|Contactless|Swipe] [choice=N] | refund REF AMOUNT | pinpad TEXT
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private static final String DEFAULT_CALLS =
            "login; settings 0; charge ORDER-1 1250 true tips=150; charge ORDER-2 20000 false choice=1; refund ORDER-1 1400; refund ORDER-1 1400; pinpad hello";

    @Test
    public void launch() throws Exception {
        try (BackendStub backend = new BackendStub()) {
            Launch app = new Launch();
            app.start(backend);
            for (String call : System.getProperty("launch", DEFAULT_CALLS).split(";")) {
                if (!call.isBlank()) {
                    System.out.println("> " + call.trim() + "\n" + app.call(call.trim()));
                }
            }
        }
    }

    MainActivity main;
    ZalsaVelRN payments;

    /** Points the app at the backend, starts it, and takes the "Payments" module it offers. */
    void start(BackendStub backend) {
        System.setProperty("zalsavel.backend", backend.getUrl());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (NativeModule module : ((ReactApplication) main.getApplication()).getReactNativeHost().getNativeModules()) {
            if (module.getName().equals("Payments")) payments = (ZalsaVelRN) module;
        }
    }

    /**
     * Makes one call, runs the screens it starts, and tells what they showed, how the promise
     * settled and the user's state after it.
     */
    String call(String call) throws Exception {
        String[] words = call.split("\\s+");
        StringBuilder out = new StringBuilder();
        Outcome promise = new Outcome();
        switch (words[0]) {
            case "login":
                payments.login();
                break;
            case "settings":
                payments.settings(promise);
                break;
            case "charge":
                cardholder(Arrays.copyOfRange(words, 4, words.length));
                payments.charge(words[1], Integer.parseInt(words[2]), Boolean.parseBoolean(words[3]), promise);
                break;
            case "refund":
                payments.refund(words[1], Integer.parseInt(words[2]), promise);
                break;
            case "pinpad":
                return pinpad(call.substring(words[0].length()).trim());
            default:
                throw new IllegalArgumentException("Unknown call: " + call);
        }
        List<Integer> taps = new ArrayList<>();
        for (int i = 1; words[0].equals("settings") && i < words.length; i++) taps.add(Integer.parseInt(words[i]));
        boolean ranScreen = false;
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            List<Intent> started = idle();
            for (Intent intent : started) runScreen(main, intent, taps, out);
            ranScreen |= !started.isEmpty();
            if (promise.outcome != null || (ranScreen && started.isEmpty())) break;
        }
        if (!words[0].equals("login")) {
            out.append("  promise: ").append(promise.outcome == null ? "not settled" : promise.outcome).append('\n');
        }
        out.append("  user: ").append(ZalsaVelSDK.Instance.getUser().getState().getValue().getClass().getSimpleName());
        return out.toString();
    }

    /** Sets the cardholder's input on the paired readers: tips=150,300 card=Contactless choice=1. */
    private static void cardholder(String[] input) {
        for (CardReaderStub reader : ZalsaVelSDK.Instance.getPairedReaders()) {
            reader.getTips().clear();
            reader.setPaymentMethod(PaymentMethod.Chip);
            reader.setInstallmentChoice(0);
            for (String each : input) {
                String[] pair = each.split("=", 2);
                if (pair[0].equals("tips")) {
                    for (String tip : pair[1].split(",")) reader.getTips().add(Long.parseLong(tip));
                } else if (pair[0].equals("card")) {
                    reader.setPaymentMethod(PaymentMethod.valueOf(pair[1]));
                } else if (pair[0].equals("choice")) {
                    reader.setInstallmentChoice(Integer.parseInt(pair[1]));
                }
            }
        }
    }

    /** Runs what the main thread was given, and takes the activities started meanwhile. */
    private static List<Intent> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        // The latest started comes first.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started.add(0, intent);
        return started;
    }

    /**
     * Runs the screen until it ends, with the screens it starts, taps what the user would, and hands
     * its result to the parent.
     */
    private void runScreen(Activity parent, Intent intent, List<Integer> taps, StringBuilder out) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        View content = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        out.append("  ").append(type.getSimpleName()).append(" shows ").append(describe(content)).append('\n');
        if (screen instanceof CardReadersActivity) {
            for (int position : taps) {
                ((ListView) content).performItemClick(null, position, position);
                out.append("  tapped ").append(position).append(", shows ").append(describe(content)).append('\n');
            }
            screen.finish();
        } else if (screen instanceof RefundsActivity) {
            content.performClick();
        }
        for (long end = System.currentTimeMillis() + 20_000; !screen.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (Intent started : idle()) runScreen(screen, started, taps, out);
        }
        out.append("  ").append(type.getSimpleName()).append(" ended, result ").append(shadowOf(screen).getResultCode()).append('\n');
        shadowOf(parent).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static String describe(View view) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i));
            return items.toString();
        }
        return "\"" + ((TextView) view).getText() + "\"";
    }

    /** Registers the pinpad stand-in service as the host would, then sets it ready and echoes text. */
    private String pinpad(String text) throws Exception {
        ShadowServiceManager.addBinderService("lanvario", IBluepadService.class, new PinpadServiceStub());
        LanvarioManager pinpad = LanvarioManager.create(main);
        int before = pinpad.getStatus();
        pinpad.setReady();
        String out = "  status " + before + " -> " + pinpad.getStatus();
        PinpadStreams streams = pinpad.open();
        streams.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        streams.getOutputStream().flush();
        return out + "\n  echo: \"" + read(streams.getInputStream(), text.length()) + "\"";
    }

    /** Reads up to length bytes; a read here does not wait for data, so it polls, for five seconds at most. */
    public static String read(InputStream input, int length) throws Exception {
        byte[] buffer = new byte[length];
        int count = 0;
        for (long end = System.currentTimeMillis() + 5_000; count < length && System.currentTimeMillis() < end; ) {
            int read = input.read(buffer, count, length - count);
            if (read > 0) count += read;
            else Thread.sleep(10);
        }
        return new String(buffer, 0, count, StandardCharsets.UTF_8);
    }

    static class Outcome implements Promise {
        volatile String outcome;

        @Override
        public void resolve(Object value) {
            outcome = "resolved";
        }

        @Override
        public void reject(String code, String message) {
            outcome = "rejected: " + message;
        }
    }
}
