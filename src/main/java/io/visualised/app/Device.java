package io.visualised.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's bridge to the phone: the native features a script reaches through the
 * JavascriptInterface.
 */
final class Device {

    /**
     * Notification channel id: created in post() the first time it is missing, and used for every
     * notification after that.
     */
    private static final String CHANNEL = "apps";
    private final MainActivity activity;
    /** SMS sending and watching. */
    private final Texts texts;
    private TextToSpeech voice;
    private boolean voiceReady;
    private String waitingToSay;
    /**
     * Each notification gets its own id, starting at 1, so a new one is added beside the earlier
     * ones instead of replacing them.
     */
    private int nextNote = 1;
    /** The running FLASH pattern's thread, if any. */
    private volatile Thread signalling;
    /** The barometer listener, once pressure() has started it. */
    private SensorEventListener air;
    /**
     * Written by the sensor callback and read by pressure() on the bridge's thread, hence
     * volatile. Zero means no reading yet.
     */
    private volatile float pressureNow;
    /**
     * Tracks the last torch() call that reached a camera, so reset() only switches the torch off
     * when it was switched on.
     */
    private boolean torchOn;

    public Device(MainActivity activity) {
        this.activity = activity;
        this.texts = new Texts(activity);
    }

    /** BACKGROUND on/off: passed on to the activity's runInBackground. */
    @JavascriptInterface
    public void background(final boolean on) {
        activity.runOnUiThread(() -> activity.runInBackground(on));
    }

    /**
     * BRIGHTNESS n: set the screen brightness, 0-100; a negative value returns to the
     * automatic one.
     */
    @JavascriptInterface
    public void brightness(final int percent) {
        activity.runOnUiThread(() -> {
            android.view.WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            // -1 hands brightness back to the system. Otherwise the value is clamped to 0-100 and
            // floored at 0.01, so 0 gives the dimmest setting rather than a black screen. For
            // example, 50 becomes 0.5.
            params.screenBrightness = percent < 0 ? -1f
                    : Math.max(0.01f, Math.min(100, percent) / 100f);
            activity.getWindow().setAttributes(params);
        });
    }

    /** Stops everything and shuts the speech engine down. */
    public void close() {
        // reset() runs first, so speech is stopped while the engine still exists.
        reset();
        if (voice != null) {
            voice.shutdown();
            voice = null;
        }
    }

    /**
     * FETCH tag url body: an HTTP request from the app. No body is a GET; a body is POSTed,
     * as JSON when it starts with { or [, else as plain text. The answer (at most 2 MB)
     * lands on the watch fetch:tag.
     */
    @JavascriptInterface
    public void fetch(final String tag, final String url, final String body) {
        // Network work runs off the calling thread. Every path ends in exactly one tell on
        // fetch:<tag>.
        new Thread(() -> {
            String out = "";
            String err = "";
            HttpURLConnection http = null;
            try {
                // Only http and https addresses are fetched.
                if (url == null || !url.matches("(?i)https?://.+")) {
                    throw new IOException("Only http:// and https:// addresses can be fetched.");
                }
                http = (HttpURLConnection) new URL(url).openConnection();
                http.setConnectTimeout(15_000);
                http.setReadTimeout(30_000);
                http.setRequestProperty("User-Agent", "Visualised");
                if (body != null && !body.isEmpty()) {
                    http.setRequestMethod("POST");
                    http.setDoOutput(true);
                    String text = body.trim();
                    // A body starting with { or [ goes as JSON; anything else as plain text.
                    boolean plain = !text.startsWith("{") && !text.startsWith("[");
                    http.setRequestProperty("Content-Type", plain
                            ? "text/plain; charset=utf-8" : "application/json");
                    try (OutputStream upload = http.getOutputStream()) {
                        upload.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = http.getResponseCode();
                // For 4xx and 5xx the error stream is read, so the server's error body still
                // reaches the page, alongside err.
                InputStream in = code >= 400 ? http.getErrorStream() : http.getInputStream();
                if (in != null) {
                    try (InputStream src = in; ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                        byte[] chunk = new byte[8192];
                        for (int n; (n = src.read(chunk)) > 0; ) {
                            // 2 << 20 is 2,097,152 bytes. The check runs before each write, so the
                            // buffer never holds more than that.
                            if (buf.size() + n > 2 << 20) {
                                throw new IOException("The answer was over 2 MB.");
                            }
                            buf.write(chunk, 0, n);
                        }
                        out = buf.toString("UTF-8");
                    }
                }
                if (code >= 400) {
                    err = "The server said " + code + ".";
                }
            } catch (IOException | RuntimeException e) {
                // On any failure, partial output is dropped and only the message is reported.
                out = "";
                err = e.getMessage() == null ? "It couldn't be reached." : e.getMessage();
            } finally {
                if (http != null) {
                    http.disconnect();
                }
            }
            activity.tell("fetch:" + tag, out, err);
        }).start();
    }

    /**
     * FLASH pattern: blink the torch. Comma-separated millisecond lengths, alternating
     * on, off, on... One pattern at a time: a new one stops the one before. The torch
     * always ends off, and a finished pattern reports on the flash watch.
     */
    @JavascriptInterface
    public void flash(String pattern) {
        // The previous thread is only interrupted, not waited for here. The new thread joins it
        // before touching the torch.
        Thread previous = signalling;
        if (previous != null) {
            previous.interrupt();
        }
        List<Long> steps = new ArrayList<>();
        for (String part : (pattern == null ? "" : pattern).split(",")) {
            try {
                // Each length is clamped to 0-60,000 ms. Unparseable parts are skipped, which
                // shifts the on/off order: "x,100" turns the torch on for 100 ms.
                steps.add(Math.max(0L, Math.min(Long.parseLong(part.trim()), 60_000L)));
            } catch (NumberFormatException ignored) {
            }
        }
        if (steps.isEmpty()) {
            return;
        }
        // Time the steps by their running sum, so the sleeps' own delays don't add up.
        signalling = new Thread(() -> {
            try {
                if (previous != null) {
                    // The previous thread's finally turns the torch off. Waiting up to 500 ms
                    // keeps that from landing after this pattern's first "on".
                    previous.join(500); // let the previous pattern turn the torch off first
                }
                // Example: "200,100,200" turns on at 0, off at 200, on at 300, and ends at 500. A
                // late wake-up shortens the next wait instead of pushing every later step.
                long at = SystemClock.uptimeMillis();
                for (int i = 0; i < steps.size(); i++) {
                    torch(i % 2 == 0);
                    at += steps.get(i);
                    long wait = at - SystemClock.uptimeMillis();
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                }
            } catch (InterruptedException cancelled) {
                // Stopped by a newer pattern or a reset: no report.
                return;
            } finally {
                // Runs on completion and on interruption, so the torch always ends off.
                torch(false);
            }
            // Reached only when the pattern ran to the end.
            activity.tell("flash", "", "");
        }, "visualised-flash");
        signalling.start();
    }

    /**
     * INFO: the platform, app version, Android release, phone model, battery level and
     * charging, and whether there is a network. What can't be read is left out.
     */
    @JavascriptInterface
    public String info() {
        // A failure stops filling at that point. Keys already put stay, and later ones are
        // missing: a version lookup failure leaves only platform and app.
        JSONObject out = new JSONObject();
        try {
            out.put("platform", "android-app");
            out.put("app", true);
            out.put("version",
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
            out.put("android", Build.VERSION.RELEASE);
            out.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            BatteryManager battery = activity.getSystemService(BatteryManager.class);
            if (battery != null) {
                out.put("battery", battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
                out.put("charging", battery.isCharging());
            }
            ConnectivityManager net = activity.getSystemService(ConnectivityManager.class);
            // True when any active network exists, whether or not it actually reaches the
            // internet.
            out.put("online", net != null && net.getActiveNetwork() != null);
        } catch (JSONException | PackageManager.NameNotFoundException | RuntimeException ignored) {
        }
        return out.toString();
    }

    /** KEEPAWAKE flag: keep the screen on, or let it sleep again. */
    @JavascriptInterface
    public void keepAwake(final boolean on) {
        activity.runOnUiThread(() -> {
            if (on) {
                activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /** LISTEN: handed on to the activity's listen. */
    @JavascriptInterface
    public void listen(String pattern) {
        activity.runOnUiThread(() -> activity.listen(pattern));
    }

    /** LOG: pass a line to the activity's log. */
    @JavascriptInterface
    public void log(String line) {
        activity.log(line == null ? "" : line);
    }

    /**
     * NAMES LOOKUP id, numbers: a JSON array of numbers, answered on names:<id> with the
     * address book's name for each. Only an exported app may ask.
     */
    @JavascriptInterface
    public void lookupNames(String id, String values) {
        final String cue = "names:" + id;
        // Checked before any permission prompt, so an app that isn't its own export is never asked
        // for contacts.
        if (!activity.isOwnApp()) {
            activity.tell(cue, "", "Names can only be looked up by an app exported on its own (vml apk).");
            return;
        }
        activity.runOnUiThread(() -> activity.withPermission(
                new String[]{ Manifest.permission.READ_CONTACTS },
                granted -> {
                    if (!granted) {
                        activity.tell(cue, "", "Looking up names wasn't allowed.");
                        return;
                    }
                    // The contacts queries run on a new thread, not on the UI thread that
                    // delivered the answer.
                    new Thread(() -> lookupNameList(values, cue)).start();
                }));
    }

    /** Looks up the contact name for each number (at most 100); short numbers get an empty name. */
    private void lookupNameList(String json, String cue) {
        JSONObject out = new JSONObject();
        try {
            JSONArray ins = new JSONArray(json);
            // Only the first 100 numbers are looked up. Later ones get no key at all.
            for (int i = 0; i < ins.length() && i < 100; i++) {
                String number = ins.optString(i);
                String digits = number.replaceAll("[^0-9]", "");
                String name = "";
                // Under six digits, no lookup is made and the name stays "". The query gets the
                // number as given, not the digits.
                if (digits.length() >= 6) {
                    Uri lookup = Uri.withAppendedPath(
                            ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                    try (Cursor row = activity.getContentResolver().query(lookup,
                            new String[]{ ContactsContract.PhoneLookup.DISPLAY_NAME },
                            null, null, null)) {
                        if (row != null && row.moveToFirst() && row.getString(0) != null) {
                            name = row.getString(0);
                        }
                    }
                }
                // Keys are the numbers exactly as sent, so duplicates collapse into one key.
                out.put(number, name);
            }
            activity.tell(cue, out.toString(), "");
        } catch (RuntimeException | JSONException e) {
            activity.tell(cue, "", "Names couldn't be looked up: " + e.getMessage());
        }
    }

    /** NUMBER LOOKUP id, name, hint: the name's phone number, answered on number:<id>. */
    @JavascriptInterface
    public void lookupNumber(String id, String name, final String hint) {
        final String cue = "number:" + id;
        if (!activity.isOwnApp()) {
            activity.tell(cue, "", "Numbers can only be looked up by an app exported on its own (vml apk).");
            return;
        }
        activity.runOnUiThread(() -> activity.withPermission(
                new String[]{ Manifest.permission.READ_CONTACTS },
                granted -> {
                    if (!granted) {
                        activity.tell(cue, "", "Looking up numbers wasn't allowed.");
                        return;
                    }
                    new Thread(() -> findNumber(hint, name, cue)).start();
                }));
    }

    /**
     * Picks a number for the name: one whose last digits match the hint's, else the
     * super-primary one, else a mobile one, else the first.
     */
    private void findNumber(String hint, String name, String cue) {
        // Only the hint's digits are compared. An empty or null hint means no match by number.
        String digits = hint == null ? "" : hint.replaceAll("[^0-9]", "");
        String matched = null;
        String first = null;
        String superPrimary = null;
        String mobile = null;
        try (Cursor row = activity.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
                        ContactsContract.CommonDataKinds.Phone.TYPE },
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?",
                new String[]{ name }, null)) {
            while (row != null && row.moveToNext()) {
                String number = row.getString(0);
                if (number == null) {
                    continue;
                }
                String candidate = number.replaceAll("[^0-9]", "");
                // Last ten digits, in either direction. Hint "+1 555 123 4567" (15551234567)
                // matches a stored "555-123-4567" (5551234567). Stored numbers under six digits
                // never match.
                if (!digits.isEmpty() && candidate.length() >= 6
                        && (digits.endsWith(candidate.substring(Math.max(0, candidate.length() - 10)))
                        || candidate.endsWith(digits.substring(Math.max(0, digits.length() - 10))))) {
                    // Unlike the other picks, a later matching row replaces an earlier one.
                    matched = number;
                }
                if (superPrimary == null && row.getInt(1) != 0) {
                    superPrimary = number;
                }
                if (mobile == null && row.getInt(2)
                        == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                    mobile = number;
                }
                if (first == null) {
                    first = number;
                }
            }
        } catch (RuntimeException e) {
            activity.tell(cue, "", "The number couldn't be looked up: " + e.getMessage());
            return;
        }
        String pick = matched != null ? matched
                : superPrimary != null ? superPrimary
                : mobile != null ? mobile : first;
        // The picked number goes back with only digits and +. When nothing matched, the error
        // names the contact.
        activity.tell(cue, pick == null ? "" : pick.replaceAll("[^0-9+]", ""),
                pick == null ? "No number for " + name + " on this phone." : "");
    }

    /**
     * MESSAGES WATCH on/off: the Inbox's messages go to the messages watch. Without
     * notification access it says so and opens the access settings, the first time only.
     */
    @JavascriptInterface
    public void messagesWatch(final boolean on) {
        // Turning off needs no check and doesn't go through the UI thread.
        if (!on) {
            Inbox.messages = false;
            return;
        }
        if (!activity.isOwnApp()) {
            activity.tell("messages", "", "Messages can only be read by an app exported on its own (vml apk).");
            return;
        }
        activity.runOnUiThread(() -> {
            Inbox.messages = true;
            Inbox.flush(activity, "messages");
            String enabled = Settings.Secure.getString(activity.getContentResolver(),
                    "enabled_notification_listeners");
            // The setting lists "package/class" entries. The trailing slash keeps a longer package
            // name that merely starts with ours from counting.
            boolean access = enabled != null && enabled.contains(activity.getPackageName() + "/");
            if (!access) {
                activity.tell("messages", "",
                        "To hear messages that come by chat (RCS), turn on notification access for this app.");
                // Open the settings screen for it, only the first time.
                SharedPreferences asked = activity.getSharedPreferences("visualised", Context.MODE_PRIVATE);
                if (!asked.getBoolean("asked_listen", false)) {
                    // Marked as asked before opening, so a settings screen that fails to open is
                    // not tried again.
                    asked.edit().putBoolean("asked_listen", true).apply();
                    try {
                        activity.startActivity(new Intent(
                                "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        });
    }

    /** NOTIFY title text: a system notification; a toast instead when notifications aren't allowed. */
    @JavascriptInterface
    public void notify(final String title, final String text) {
        // Below API 33 there is no notification permission to ask for, so an empty list is passed.
        activity.runOnUiThread(() -> activity.withPermission(
                Build.VERSION.SDK_INT >= 33
                        ? new String[]{ Manifest.permission.POST_NOTIFICATIONS }
                        : new String[0],
                granted -> notifyOrToast(title, text, granted)));
    }

    /** Post a notification from the completed POST_NOTIFICATIONS ask - or the words, when not allowed. */
    private void notifyOrToast(String title, String text, boolean granted) {
        if (granted) {
            post(title, text);
        } else {
            Toast.makeText(activity,
                    (title == null ? "" : title + ": ") + (text == null ? "" : text),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** OPEN address: a web, phone, text, mail or map address, opened by whatever handles it. */
    @JavascriptInterface
    public void open(final String address) {
        Uri uri = Uri.parse(address == null ? "" : address);
        // A missing scheme becomes "" and is refused along with any scheme not listed.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        // Only these schemes are opened.
        if (!Arrays.asList("http", "https", "tel", "sms", "smsto", "mailto", "geo").contains(scheme)) {
            return;
        }
        activity.runOnUiThread(() -> openUri(uri));
    }

    /** Hands the address to the app that views it, or says that none does. */
    private void openUri(Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Nothing on this phone opens that.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * PRESSURE: the barometer's latest reading in hPa, or empty before the first reading
     * and on a phone without a barometer. The first call starts listening; reset() stops it.
     */
    @JavascriptInterface
    public String pressure() {
        if (air == null) {
            SensorManager manager = activity.getSystemService(SensorManager.class);
            Sensor barometer = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            // With no sensor manager or barometer, nothing is registered, so every call repeats
            // this check and returns "".
            if (barometer == null) {
                return "";
            }
            air = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent e) {
                    pressureNow = e.values[0];
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            manager.registerListener(air, barometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Two decimals: 1013.256 becomes 101325.6, rounds to 101326, and gives 1013.26.
        return pressureNow > 0 ? String.valueOf(Math.round(pressureNow * 100) / 100.0) : "";
    }

    /** PUSH WATCH channel: handed to Push. Only an exported app may name a channel. */
    @JavascriptInterface
    public void pushWatch(String channel) {
        // An empty or null channel skips the check and is still handed to Push.
        if (channel != null && !channel.isEmpty() && !activity.isOwnApp()) {
            activity.tell("push", "", "Pushes can only reach an app exported on its own (vml apk).");
            return;
        }
        activity.runOnUiThread(() -> Push.watch(activity, channel));
    }

    /**
     * READ CODE: decode a QR code from a camera frame. `data` is a base64 of 8-bit
     * luminance, row by row; `width` x `height` its size. Returns the code's text, or ""
     * when there is none.
     */
    @JavascriptInterface
    public String readCode(String data, int width, int height) {
        try {
            byte[] luminance = Base64.decode(data == null ? "" : data, Base64.DEFAULT);
            // 21 x 21 is the smallest QR code, so smaller frames are not decoded. The buffer must
            // hold at least one byte per pixel.
            if (width < 21 || height < 21 || luminance.length < width * height) {
                return "";
            }
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                    luminance, width, height, 0, 0, width, height, false);
            java.util.Map<DecodeHintType, Object> hints = new java.util.EnumMap<>(DecodeHintType.class);
            // TRY_HARDER trades decoding time for more reliable reads.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return result.getText();
        } catch (ReaderException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * CONTACTS READ id: the address book's name and number pairs, after asking for
     * READ_CONTACTS. Only an exported app may ask. The reply lands on the watch contacts:<id>.
     */
    @JavascriptInterface
    public void readContacts(String id) {
        final String cue = "contacts:" + id;
        if (!activity.isOwnApp()) {
            activity.tell(cue, "", "The address book can only be read by an app exported on its own (vml apk).");
            return;
        }
        activity.runOnUiThread(() -> activity.withPermission(
                new String[]{ Manifest.permission.READ_CONTACTS },
                granted -> {
                    if (!granted) {
                        activity.tell(cue, "", "Reading the address book wasn't allowed.");
                        return;
                    }
                    new Thread(() -> readContactList(cue)).start();
                }));
    }

    /** Reads the name and number pairs; numbers under six digits are skipped, each number listed once. */
    private void readContactList(String cue) {
        JSONArray pairs = new JSONArray();
        java.util.Set<String> seen = new java.util.HashSet<>();
        String[] columns = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL };
        try (Cursor row = activity.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            while (row != null && row.moveToNext()) {
                String name = row.getString(0);
                String number = row.getString(1);
                if (name == null || number == null) {
                    continue;
                }
                // Cleaned to digits and + before the length check and the duplicate check, so "555
                // 1234" and "5551234" count as one number.
                number = number.replaceAll("[^0-9+]", "");
                if (number.length() < 6 || !seen.add(number)) {
                    continue; // too short, or already listed
                }
                CharSequence type = ContactsContract.CommonDataKinds.Phone
                        .getTypeLabel(activity.getResources(), row.getInt(2), row.getString(3));
                pairs.put(new JSONObject().put("name", name).put("number", number)
                        .put("label", type == null ? "" : type.toString().toLowerCase(java.util.Locale.ROOT)));
            }
            activity.tell(cue, pairs.toString(), "");
        } catch (RuntimeException | JSONException e) {
            activity.tell(cue, "", "The address book couldn't be read: " + e.getMessage());
        }
    }

    /**
     * CONTACT SAVE id, name, number, was: renames the contact called `was` to `name` and
     * adds the number, or, with no `was`, adds the number to the contact called `name` or
     * makes that contact. Only an exported app may ask. The reply - the contact's name,
     * or the failure - lands on the watch contact:<id>.
     */
    @JavascriptInterface
    public void saveContact(String id, String name, String number, String was) {
        final String cue = "contact:" + id;
        if (!activity.isOwnApp()) {
            activity.tell(cue, "", "The address book can only be changed by an app exported on its own (vml apk).");
            return;
        }
        final String to = name == null ? "" : name.trim();
        final String from = was == null ? "" : was.trim();
        // The number keeps only digits and +. The name and the old name are trimmed, and an empty
        // old name means no rename.
        final String phone = number == null ? "" : number.replaceAll("[^0-9+]", "");
        if (to.isEmpty()) {
            activity.tell(cue, "", "A contact needs a name.");
            return;
        }
        activity.runOnUiThread(() -> activity.withPermission(
                new String[]{ Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS },
                granted -> {
                    if (!granted) {
                        activity.tell(cue, "", "Changing the address book wasn't allowed.");
                        return;
                    }
                    new Thread(() -> saveContactRecord(from, to, cue, phone)).start();
                }));
    }

    /**
     * The contact write itself: changes the contact found by `from` (or by `to` when
     * `from` is empty), or makes a new one with the number when none is found and no
     * rename was asked.
     */
    private void saveContactRecord(final String from, final String to,
                                   final String cue, final String phone) {
        try {
            ContentResolver resolver = activity.getContentResolver();
            Uri data = ContactsContract.Data.CONTENT_URI;
            // The contact to change: the old name when renaming, else the given name.
            long rawId = -1;
            // Only the first row is used, so when several contacts share the name, one of them is
            // changed.
            try (Cursor hit = resolver.query(data, new String[]{ ContactsContract.Data.RAW_CONTACT_ID },
                    ContactsContract.Data.DISPLAY_NAME + " = ? AND "
                            + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{ from.isEmpty() ? to : from,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
                    null)) {
                if (hit != null && hit.moveToFirst()) {
                    rawId = hit.getLong(0);
                }
            }
            // A rename whose old name isn't found fails. It does not fall back to making a
            // contact.
            if (rawId < 0 && !from.isEmpty()) {
                activity.tell(cue, "", "Nobody called " + from + " on this phone.");
                return;
            }
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            if (rawId < 0) {
                // A new contact needs at least six digits. An existing contact can be renamed with
                // no number.
                if (phone.replaceAll("\\D", "").length() < 6) {
                    activity.tell(cue, "", "A new contact needs a number.");
                    return;
                }
                // Null account type and name make a contact stored on the phone only, not in a
                // synced account.
                ops.add(ContentProviderOperation
                        .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build());
                ops.add(ContentProviderOperation.newInsert(data)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, to)
                        .build());
                ops.add(ContentProviderOperation.newInsert(data)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        .build());
            } else {
                String raw = String.valueOf(rawId);
                if (!from.isEmpty() && !from.equals(to)) {
                    // Rename: set the full name and clear the split name parts.
                    ops.add(ContentProviderOperation.newUpdate(data)
                            .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
                                            + ContactsContract.Data.MIMETYPE + " = ?",
                                    new String[]{ raw,
                                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE })
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, to)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, null)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, null)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, null)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, null)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, null)
                            .build());
                }
                // Add the number unless the contact already has it, comparing the last ten digits.
                String digits = phone.replaceAll("\\D", "");
                // Example: "+1 (555) 123-4567" has digits 15551234567, so last10 is 5551234567. A
                // stored "555 123 4567" counts as filed.
                String last10 = digits.substring(Math.max(0, digits.length() - 10));
                boolean filed = false;
                if (!last10.isEmpty()) {
                    try (Cursor numbers = resolver.query(data,
                            new String[]{ ContactsContract.CommonDataKinds.Phone.NUMBER },
                            ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
                                    + ContactsContract.Data.MIMETYPE + " = ?",
                            new String[]{ raw, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null)) {
                        while (!filed && numbers != null && numbers.moveToNext()) {
                            String d = numbers.getString(0) == null ? ""
                                    : numbers.getString(0).replaceAll("\\D", "");
                            filed = d.endsWith(last10)
                                    || (d.length() >= 6 && last10.endsWith(
                                    d.substring(Math.max(0, d.length() - 10))));
                        }
                    }
                }
                // Fewer than six digits is never added. The rename, if any, still goes ahead.
                if (!last10.isEmpty() && last10.length() >= 6 && !filed) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                            .build());
                }
            }
            // The batch is applied in one call. When nothing needed changing, the name is reported
            // all the same.
            if (!ops.isEmpty()) {
                resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            }
            activity.tell(cue, to, "");
        } catch (Exception e) {
            activity.tell(cue, "", "The address book couldn't be changed: " + e.getMessage());
        }
    }

    /**
     * SAVE FILE name, content: writes plain text or a base64 data: URL into
     * Download/Visualised. Returns the saved name, or "" when it failed.
     */
    @JavascriptInterface
    public String saveFile(String filename, String dataUrl) {
        // Only a bare file name: separators and control characters become _.
        String safe = (filename == null ? "" : filename)
                .replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        // A name that is empty after cleaning and trimming becomes file.txt.
        if (safe.isEmpty()) {
            safe = "file.txt";
        }
        // A guess from the file's extension. It may be null, which later becomes
        // application/octet-stream.
        String mime = java.net.URLConnection.guessContentTypeFromName(safe);
        String data = dataUrl == null ? "" : dataUrl;
        try {
            byte[] bytes;
            int comma = data.indexOf(',');
            // Only data: URLs marked ;base64 are decoded. Anything else, including a plain data:
            // URL, is saved as its UTF-8 text.
            if (data.startsWith("data:") && comma > 0 && data.substring(0, comma).endsWith(";base64")) {
                bytes = Base64.decode(data.substring(comma + 1), Base64.DEFAULT);
                // Strips "data:" and ";base64": "data:image/png;base64,..." gives image/png.
                // "data:;base64,..." gives "" and keeps the guessed type.
                String declared = data.substring(5, comma - 7);
                if (!declared.isEmpty()) {
                    mime = declared;
                }
            } else {
                bytes = data.getBytes(StandardCharsets.UTF_8);
            }
            ContentValues row = new ContentValues();
            row.put(MediaStore.Downloads.DISPLAY_NAME, safe);
            row.put(MediaStore.Downloads.MIME_TYPE, mime == null ? "application/octet-stream" : mime);
            row.put(MediaStore.Downloads.RELATIVE_PATH, "Download/Visualised");
            Uri file = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row);
            if (file == null) {
                return "";
            }
            try (OutputStream out = activity.getContentResolver().openOutputStream(file)) {
                if (out == null) {
                    return "";
                }
                out.write(bytes);
            }
        } catch (IOException | RuntimeException e) {
            return "";
        }
        final String saved = safe;
        activity.runOnUiThread(() -> Toast.makeText(activity,
                saved + " is in Downloads, in Visualised.", Toast.LENGTH_LONG).show());
        // Returns the cleaned name that was asked for.
        return safe;
    }

    /** SHARE text subject: open the system share sheet with the text. */
    @JavascriptInterface
    public void share(final String text, final String subject) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
        if (subject != null && !subject.isEmpty()) {
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        // A null or empty subject gives the chooser no title.
        activity.runOnUiThread(() -> activity.startActivity(Intent.createChooser(send,
                subject == null || subject.isEmpty() ? null : subject)));
    }

    /** SMS SEND: handed to Texts to send. */
    @JavascriptInterface
    public void smsSend(String id, String to, final String body) {
        texts.send(id, to, body);
    }

    /** SMS WATCH on/off: starts or stops Texts' watch for incoming texts. */
    @JavascriptInterface
    public void smsWatch(final boolean on) {
        texts.watch(on);
    }

    /** SPEAK text: say it aloud with the phone's text-to-speech. */
    @JavascriptInterface
    public void speak(final String text) {
        activity.runOnUiThread(() -> {
            if (voice == null) {
                // No engine yet: start one and say the text once it is ready.
                voice = new TextToSpeech(activity, this::onVoiceInit);
                // Only one text waits for the engine: a later speak() before it is ready replaces
                // this one.
                waitingToSay = text;
            } else if (voiceReady) {
                // QUEUE_ADD plays after whatever is already being said.
                voice.speak(text == null ? "" : text, TextToSpeech.QUEUE_ADD, null, "say");
            } else {
                waitingToSay = text;
            }
        });
    }

    /** TOAST text: a short message on the screen. */
    @JavascriptInterface
    public void toast(final String text) {
        activity.runOnUiThread(() ->
                Toast.makeText(activity, text == null ? "" : text, Toast.LENGTH_SHORT).show());
    }

    /** TORCH on/off: the back camera's flashlight; nothing happens where there is none. */
    @JavascriptInterface
    public void torch(boolean on) {
        CameraManager manager = activity.getSystemService(CameraManager.class);
        if (manager == null) {
            return;
        }
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics cc = manager.getCameraCharacteristics(id);
                Boolean flash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                if (Boolean.TRUE.equals(flash) && facing != null
                        && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    // Only the first back-facing camera with a flash is used. Errors and phones
                    // without one leave torchOn unchanged.
                    manager.setTorchMode(id, on);
                    torchOn = on;
                    return;
                }
            }
        } catch (CameraAccessException | RuntimeException ignored) {
        }
    }

    /** VIBRATE ms: a one-shot buzz of 1 to 5000 ms. */
    @JavascriptInterface
    public void vibrate(int ms) {
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // Clamped to 1-5000 ms. createOneShot rejects zero or negative lengths.
        vibrator.vibrate(VibrationEffect.createOneShot(Math.max(1, Math.min(ms, 5000)),
                VibrationEffect.DEFAULT_AMPLITUDE));
    }

    /** Starts the speech engine ahead of the first SPEAK. */
    public void warmVoice() {
        if (voice == null) {
            voice = new TextToSpeech(activity, this::onVoiceInit);
        }
    }

    /**
     * Stops what the page started: the watches, the barometer, a flash pattern, the torch,
     * speech, and the brightness setting.
     */
    public void reset() {
        texts.stop();
        Inbox.messages = false;
        Push.stop();
        if (air != null) {
            SensorManager sensors = activity.getSystemService(SensorManager.class);
            if (sensors != null) {
                sensors.unregisterListener(air);
            }
            air = null;
            pressureNow = 0f;
        }
        Thread flash = signalling;
        if (flash != null) {
            // Interrupting makes the flash thread turn the torch off itself and skip its report.
            flash.interrupt();
        }
        if (torchOn) {
            torch(false);
        }
        if (voice != null) {
            voice.stop();
        }
        brightness(-1);
    }

    private void onVoiceInit(int status) {
        // A failed start leaves voiceReady false. The waiting text is dropped either way.
        voiceReady = status == TextToSpeech.SUCCESS;
        if (voiceReady && waitingToSay != null) {
            voice.speak(waitingToSay, TextToSpeech.QUEUE_ADD, null, "say");
        }
        waitingToSay = null;
    }

    /** Posts a notification on the app's channel, creating the channel on first use. */
    private void post(String title, String text) {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    "From your apps", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT: every notification shares one PendingIntent.
        // FLAG_IMMUTABLE is required from Android 12.
        PendingIntent tap = PendingIntent.getActivity(activity, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification note = new Notification.Builder(activity, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title == null ? "" : title)
                .setContentText(text == null ? "" : text)
                .setStyle(new Notification.BigTextStyle().bigText(text == null ? "" : text))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
        manager.notify(nextNote++, note);
    }

    /**
     * BLUETOOTH DEVICES: the paired devices from Places, on the "bluetooth" watch.
     * Android 12+ asks BLUETOOTH_CONNECT first.
     */
    @JavascriptInterface
    public void bluetoothDevices() {
        activity.runOnUiThread(() -> activity.withPermission(
                Build.VERSION.SDK_INT >= 31
                        ? new String[]{ Manifest.permission.BLUETOOTH_CONNECT }
                        : new String[0],
                granted -> activity.tell("bluetooth", granted ? Places.paired(activity) : "[]",
                        granted ? "" : "Seeing Bluetooth devices wasn't allowed.")));
    }

    /** BLUETOOTH LOG: the log Places keeps. */
    @JavascriptInterface
    public String bluetoothLog() {
        return Places.log(activity);
    }

    /** BLUETOOTH WATCH address on/off: handed to the activity. */
    @JavascriptInterface
    public void bluetoothWatch(String address, boolean on) {
        activity.runOnUiThread(() -> activity.watchBluetooth(address, on));
    }
}
