/*
 * Sends texts for the page and switches on passing arriving texts to it, reporting every outcome
 * through activity.tell under an answer key. send checks the app mode and the input, then on the
 * UI thread asks for SEND_SMS and splits the body into parts, each part given its own one-shot
 * broadcast. A receiver counts those reports down and answers once. watch asks for RECEIVE_SMS
 * before setting Inbox.texts and flushing Inbox, while stop clears the flag.
 */
package io.visualised.app;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;

import java.util.ArrayList;

/**
 * Sends texts for the page and switches on passing arriving ones to it; both only for an app
 * exported on its own.
 */
final class Texts {
    /**
     * Appended to the package name, with the request id after it, so each send listens on its own
     * action, e.g. package + ".TEXT_SENT.7".
     */
    private static final String SENT = ".TEXT_SENT";

    private final MainActivity activity;

    public Texts(MainActivity activity) { this.activity = activity; }

    /**
     * Returns false, after answering under the given key with the reason, unless the app was
     * exported on its own.
     */
    private boolean allowed(String answer) {
        if (activity.isOwnApp()) return true;
        activity.tell(answer, "", "Texts can only be sent and read by an app exported on its own (vml apk).");
        return false;
    }

    private void sendNow(String answer, String to, String body, String requestId, boolean granted) {
        if (!granted) {
            activity.tell(answer, "", "Sending texts wasn't allowed.");
            return;
        }
        try {
            SmsManager manager = Build.VERSION.SDK_INT >= 31
                ? activity.getSystemService(SmsManager.class) : SmsManager.getDefault();
            ArrayList<String> parts = manager.divideMessage(body);
            String action = activity.getPackageName() + SENT + "." + requestId;
            // One-element arrays let the anonymous receiver change them; left starts at the part
            // count, so three parts need three reports before the answer goes out.
            final int[] left = {parts.size()};
            final String[] problem = {""};
            // Answers once every part has reported back, with the first failure if any.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent result) {
                    // Only the first failure's reason is kept; later failures leave it as it is.
                    if (getResultCode() != Activity.RESULT_OK && problem[0].isEmpty())
                        problem[0] = why(getResultCode());
                    if (--left[0] != 0) return;
                    // Unregistering throws IllegalArgumentException if the receiver is no longer
                    // registered; that is ignored so the answer still goes out.
                    try { activity.getApplicationContext().unregisterReceiver(this); }
                    catch (IllegalArgumentException ignored) { }
                    activity.tell(answer, problem[0].isEmpty() ? "sent" : "", problem[0]);
                }
            };
            register(receiver, new IntentFilter(action), null, false);
            ArrayList<PendingIntent> results = new ArrayList<>();
            for (int part = 0; part < parts.size(); part++) {
                Intent done = new Intent(action).setPackage(activity.getPackageName());
                // Each part gets a different request code ("7:0", "7:1" hashed) so the pending
                // intents for one send don't replace each other.
                results.add(PendingIntent.getBroadcast(activity, (requestId + ":" + part).hashCode(),
                        done, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
            }
            try { manager.sendMultipartTextMessage(to, null, parts, results, null); }
            catch (RuntimeException refused) {
                // Nothing was sent, so no part will report: the receiver is removed here instead.
                activity.getApplicationContext().unregisterReceiver(receiver);
                throw refused;
            }
        } catch (RuntimeException failed) {
            // Failures from dividing, registering or the rethrown send end here and are reported
            // with the exception's message.
            activity.tell(answer, "", "The text couldn't be sent: " + failed.getMessage());
        }
    }

    private void sendWithPermission(String answer, String to, String body, String requestId) {
        activity.withPermission(new String[]{ Manifest.permission.SEND_SMS },
                (ok) -> sendNow(answer, to, body, requestId, ok));
    }

    /** Turns passing arriving texts to the page on or off. */
    public void watch(boolean on) {
        if (!on) { stop(); return; }
        // Only turning forwarding on is gated; turning it off works in any mode.
        if (!allowed("sms")) return;
        activity.runOnUiThread(() -> activity.withPermission(
            new String[]{ Manifest.permission.RECEIVE_SMS }, (ok) -> receivedResult(ok)));
    }

    private void receivedResult(boolean ok) {
        if (!ok) {
            activity.tell("sms", "", "Reading texts as they arrive wasn't allowed.");
            return;
        }
        Inbox.texts = true;
        Inbox.flush(activity, "sms");
    }

    public void stop() { Inbox.texts = false; }

    /**
     * From API 33 a receiver registered at runtime must say whether it is exported; older versions
     * use the four-argument form.
     */
    private void register(BroadcastReceiver receiver, IntentFilter filter,
                  String permission, boolean exported) {
        Context context = activity.getApplicationContext();
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, permission, null,
                    exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else context.registerReceiver(receiver, filter, permission, null);
    }

    /**
     * Maps a failed send's result code to a message; codes not listed are shown as a number in
     * brackets.
     */
    private static String why(int code) {
        switch (code) {
            case SmsManager.RESULT_ERROR_NO_SERVICE: return "No signal.";
            case SmsManager.RESULT_ERROR_RADIO_OFF: return "The phone's radio is off (flight mode?).";
            case SmsManager.RESULT_ERROR_NULL_PDU: return "The phone couldn't make the text.";
            default: return "The network wouldn't take it (" + code + ").";
        }
    }

    public void send(String id, String to, String body) {
        String answer = "sms-sent:" + id;
        if (!allowed(answer)) return;
        // Only digits are counted, so "+1 (55)" leaves "155" and passes, while "12" fails.
        if (to == null || to.replaceAll("[^0-9]", "").length() < 3
                || body == null || body.isEmpty()) {
            activity.tell(answer, "", "A text needs a number and something to say.");
            return;
        }
        // The permission request runs on the UI thread; the id also names the broadcast action for
        // this send.
        activity.runOnUiThread(() -> sendWithPermission(answer, to, body, id));
    }
}
