/*
 * Runs web-built apps inside one activity: a home list of kept apps and a full-screen WebView
 * share one FrameLayout, and show and showHome swap which is visible while setting host, the
 * made-up host of whatever is running. Each app loads from an https address on that host, and
 * Pages.shouldInterceptRequest answers those requests from this package's assets, a kept file, or
 * by forwarding to the live source recorded in the live map. Asks answers what the page asks for:
 * permissions, files, console output and dialogs. Permissions pass through withPermission, which
 * parks callbacks in asked until onRequestPermissionsResult, while picker, speech and document
 * results come back through onActivityResult by request code. Fetching and reading run on threads
 * of their own and post their outcome back through the main Handler.
 */
package io.visualised.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// The whole of the shell. It opens on a list of the apps kept on this phone and a way of opening one
// from a computer or the web. An app opened runs full screen in a WebView; a kept one runs with the
// computer off, and can have an icon of its own on the phone's home screen.
public class MainActivity extends Activity {
    /**
     * Every app's host ends in this, on the reserved .invalid top-level domain, so no name server
     * resolves it; Pages recognises such hosts by this ending and answers their requests itself.
     */
    private static final String SUFFIX = ".app.visualised.invalid";
    /**
     * Host label of a packaged own app and the assets folder its index.html is read from; in
     * own-app mode OWN plus SUFFIX is the one host that is served.
     */
    private static final String OWN = "app";
    /**
     * Request codes that onActivityResult tells apart: the page's file or photo pick, speech
     * recognition, and a document chosen to keep.
     */
    private static final int PICK = 71;
    private static final int LISTEN = 72;
    private static final int SENT = 73;

    /**
     * The instance on screen, for code outside this activity; onDestroy clears it only if it still
     * points here, so an older instance being destroyed never clears a newer one.
     */
    static volatile MainActivity onScreen;

    /**
     * Posts results from worker threads back to the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private SharedPreferences prefs;

    private WebView web;
    private View running, home, liveBar;
    private TextView liveText, nothingKept;
    private EditText address;
    private ListView keptList;

    /**
     * host is the running app's made-up host and is empty whenever the list shows; several
     * callbacks test it to know whether anything runs. liveSource is the address a live app came
     * from, and is empty for a kept or own app.
     */
    private String host = "", title = "Visualised", liveSource = "";
    /**
     * background mirrors the kept_running preference written by runInBackground; alone is true
     * when this package carries an app of its own in its assets.
     */
    private boolean background, alone;

    private Apps apps;
    private Device device;
    /**
     * Made-up live host mapped to the scheme and authority its requests are forwarded to.
     * Concurrent, because openLive writes it on the UI thread while shouldInterceptRequest reads
     * it on WebView's request thread.
     */
    private final Map<String, String> live = new ConcurrentHashMap<>();

    /**
     * picking is the page's pending file-chooser callback, answered once and then cleared by
     * picked; photo is the MediaStore entry prepared for a camera shot, which picked deletes if it
     * was not handed over.
     */
    private ValueCallback<Uri[]> picking;
    private Uri photo;
    /**
     * Permission callbacks waiting for an answer, keyed by request code. Codes start at 100, so
     * they never meet the first-run request's 99, whose result is then ignored.
     */
    private final Map<Integer, Answer> asked = new java.util.HashMap<>();
    private int nextAsk = 100;

    /**
     * The running app's log, capped at 300 entries by log; loggedBy names the app it belongs to
     * and is reset by show.
     */
    private final java.util.List<String> logged = java.util.Collections.synchronizedList(new ArrayList<>());
    private String loggedBy = "";
    /**
     * Brand colour for the home banner, the status bar when an app names no colour of its own, and
     * the first of the letter-icon colours.
     */
    private static final int BRAND = 0xFF1E3A8A;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        onScreen = this;
        apps = new Apps(this);
        prefs = getSharedPreferences("visualised", MODE_PRIVATE);

        FrameLayout root = new FrameLayout(this);
        // buildRunning must run before anything calls showHome or show, because it creates web and
        // device; buildHome reads the saved address, so prefs is set just above.
        running = buildRunning();
        home = buildHome();
        root.addView(running, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Home is added last so it sits above the running view; which one the user sees is then
        // decided by visibility alone.
        root.addView(home, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);

        // An app of its own in this package's assets means it runs that one app and no other.
        // Otherwise this is Visualised itself, showing what is kept here.
        alone = ownApp();
        // An own app hides the live bar and opens straight on its own host at /, titled with the
        // package label; intents are never read in this mode, here or in onNewIntent.
        if (alone) {
            liveBar.setVisibility(View.GONE);
            show(OWN + SUFFIX, String.valueOf(getApplicationInfo().loadLabel(getPackageManager())), "/");
        }
        else {
            // The list is shown first, so anything the intent opens afterwards lands on top of it
            // and Back returns to the list.
            showHome();
            opened(getIntent());
        }

        // One prompt, the first time only.
        if (!prefs.getBoolean("asked", false)) {
            // The flag is written before asking, so even a dismissed prompt is not shown again.
            prefs.edit().putBoolean("asked", true).apply();
            java.util.List<String> ask = new ArrayList<>(java.util.Arrays.asList(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
            if (Build.VERSION.SDK_INT >= 33)
                ask.add(Manifest.permission.POST_NOTIFICATIONS);
            // Text messages only for an app of its own, and only those its manifest names.
            if (alone) {
                ask.add(Manifest.permission.SEND_SMS);
                ask.add(Manifest.permission.RECEIVE_SMS);
                java.util.List<String> named = new ArrayList<>();
                try {
                    PackageInfo about = getPackageManager().getPackageInfo(getPackageName(),
                        PackageManager.GET_PERMISSIONS);
                    if (about.requestedPermissions != null)
                        named = java.util.Arrays.asList(about.requestedPermissions);
                }
                catch (Exception impossible) {
                    // An app can always read its own.
                }
                // retainAll filters the whole list, not just the SMS entries, so in own-app mode
                // only permissions the manifest requests are asked; if the package info could not
                // be read, named stays empty and nothing is asked.
                ask.retainAll(named);
            }
            // Code 99 has no waiting Answer, so onRequestPermissionsResult drops its result.
            if (!ask.isEmpty())
                requestPermissions(ask.toArray(new String[0]), 99);
        }
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An own app ignores later intents just as it ignores the first.
        if (!alone)
            opened(intent);
    }

    @Override public void onResume() {
        super.onResume();
        web.onResume();
    }

    @Override public void onPause() {
        super.onPause();
        // Kept running in the background, the page is not told it has gone.
        if (!background) {
            // window.vmlAway is the page's hook for going out of sight; the && guard makes this do
            // nothing on pages that do not define it.
            web.evaluateJavascript("window.vmlAway&&window.vmlAway()", null);
            web.onPause();
        }
    }

    @Override public void onDestroy() {
        if (onScreen == this) onScreen = null;
        // runInBackground(false) returns at once unless background is set, so this stops the
        // service only when one was asked for.
        runInBackground(false);
        device.close();
        web.destroy();
        super.onDestroy();
    }

    // Back from a running app goes to the list; from the list, or in an app of its own, it leaves.
    @Override public void onBackPressed() {
        if (alone || home.getVisibility() == View.VISIBLE)
            super.onBackPressed();
        else
            showHome();
    }

    // Keeps the running app going, under a notice, while it is out of sight.
    public void runInBackground(boolean on) {
        // Turning off while already off, or on while nothing runs (host empty), changes nothing;
        // for example, asking for it from the home list returns here with background still false.
        if ((!on && !background) || (on && host.isEmpty()))
            return;
        background = on;
        prefs.edit().putBoolean("kept_running", on).apply();
        if (on) {
            // The title is captured now, because the permission answer can arrive after another
            // app has been opened.
            final String name = title;
            // On API 33 and up notices need POST_NOTIFICATIONS; below that the empty array makes
            // withPermission answer true at once.
            withPermission(Build.VERSION.SDK_INT >= 33 ? new String[] {Manifest.permission.POST_NOTIFICATIONS}
                : new String[0], allowed -> startRunning(name, allowed));
        }
        else
            stopService(new Intent(this, Running.class));
    }

    // Passes news from the phone to the running page, if there is one.
    public void tell(final String kind, final String value, final String message) {
        // Posted to the UI thread, where WebView calls belong, so this can be called from any
        // thread. JSONObject.quote turns each argument into a quoted, escaped JavaScript string,
        // so a value containing quotes or a newline cannot break the call; window.vmlFromPhone is
        // skipped on pages that do not define it.
        runOnUiThread(() -> {
            if (!host.isEmpty())
                web.evaluateJavascript("window.vmlFromPhone&&window.vmlFromPhone(" + JSONObject.quote(kind) + ","
                    + JSONObject.quote(value) + "," + JSONObject.quote(message) + ")", null);
        });
    }

    // Watching for a chosen Bluetooth device to go: Bluetooth first, then location, then notices,
    // then location all the time, each asked in turn.
    public void watchBluetooth(String name, boolean on) {
        // Every path ends in a tell of kind watching with state stopped, partly or watching, so
        // the page always hears back.
        if (name == null || name.isEmpty()) {
            tell("watching", "stopped", "No device was chosen.");
            return;
        }
        if (!on) {
            Places.choose(this, name, false);
            tell("watching", "stopped", "");
            return;
        }
        // Each permission is asked only after the last was answered; below API 31 Bluetooth needs
        // no runtime permission, so the empty array passes straight on.
        withPermission(Build.VERSION.SDK_INT >= 31 ? new String[] {Manifest.permission.BLUETOOTH_CONNECT}
            : new String[0], seen -> {
                if (!seen) {
                    tell("watching", "stopped", "Seeing Bluetooth devices wasn't allowed.");
                    return;
                }
                withPermission(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, located -> {
                        if (!located) {
                            // Without location the device is still chosen with true, and the page
                            // is told only times will be noted.
                            Places.choose(this, name, true);
                            tell("watching", "partly", "Location wasn't allowed, so only the time will be noted.");
                            return;
                        }
                        withPermission(Build.VERSION.SDK_INT >= 33
                            ? new String[] {Manifest.permission.POST_NOTIFICATIONS}
                            : new String[0], notified -> watchInBackground(name));
                    });
            });
    }

    private void watchInBackground(String name) {
        // Background location already held skips the explaining dialog.
        if (Places.allowed(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            Places.choose(this, name, true);
            tell("watching", "watching", "");
            return;
        }
        // Background location is asked for separately, after foreground location, with this
        // explanation first. Both buttons still choose the device with true; only the state
        // reported to the page differs.
        new AlertDialog.Builder(this)
            .setTitle("One more thing")
            .setMessage("To note where you parked while the phone is in your pocket, Android needs location"
                + " allowed all the time.\n\nOn the next screen choose \"Allow all the time\". It is used only"
                + " at the moment a device you chose disconnects, and what it notes stays on this phone.")
            .setPositiveButton("Continue", (dialog, which) -> withPermission(
                new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, always -> {
                    Places.choose(this, name, true);
                    tell("watching", always ? "watching" : "partly", always ? ""
                        : "Location isn't allowed all the time, so the place can only be noted while this app is open.");
                }))
            .setNegativeButton("Not now", (dialog, which) -> {
                Places.choose(this, name, true);
                tell("watching", "partly",
                    "Location isn't allowed all the time, so the place can only be noted while this app is open.");
            })
            .show();
    }

    public boolean isOwnApp() {
        return alone;
    }

    /**
     * Builds the home screen top to bottom: the brand banner with the package version, the
     * typed-address row, the kept-list heading and its empty-state text, a button for a file
     * someone sent, and the list. Only address, nothingKept and keptList are kept in fields, for
     * later use by openTyped and showHome.
     */
    private View buildHome() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(0xFFFFFFFF);

        LinearLayout banner = new LinearLayout(this);
        banner.setOrientation(LinearLayout.VERTICAL);
        banner.setBackgroundColor(BRAND);
        banner.setPadding(dp(20), dp(22), dp(20), dp(20));
        banner.addView(words("Visualised", 26, 0xFFFFFFFF, true));
        banner.addView(words("The apps you've made, on your phone.", 14, 0xFFDBE4FF, false));
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException impossible) {
            // Its own package is always there.
        }
        TextView about = words("Version " + version, 12, 0xFFA5B4FC, false);
        about.setPadding(0, dp(6), 0, 0);
        banner.addView(about);
        column.addView(banner, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(18), dp(20), 0);

        body.addView(words("From your computer", 16, 0xFF111827, true));
        TextView how = words("In the designer choose View, then Preview on Phone, and scan the code"
            + " with this phone's camera. Or type the address it shows here, or the web address of an"
            + " app someone has published.", 14, 0xFF4B5563, false);
        how.setPadding(0, dp(4), 0, dp(10));
        body.addView(how);

        LinearLayout typing = new LinearLayout(this);
        typing.setGravity(Gravity.CENTER_VERTICAL);
        address = new EditText(this);
        address.setHint("192.168.1.20:8000 or a web address");
        address.setSingleLine(true);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setImeOptions(EditorInfo.IME_ACTION_GO);
        // Refilled with the last text that opened successfully, which openTyped saves.
        address.setText(prefs.getString("address", ""));
        // The keyboard's Go action opens just as the button does; returning true marks the action
        // handled.
        address.setOnEditorActionListener((text, action, key) -> { openTyped(); return true; });
        Button go = new Button(this);
        go.setText("Open");
        go.setOnClickListener(this::openTypedClicked);
        // Width 0 with weight 1 lets the field take whatever width the Open button leaves.
        typing.addView(address, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        typing.addView(go, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        body.addView(typing);

        TextView keptHead = words("On this phone", 16, 0xFF111827, true);
        keptHead.setPadding(0, dp(22), 0, dp(4));
        body.addView(keptHead);
        nothingKept = words("Nothing kept yet. Open an app from your computer, then choose Keep on"
            + " this phone: after that it runs anywhere, with the computer off, and can have an icon"
            + " of its own on the home screen.", 14, 0xFF4B5563, false);
        body.addView(nothingKept);

        Button file = new Button(this, null, android.R.attr.borderlessButtonStyle);
        file.setText("Open an app someone sent you");
        file.setAllCaps(false);
        file.setTextColor(BRAND);
        file.setPadding(0, 0, 0, 0);
        file.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        file.setOnClickListener(this::chooseDocument);
        body.addView(file, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        column.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        keptList = new ListView(this);
        keptList.setPadding(dp(6), 0, dp(6), 0);
        // The adapter holds Apps.Kept items, so the row's item is cast back; a long press opens
        // the app's menu and returns true so no click follows.
        keptList.setOnItemClickListener((list, view, row, id) -> openKept(
            (Apps.Kept) list.getItemAtPosition(row)));
        keptList.setOnItemLongClickListener((list, view, row, id) -> {
            keptMenu((Apps.Kept) list.getItemAtPosition(row));
            return true;
        });
        // Height 0 and weight 1 let the list fill the space left under the fixed content and
        // scroll on its own.
        column.addView(keptList, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        return column;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private View buildRunning() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(0xFFFFFFFF);

        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Pages cannot read the phone's files through file URLs; an app's own files reach it only
        // through shouldInterceptRequest.
        settings.setAllowFileAccess(false);
        // Text zoom is fixed at 100, so the system font size does not rescale an app's layout.
        settings.setTextZoom(100);
        // No new windows: everything an app opens stays in this one view.
        settings.setSupportMultipleWindows(false);

        device = new Device(this);
        web.addJavascriptInterface(device, "VisualisedDevice");
        web.setWebViewClient(new Pages());
        web.setWebChromeClient(new Asks());
        column.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFFF3F4F6);
        bar.setPadding(dp(12), 0, dp(4), 0);
        liveText = words("", 13, 0xFF374151, false);
        liveText.setSingleLine(true);
        // A long press on the status text opens the running app's log.
        liveText.setOnLongClickListener(text -> { showLog(); return true; });
        Button refresh = new Button(this, null, android.R.attr.borderlessButtonStyle);
        refresh.setText("Refresh");
        refresh.setOnClickListener(this::reloadPage);
        Button keep = new Button(this, null, android.R.attr.borderlessButtonStyle);
        keep.setText("Keep on this phone");
        keep.setOnClickListener(this::keepLive);
        bar.addView(liveText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        bar.addView(refresh, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        bar.addView(keep, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        liveBar = bar;
        column.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return column;
    }

    /**
     * Converts density-independent pixels to whole pixels; for example 20 at density 3.0 gives 60.
     */
    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
            getResources().getDisplayMetrics()));
    }

    /**
     * Every label here goes through this; the size is in sp, so it follows the user's font scale,
     * and the colour is ARGB.
     */
    private TextView words(String text, float size, int colour, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setTextColor(colour);
        if (bold)
            view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    // The icon the app came with, or a letter on a colour, so every row has one. Framed, for the home
    // screen, the icon sits smaller on its own corner colour, or on white; unframed, a letter icon is
    // drawn larger and its middle cut out.
    private Bitmap iconFor(Apps.Kept kept, int size, boolean framed) {
        // decodeFile returns null for a missing or unreadable file, which falls back to the letter
        // icon just as having no icon does.
        Bitmap art = kept.icon == null ? null : BitmapFactory.decodeFile(kept.icon.getPath());
        if (art == null) {
            // Unframed letters are drawn 1.6 times larger and the middle is cut out, so the letter
            // fills more of the tile: for size 100 the letter icon is 160 wide, edge is 30, and
            // the 100 by 100 square from 30,30 is kept. Framed letters come back at full size.
            Bitmap letter = letterIcon(kept.name, framed ? size : Math.round(size * 1.6f));
            if (framed)
                return letter;
            int edge = (letter.getWidth() - size) / 2;
            return Bitmap.createBitmap(letter, edge, edge, size, size);
        }
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas draw = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        if (framed)
            draw.drawColor(art.getPixel(0, 0) >>> 24 == 0xFF ? art.getPixel(0, 0) : 0xFFFFFFFF);
        // Launchers mask the outer part of an adaptive icon, so framed art is scaled to 62% and
        // centred: at size 100, keep is 62 and left is 19, so the art spans 19 to 81.
        float keep = framed ? size * 0.62f : size;
        float left = (size - keep) / 2f;
        draw.drawBitmap(art, null, new RectF(left, left, left + keep, left + keep), paint);
        return out;
    }

    private Bitmap letterIcon(String name, int size) {
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas draw = new Canvas(icon);
        int[] brand = {0xFF1E3A8A, 0xFF0F766E, 0xFF9D174D, 0xFF7C3AED,
            0xFFB45309, 0xFF15803D, 0xFF0369A1, 0xFFBE123C};
        // The colour comes from the lowercased name's hash, so a name always gets the same colour:
        // hashCode modulo 8 lies between -7 and 7, and Math.abs turns it into an index from 0 to
        // 7.
        draw.drawColor(brand[Math.abs(name.toLowerCase().hashCode() % brand.length)]);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size * 0.36f);
        // The first code point is taken, not the first char, so a name that starts with a
        // surrogate pair keeps both halves; a blank name draws V.
        String letter = name.trim().isEmpty() ? "V" : name.trim().substring(0, name.trim().offsetByCodePoints(0, 1)).toUpperCase();
        // Text is drawn from its baseline, so the baseline is moved down by half the sum of
        // descent and ascent (ascent being negative) to centre the letter vertically.
        draw.drawText(letter, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        return icon;
    }

    private void openTypedClicked(View button) {
        openTyped();
    }

    private void openTyped() {
        String typed = address.getText().toString().trim();
        if (typed.isEmpty())
            return;
        // A pasted link with the visualised scheme is reduced to its address part.
        if (typed.startsWith("visualised://"))
            typed = typed.substring("visualised://".length());
        if (!typed.contains("://")) {
            int slash = typed.indexOf('/');
            typed = Apps.address(slash < 0 ? typed : typed.substring(0, slash),
                slash < 0 ? "/" : typed.substring(slash));
        }
        Uri uri = Uri.parse(typed);
        // Anything that is not http or https with a host is refused here, before anything is saved
        // or opened.
        if (uri.getHost() == null || (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme()))) {
            Toast.makeText(this, "That doesn't look like an address. It is like 192.168.1.20:8000", Toast.LENGTH_LONG).show();
            return;
        }
        // The text as typed is saved, not the expanded address, so the field shows the same text
        // next time.
        prefs.edit().putString("address", address.getText().toString().trim()).apply();
        openLive(typed);
    }

    /**
     * Asks the system picker for an HTML document; the result returns to onActivityResult under
     * SENT and then goes through sent, the same as a file shared in.
     */
    private void chooseDocument(View button) {
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("text/html"), SENT);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, "This phone has nothing to choose a file with.", Toast.LENGTH_LONG).show();
        }
    }

    // What the phone was opened with: a file sent to it, a home screen icon, or a link from the designer.
    private void opened(Intent intent) {
        // intent may be null; each branch checks what it reads, and an intent that matches none of
        // them does nothing.
        Uri uri = intent == null ? null : intent.getData();
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
            // A share carries its file in EXTRA_STREAM, not in the data URI.
            sent(intent.getParcelableExtra(Intent.EXTRA_STREAM));
            return;
        }
        if (uri != null && ("content".equals(uri.getScheme()) || "file".equals(uri.getScheme()))) {
            sent(uri);
            return;
        }
        // These URIs come from home-screen icons made by addToHomeScreen, whose host is the kept
        // id; an icon whose app has since been removed ends in the toast below.
        if (uri != null && "visualised-kept".equals(uri.getScheme()) && uri.getHost() != null) {
            for (Apps.Kept kept : apps.all()) {
                if (kept.id.equals(uri.getHost())) {
                    openKept(kept);
                    return;
                }
            }
            Toast.makeText(this, "That app isn't on this phone any more.", Toast.LENGTH_LONG).show();
            return;
        }
        if (uri != null && "visualised".equals(uri.getScheme()) && uri.getHost() != null) {
            // The authority and path, still encoded, are rebuilt into the live address by
            // Apps.address.
            String source = Apps.address(uri.getEncodedAuthority(), uri.getEncodedPath());
            String given = intent.getStringExtra("link");
            // A link extra is used only if it is VL1 followed by exactly 43 letters, digits,
            // underscores or hyphens, 46 characters in all; it is carried as a URL fragment, which
            // WebView does not send in requests. Anything else is dropped and the app opens
            // without a link.
            String link = given != null && given.matches("VL1[A-Za-z0-9_-]{43}") ? "#" + given : "";
            // A link into an app already kept opens the kept one.
            if (!link.isEmpty()) {
                for (Apps.Kept kept : apps.all()) {
                    if (kept.source.equals(source)) {
                        openKept(kept, link);
                        return;
                    }
                }
            }
            // Opening from a link always asks first, naming the address it comes from; nothing
            // loads until Open is pressed.
            new AlertDialog.Builder(this)
                .setTitle(link.isEmpty() ? "Open this app?" : "Open this app and join the link?")
                .setMessage("From " + uri.getEncodedAuthority() + ".\n\nOnly open apps from a computer you know.")
                .setPositiveButton("Open", (check, ok) -> openLive(source, link))
                .setNegativeButton("Cancel", null)
                .show();
        }
    }

    private void openKept(Apps.Kept kept) {
        openKept(kept, "");
    }

    // A kept app has no live bar.
    private void openKept(Apps.Kept kept, String link) {
        // Clearing liveSource turns off Keep and the fetched-from text for a kept app.
        liveSource = "";
        liveBar.setVisibility(View.GONE);
        // A link, when given, follows the path as a fragment, giving / then # then the link.
        show(kept.id + SUFFIX, kept.name, "/" + link);
    }

    private void openLive(String address) {
        openLive(address, "");
    }

    private void openLive(String address, String link) {
        Uri uri = Uri.parse(address);
        // root keeps only scheme and authority; the path travels in the WebView address instead,
        // and every request's path is joined back onto root in shouldInterceptRequest.
        String root = uri.getScheme() + "://" + uri.getEncodedAuthority();
        // Keyed by where it came from.
        String id = "live-" + Apps.safe(uri.getEncodedAuthority().replace('.', '-').replace(':', '-')) + SUFFIX;
        // Recorded before the load starts, because shouldInterceptRequest looks the id up here to
        // know where to forward.
        live.put(id, root);
        liveSource = address;
        liveText.setText("Live from " + uri.getEncodedAuthority());
        liveBar.setVisibility(View.VISIBLE);
        // An address with no path opens at /.
        String path = uri.getEncodedPath() == null || uri.getEncodedPath().isEmpty() ? "/" : uri.getEncodedPath();
        show(id, uri.getEncodedAuthority(), path + link);
    }

    private void reloadPage(View button) {
        web.reload();
    }

    // A live app becomes a kept one, or updates the one already kept from there.
    private void keepLive(View button) {
        if (!liveSource.isEmpty()) {
            // apps.from finds an app already kept from this source; passing its id makes keep
            // update that one rather than add a second.
            Apps.Kept first = apps.from(liveSource);
            keep(liveSource, first == null ? null : first.id);
        }
    }

    // Fetched on a thread of its own.
    private void keep(String source, String updating) {
        Toast.makeText(this, "Fetching…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                // apps.keep works over the network, which has to stay off the UI thread; any
                // exception at all is posted back and shown by keepFailed.
                Apps.Kept kept = apps.keep(source, updating);
                main.post(() -> keepDone(updating, kept));
            }
            catch (Exception e) {
                main.post(() -> keepFailed(e));
            }
        }).start();
    }

    private void keepDone(String updating, Apps.Kept kept) {
        // updating is null for a first keep, so the message explains the long press; for an update
        // the version is named when the page gave one. Either way the kept copy then opens in
        // place of the live one.
        Toast.makeText(this, updating == null
            ? kept.name + " is on this phone. Press and hold it in the list to give it an icon on the home screen."
            : kept.name + " on this phone is now the newest"
            + (kept.version.isEmpty() ? "." : ": version " + kept.version + "."), Toast.LENGTH_LONG).show();
        openKept(kept);
    }

    private void keepFailed(Exception cause) {
        new AlertDialog.Builder(this)
            .setTitle("That couldn't be fetched")
            .setMessage(reason(cause) + "\n\nFor an app on your own computer, the phone and the computer"
                + " need to be on the same network, with Preview on Phone open in the designer.")
            .setPositiveButton("OK", null)
            .show();
    }

    private static String reason(Exception cause) {
        // An exception with no message becomes a plain sentence, so the dialog never shows null.
        return cause.getMessage() == null || cause.getMessage().isEmpty()
            ? "The computer didn't answer." : cause.getMessage();
    }

    private void keptMenu(Apps.Kept kept) {
        // Only an app with a source can be fetched again.
        boolean liveable = !kept.source.isEmpty();
        java.util.List<String> options = new ArrayList<>(java.util.Arrays.asList(
            "Open", "Add to the home screen", "Share with someone here"));
        if (liveable)
            options.add("Fetch the newest from where it came from");
        // The log belongs to whichever app ran last, so it is offered only on that app's row and
        // only when it holds something.
        if (kept.name.equals(loggedBy) && !logged.isEmpty())
            options.add("See what it logged");
        options.add("Remove from this phone");
        String[] items = options.toArray(new String[0]);
        new AlertDialog.Builder(this)
            .setTitle(kept.name)
            .setItems(items, (dialog, chosen) -> {
                String label = items[chosen];
                // Matched on the label, as which rows there are changes.
                if (label.startsWith("Open"))
                    openKept(kept);
                else if (label.startsWith("Add"))
                    addToHomeScreen(kept);
                else if (label.startsWith("Share"))
                    shareMenu(kept);
                else if (label.startsWith("See"))
                    showLog();
                else if (label.startsWith("Fetch"))
                    keep(kept.source, kept.id);
                else
                    new AlertDialog.Builder(this)
                        .setTitle("Remove " + kept.name + "?")
                        .setMessage("The app goes from this phone. Anything it saved here goes when"
                            + " Visualised itself is removed.")
                        .setPositiveButton("Remove", (check, ok) -> {
                            // The home-screen icon, if any, is disabled under the same kept- id
                            // that addToHomeScreen gave it, so tapping it shows this message
                            // instead of opening a removed app.
                            ShortcutManager shortcuts = getSystemService(ShortcutManager.class);
                            if (shortcuts != null)
                                shortcuts.disableShortcuts(java.util.Collections.singletonList("kept-" + kept.id),
                                    "This app was removed from Visualised.");
                            apps.remove(kept.id);
                            // Rebuilds the list, so the removed row disappears.
                            showHome();
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            })
            .show();
    }

    private void showLog() {
        String whole;
        // A synchronized list has to be locked by hand while it is iterated, and the join iterates
        // it.
        synchronized (logged) {
            whole = logged.isEmpty() ? "Nothing has been logged." : TextUtils.join("\n\n", logged);
        }
        // Selectable, so one entry can be copied.
        TextView words = words(whole, 12, 0xFF111827, false);
        words.setTextIsSelectable(true);
        words.setTypeface(Typeface.MONOSPACE);
        words.setPadding(dp(20), dp(8), dp(20), dp(8));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(words);
        new AlertDialog.Builder(this)
            .setTitle("Logged by " + loggedBy)
            .setView(scroll)
            .setPositiveButton("Send it", (check, ok) -> device.share(whole, "Log from " + loggedBy))
            .setNegativeButton("Close", null)
            .show();
    }

    /**
     * Switches to running an app: records host and title, which Pages and Asks check on every
     * request, starts a fresh log under the app's name, hides the list and loads the app's made-up
     * https address, which Pages answers.
     */
    private void show(String id, String name, String path) {
        host = id;
        title = name;
        // A log belongs to the app that logged it, not to whichever happened to open next.
        logged.clear();
        loggedBy = name;
        device.warmVoice();
        home.setVisibility(View.INVISIBLE);
        running.setVisibility(View.VISIBLE);
        // History would hold the previous app.
        web.clearHistory();
        web.loadUrl("https://" + id + path);
    }

    // Started only if still wanted once the permission has been answered.
    private void startRunning(String name, boolean allowed) {
        // background alone decides; the notices answer does not affect whether the service starts.
        if (background)
            startForegroundService(new Intent(this, Running.class).putExtra("name", name));
    }

    private void sentKept(Apps.Kept kept) {
        Toast.makeText(this, kept.name + " is on this phone. Press and hold it in the list to give"
            + " it an icon on the home screen, or to send it on.", Toast.LENGTH_LONG).show();
        // The list is shown first, so Back from the newly opened app returns to a list that
        // already contains it.
        showHome();
        openKept(kept);
    }

    private void sentFailed(Exception cause) {
        // Messages from an IOException are shown as they are; anything else gets one plain
        // sentence.
        new AlertDialog.Builder(this)
            .setTitle("That couldn't be kept")
            .setMessage(cause instanceof IOException && cause.getMessage() != null
                ? cause.getMessage() : "That file couldn't be read.")
            .setPositiveButton("OK", null)
            .show();
    }

    /**
     * Runs on its own thread: reads the whole file, up to Apps.MAX_PAGE, hands the bytes to
     * apps.keepSent, and posts success or failure back to the UI thread.
     */
    private void readSent(Uri sent) {
        try {
            byte[] bytes;
            try (InputStream from = getContentResolver().openInputStream(sent)) {
                // openInputStream can return null for a provider that gives nothing, which is
                // reported like an unreadable file.
                if (from == null)
                    throw new IOException("That file couldn't be read.");
                bytes = Apps.readAll(from, Apps.MAX_PAGE);
            }
            Apps.Kept kept = apps.keepSent(bytes);
            main.post(() -> sentKept(kept));
        }
        catch (Exception e) {
            main.post(() -> sentFailed(e));
        }
    }

    private void sent(Uri sent) {
        // A null URI, such as a share with no stream, is ignored; anything else needs Keep pressed
        // before it is read.
        if (sent == null)
            return;
        new AlertDialog.Builder(this)
            .setTitle("Keep this app on this phone?")
            .setMessage("It was sent to this phone as a file.\n\nOnly keep apps from someone you know.")
            .setPositiveButton("Keep", (check, ok) -> new Thread(() -> readSent(sent)).start())
            .setNegativeButton("Cancel", null)
            .show();
    }

    // Sent as a file, with or without Visualised itself, or shown as a code to scan.
    private void shareMenu(Apps.Kept kept) {
        String[] choices = {"Send it to their phone", "Send it, and Visualised too", "Show a code to scan"};
        new AlertDialog.Builder(this)
            .setTitle("Share " + kept.name)
            .setItems(choices, (dialog, chosen) -> {
                // Choice 2 shows the code; choices 0 and 1 both send files, 1 adding the engine
                // package.
                if (chosen == 2) {
                    shareHere(kept);
                    return;
                }
                boolean both = chosen == 1;
                new AlertDialog.Builder(this)
                    .setTitle(both ? "Sending both" : "Sending " + kept.name)
                    .setMessage("Next, pick Quick Share and then their phone. It needs no internet.\n\n"
                        + "On their phone" + (both ? ": open Visualised.apk first, to install Visualised. Then open " : ": open ")
                        + "the other file, " + Given.app(kept).getLastPathSegment()
                        + ", choose Visualised to open it, and press Keep.")
                    .setPositiveButton("Send", (d, ok) -> send(kept, both))
                    .setNegativeButton("Cancel", null)
                    .show();
            })
            .show();
    }

    /**
     * Builds one share for the app's file, with the engine package first when asked; Given
     * supplies the URIs.
     */
    private void send(Apps.Kept kept, boolean withEngine) {
        java.util.ArrayList<Uri> files = new java.util.ArrayList<>();
        if (withEngine)
            files.add(Given.visualised());
        files.add(Given.app(kept));
        Intent intent = files.size() == 1
            ? new Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_STREAM, files.get(0))
            : new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        // Read grants cover the URIs in ClipData, so every file is added there; the chooser
        // carries the flag too, so the grant reaches the app finally chosen.
        ClipData grant = ClipData.newRawUri(kept.name, files.get(0));
        for (int i = 1; i < files.size(); i++)
            grant.addItem(new ClipData.Item(files.get(i)));
        intent.setClipData(grant);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(Intent.createChooser(intent, "Send " + kept.name)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, "This phone has nothing to send files with.", Toast.LENGTH_LONG).show();
        }
    }

    // A code to scan: the web address for an app published on the web, otherwise an address on this
    // phone, which serves the app over Wi-Fi while the dialog is open.
    private void shareHere(Apps.Kept kept) {
        Uri source = Uri.parse(kept.source);
        boolean published = "https".equals(source.getScheme()) && source.getHost() != null
            && source.getHost().contains(".") && !source.getHost().matches("[0-9.]+")
            && !source.getHost().endsWith(".local");
        String offer, note;
        Sharer serving = null;
        if (published) {
            // The source is placed after a fixed page's fragment; if that passes 200 characters
            // the bare source is offered instead, so the code stays small.
            offer = "https://apps.example/open.html#" + kept.source;
            if (offer.length() > 200)
                offer = kept.source;
            note = "Ask them to point their camera at this. It works anywhere.";
        }
        else {
            String address = Sharer.address();
            if (address == null) {
                // No Wi-Fi address, so nothing to offer.
                new AlertDialog.Builder(this)
                    .setTitle("Share " + kept.name)
                    .setMessage("To hand this app over, both phones need to be on the same Wi-Fi. If there"
                        + " isn't one, turn on this phone's hotspot, have them join it, and try again.")
                    .setPositiveButton("OK", null)
                    .show();
                return;
            }
            try {
                // Sharer serves this app's page and this package's own APK, whose path is
                // sourceDir, until it is closed.
                serving = new Sharer(apps.page(kept.id), new File(getApplicationInfo().sourceDir));
            }
            catch (IOException e) {
                Toast.makeText(this, "This phone couldn't start sharing.", Toast.LENGTH_LONG).show();
                return;
            }
            // The code carries this phone's Wi-Fi address and the port Sharer listens on.
            offer = "http://" + address + ":" + serving.port() + "/";
            note = "Ask them to point their camera at this while it is on screen. No internet is"
                + " needed, but their phone has to be able to reach this one: both on the same Wi-Fi,"
                + " or, surest of all, turn on this phone's hotspot and have them join it, then share"
                + " again. Keep this open until they have pressed Keep on this phone.";
        }

        // A final copy for the dismiss listener, which closes the server however the dialog goes:
        // Done, Back or a tap outside.
        final Sharer closing = serving;
        // Qr.matrix gives a square of dark modules, or null, in which case only the text is shown.
        boolean[][] code = Qr.matrix(offer);
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setPadding(dp(20), dp(8), dp(20), 0);
        if (code != null) {
            // Module size in pixels: the smaller of screen width minus 120dp and 280dp, divided by
            // the modules plus a 4-module margin on each side, but never below 2. For 25 modules
            // on a 1080-pixel screen at density 3 that is min(720, 840) / 33 = 21, a 693-pixel
            // square.
            int quiet = 4, dot = Math.max(2,
                Math.min(getResources().getDisplayMetrics().widthPixels - dp(120), dp(280))
                    / (code.length + 2 * quiet));
            Bitmap drawn = Bitmap.createBitmap((code.length + 2 * quiet) * dot,
                (code.length + 2 * quiet) * dot, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(drawn);
            canvas.drawColor(0xFFFFFFFF);
            Paint ink = new Paint();
            ink.setColor(0xFF000000);
            for (int row = 0; row < code.length; row++)
                for (int col = 0; col < code.length; col++)
                    if (code[row][col])
                        canvas.drawRect(dot * (col + quiet), dot * (row + quiet),
                            dot * (col + quiet + 1), dot * (row + quiet + 1), ink);
            ImageView image = new ImageView(this);
            image.setImageBitmap(drawn);
            view.addView(image, new LinearLayout.LayoutParams(drawn.getWidth(), drawn.getHeight()));
        }
        // For a published app the address shown is its source, not the longer wrapped offer.
        TextView where = words(closing == null ? kept.source : offer, 14, 0xFF111827, true);
        where.setTextIsSelectable(true);
        where.setPadding(0, dp(8), 0, dp(6));
        view.addView(where);
        view.addView(words(note
            + "\n\nIf they haven't got Visualised, the page they land on offers it"
            + (closing == null ? "." : ", straight from this phone."), 13, 0xFF4B5563, false));

        new AlertDialog.Builder(this)
            .setTitle("Share " + kept.name)
            .setView(view)
            .setPositiveButton("Done", null)
            .setOnDismissListener(dialog -> { if (closing != null) closing.close(); })
            .show();
    }

    // Serves the apps' pages: kept ones from this phone, live ones passed through from where they came.
    // Links anywhere else go to the system, if they are of a kind it opens.
    public final class Pages extends WebViewClient {
        @Override public void onPageFinished(WebView view, String loaded) {
            // Only pages on a made-up host are read; about:blank and outside pages are skipped.
            if ((host.isEmpty()) || (loaded == null) || (!loaded.contains(SUFFIX)))
                return;
            // The status bar's colour, the title and the version come from the page itself.
            view.evaluateJavascript("(function(){var m=document.querySelector('meta[name=theme-color]'),"
                    + "v=document.querySelector('meta[name=app-version]');return [m?m.content:'',"
                    + "document.title||'',v?v.content:''].join('\\n')})()",
                found -> {
                    // With no colour of its own the bar is the brand's; with no title the app keeps the
                    // name it was opened under.
                    if (found == null || host.isEmpty())
                        return;
                    // evaluateJavascript returns the result as a JSON string, so the outer quotes
                    // are stripped and each newline arrives as a backslash and n, which the split
                    // matches. A page with theme colour #ffffff, title Notes and version 1.2 gives
                    // the three parts #ffffff, Notes and 1.2.
                    String[] lines = found.replaceAll("^\"|\"$", "").split("\\\\n", 3);
                    try {
                        // Color.parseColor throws on a code it does not know, which falls back to
                        // the brand colour.
                        bar(lines[0].trim().isEmpty() ? BRAND : Color.parseColor(lines[0].trim()));
                    }
                    catch (RuntimeException notACode) {
                        bar(BRAND);
                    }
                    if (lines.length > 1 && !lines[1].trim().isEmpty())
                        title = lines[1].trim();
                    // The live bar says which version came, when, and from where.
                    if (!liveSource.isEmpty()) {
                        String from = Uri.parse(liveSource).getEncodedAuthority();
                        String when = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date());
                        liveText.setText((lines.length > 2 && !lines[2].trim().isEmpty()
                            ? "v" + lines[2].trim() + "  ·  " : "") + "fetched " + when + " from " + from);
                    }
                });
        }

        /**
         * Called off the UI thread for each request the page makes. Hosts not ending in SUFFIX get
         * null, so WebView fetches them itself; made-up hosts are answered here from the assets, a
         * kept file or the live source.
         */
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            String app = url.getHost();
            if (app == null || !app.endsWith(SUFFIX))
                return null;
            // A request with no path is treated as /.
            String path = url.getEncodedPath() == null || url.getEncodedPath().isEmpty()
                ? "/" : url.getEncodedPath();
            // A live id maps to its source; a kept or own id has no entry here.
            String upstream = live.get(app);
            try {
                if (upstream == null) {
                    // An own app serves only its index page, and only on its own host; every other
                    // host or path gets 404.
                    if (alone) {
                        if ("/".equals(path) || "/index.html".equals(path))
                            return (OWN + SUFFIX).equals(app)
                                ? answer(200, "text/html", "utf-8", getAssets().open("app/index.html"))
                                : said(404, "That isn't part of this app.");
                        return said(404, "That isn't part of this app.");
                    }
                    // The id is the host without SUFFIX; only its index page is served, so
                    // whatever else a kept app needs has to be inside that one page.
                    File kept = apps.page(app.substring(0, app.length() - SUFFIX.length()));
                    if (("/".equals(path) || "/index.html".equals(path)) && kept.isFile())
                        return answer(200, "text/html", "utf-8", new FileInputStream(kept));
                    return said(404, "That isn't part of this app.");
                }
                // Origin and Referer would name this shell's made-up host, so they are not passed on.
                String query = url.getEncodedQuery();
                // The page's remaining request headers are sent upstream unchanged.
                Map<String, String> asked = new java.util.HashMap<>();
                for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet())
                    if (!"Origin".equalsIgnoreCase(header.getKey())
                            && !"Referer".equalsIgnoreCase(header.getKey()))
                        asked.put(header.getKey(), header.getValue());
                HttpURLConnection served = Apps.open(upstream + path
                    + (query == null ? "" : "?" + query), asked, 20000);
                int status = served.getResponseCode();
                // Error statuses carry their body on the error stream, so the server's own error
                // page still shows; a missing body becomes an empty one.
                InputStream body = status >= 400 ? served.getErrorStream() : served.getInputStream();
                if (body == null)
                    body = new ByteArrayInputStream(new byte[0]);
                // Anything but a success or an error, redirects included, is reported as a bad gateway.
                if (status < 200 || (status >= 300 && status < 400))
                    status = 502;
                // With no content type from the server, it is guessed from the path's extension,
                // then set to text/html for / and to a byte stream otherwise.
                String kind = served.getContentType();
                if (kind == null)
                    kind = URLConnection.guessContentTypeFromName(path);
                if (kind == null)
                    kind = "/".equals(path) ? "text/html" : "application/octet-stream";
                String charset = null;
                // text/html; charset=UTF-8 splits into kind text/html and charset UTF-8, with any
                // quotes removed.
                int mark = kind.indexOf(';');
                if (mark >= 0) {
                    int at = kind.toLowerCase().indexOf("charset=");
                    if (at >= 0)
                        charset = kind.substring(at + 8).trim().replace("\"", "");
                    kind = kind.substring(0, mark).trim();
                }
                // A text type with no charset is read as UTF-8; other types without one pass null.
                return answer(status, kind, charset != null || !kind.startsWith("text/")
                    ? charset : "utf-8", body);
            }
            catch (IOException reached) {
                // A page of its own, saying where it failed to reach.
                return said(503, "No answer from " + Uri.parse(upstream).getEncodedAuthority()
                    + ".\n\nFor an app on your own computer, the phone and the computer need to be on"
                    + " the same network, with Preview on Phone open in the designer. Then press Refresh.");
            }
        }

        /**
         * Every response carries Cache-Control: no-store, so WebView never reuses an old copy of a
         * kept or live page. The reason phrase must not be empty, so any status but 200 is called
         * Error.
         */
        private WebResourceResponse answer(int status, String kind, String charset, InputStream body) {
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            // Nothing is cached.
            headers.put("Cache-Control", "no-store");
            return new WebResourceResponse(kind, charset, status, status == 200 ? "OK" : "Error",
                headers, body);
        }

        private WebResourceResponse said(int status, String words) {
            // Escaping & and < is enough for the words to show as plain text in the body.
            String to_show = "<!DOCTYPE html><meta name=viewport content='width=device-width, initial-scale=1'>"
                + "<body style='font:16px sans-serif;color:#374151;padding:28px;white-space:pre-wrap'>"
                + words.replace("&", "&amp;").replace("<", "&lt;") + "</body>";
            return answer(status, "text/html", "utf-8",
                new ByteArrayInputStream(to_show.getBytes(StandardCharsets.UTF_8)));
        }

        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // Navigation on the running app's own host, and about: pages such as the blank page
            // showHome loads, stay in the view.
            if (host.equals(url.getHost()) || "about".equals(url.getScheme()))
                return false;
            // Only these go out, to whatever on the phone opens them; anything else goes nowhere.
            String scheme = url.getScheme() == null ? "" : url.getScheme();
            if (scheme.equals("http") || scheme.equals("https") || scheme.equals("mailto")
                    || scheme.equals("tel") || scheme.equals("sms") || scheme.equals("geo"))
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, url));
                }
                catch (ActivityNotFoundException none) {
                    Toast.makeText(MainActivity.this, "Nothing on this phone opens that.", Toast.LENGTH_SHORT).show();
                }
            // true for every other address, so the view itself never leaves the app, whether or
            // not something on the phone opened it.
            return true;
        }
    }

    // Told whether a permission was had.
    public interface Answer { void got(boolean granted); }

    /**
     * Answers at once when the list is empty or any one permission in it is already held, so fine
     * or coarse location alone is enough; otherwise it asks and parks answer under a fresh code
     * until onRequestPermissionsResult, so the answer may come now or later.
     */
    public void withPermission(String[] permissions, Answer answer) {
        boolean already = permissions.length == 0;
        for (String permission : permissions)
            already |= checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        if (already) {
            answer.got(true);
            return;
        }
        int id = nextAsk++;
        asked.put(id, answer);
        requestPermissions(permissions, id);
    }

    @Override public void onRequestPermissionsResult(int id, String[] permissions, int[] granted) {
        super.onRequestPermissionsResult(id, permissions, granted);
        // Removed, so each code is answered once; codes never parked, such as the first-run 99,
        // are ignored.
        Answer waiting = asked.remove(id);
        if (waiting == null)
            return;
        // Any one permission granted counts as yes, matching withPermission; a cancelled request
        // can arrive with an empty array, which counts as refused.
        boolean yes = false;
        for (int answer : granted)
            yes |= answer == PackageManager.PERMISSION_GRANTED;
        waiting.got(yes);
    }

    @Override public void onActivityResult(int asking, int outcome, Intent data) {
        super.onActivityResult(asking, outcome, data);
        // The page is told what was heard through tell, with kind listen.
        if (asking == LISTEN) {
            java.util.ArrayList<String> heard = outcome == RESULT_OK && data != null
                ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
            // Told either way, so the page is not left waiting.
            if (heard == null || heard.isEmpty() || heard.get(0).trim().isEmpty())
                tell("listen", "", "Nothing was heard.");
            else
                tell("listen", heard.get(0), "");
            return;
        }
        if (asking == SENT) {
            if (outcome == RESULT_OK && data != null)
                sent(data.getData());
            return;
        }
        if (asking != PICK)
            return;
        // parseResult reads a single chosen file from the returned intent; a cancelled pick leaves
        // result null.
        Uri[] result = outcome == RESULT_OK ? WebChromeClient.FileChooserParams.parseResult(outcome, data) : null;
        // Several files picked come as ClipData rather than a single Intent.getData().
        if ((result == null || result.length == 0) && outcome == RESULT_OK && data != null
                && data.getClipData() != null) {
            ClipData clip = data.getClipData();
            int count = clip.getItemCount();
            Uri[] gathered = new Uri[count];
            for (int i = 0; i < count; i++)
                gathered[i] = clip.getItemAt(i).getUri();
            result = gathered;
        }
        // The camera answers by leaving behind a photo at the place asked for rather than by returning one.
        if ((result == null || result.length == 0) && outcome == RESULT_OK && photo != null) {
            result = new Uri[] {photo};
            // Cleared so picked does not delete the photo being handed to the page.
            photo = null;
        }
        // Every outcome of a pick, cancelled ones included, reaches picked, so the page's chooser
        // is answered.
        picked(result);
    }

    private void picked(Uri[] answer) {
        // A photo still set here was prepared but not handed over, so its entry is deleted.
        if (photo != null) {
            try {
                getContentResolver().delete(photo, null, null);
            }
            catch (RuntimeException nothingToRemove) {
                // No photograph was ever written.
            }
            photo = null;
        }
        if (picking != null) {
            picking.onReceiveValue(answer);
            // The chooser callback is answered once and then cleared, so no second answer can
            // reach it.
            picking = null;
        }
    }

    // Whether this package carries an app of its own.
    private boolean ownApp() {
        // Opening the asset is enough to know it exists; the stream is closed straight away.
        try (InputStream index = getAssets().open(OWN + "/index.html")) {
            return true;
        }
        catch (IOException notOurs) {
            return false;
        }
    }

    // Answers what the page asks of the phone: permissions, files, the console and its dialogs.
    public final class Asks extends WebChromeClient {
        @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // The final false asks WebView not to keep the decision, so each later prompt goes
            // through withPermission again.
            withPermission(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                allowed -> callback.invoke(origin, allowed, false));
        }

        @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // A chooser still open is answered with null first, so it is not left waiting when the
            // new one replaces it.
            if (picking != null)
                picking.onReceiveValue(null);
            picking = callback;
            boolean any = params.getAcceptTypes() == null || params.getAcceptTypes().length == 0;
            if (!any) {
                for (String type : params.getAcceptTypes())
                    any |= type == null || type.isEmpty() || type.startsWith("image/") || type.equals("*/*");
            }
            if (any && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
                withPermission(new String[] {Manifest.permission.CAMERA}, allowed -> choose(params, allowed));
            else
                choose(params, false);
            return true;
        }

        // The camera is offered beside the picker when it may be used, or opened straight away when the
        // page asks to capture.
        private void choose(FileChooserParams params, boolean camera) {
            Intent shot = null;
            // Reset so only a photo prepared for this pick can be handed over.
            photo = null;
            if (camera) {
                try {
                    ContentValues named = new ContentValues();
                    // Named by the current time in milliseconds, so entries from different picks
                    // do not collide.
                    named.put(MediaStore.Images.Media.DISPLAY_NAME, "visualised-" + System.currentTimeMillis() + ".jpg");
                    named.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    // The MediaStore entry is created first; the camera then writes the picture
                    // into it through EXTRA_OUTPUT.
                    photo = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, named);
                }
                catch (RuntimeException noStorageToPutItIn) {
                    // Nowhere to put it, which is a picture failing and not the picker.
                    photo = null;
                }
                if (photo != null) {
                    shot = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photo);
                    // Grant flags apply to URIs in ClipData, so the photo URI is set there too,
                    // letting the camera app write to it.
                    shot.setClipData(ClipData.newRawUri("", photo));
                    shot.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
            try {
                // When the page asks to capture, the camera opens directly; otherwise the picker
                // opens with the camera offered beside it.
                if (shot != null && params.isCaptureEnabled())
                    startActivityForResult(shot, PICK);
                else {
                    Intent choice = Intent.createChooser(params.createIntent(), null);
                    if (shot != null)
                        choice.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {shot});
                    startActivityForResult(choice, PICK);
                }
            }
            catch (ActivityNotFoundException none) {
                // With nothing to open, the chooser is answered with null and the prepared photo
                // is deleted.
                picked(null);
            }
        }

        // Console lines go to the system log, named by the app.
        @Override public boolean onConsoleMessage(ConsoleMessage message) {
            // The line number is added only when the message names its source.
            String place = message.sourceId() == null || message.sourceId().isEmpty() ? ""
                : " (line " + message.lineNumber() + ")";
            String line = "[" + title + "] " + message.message() + place;
            switch (message.messageLevel()) {
                case ERROR:
                    Log.e("Visualised", line);
                    break;
                case WARNING:
                    Log.w("Visualised", line);
                    break;
                default:
                    Log.i("Visualised", line);
            }
            // Returning true marks the message as handled here.
            return true;
        }

        // The page's alert, confirm and prompt, as dialogs titled with the app's name.
        @Override public boolean onJsAlert(WebView view, String where, String words, JsResult result) {
            // Every way out of these dialogs confirms or cancels result, because the page's script
            // stays blocked until one of them is called.
            new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(words)
                .setPositiveButton("OK", (dialog, which) -> result.confirm())
                .setOnCancelListener(dialog -> result.cancel())
                .show();
            return true;
        }

        @Override public boolean onJsConfirm(WebView view, String where, String words, JsResult result) {
            new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(words)
                .setPositiveButton("OK", (dialog, which) -> result.confirm())
                .setNegativeButton("Cancel", (dialog, which) -> result.cancel())
                .setOnCancelListener(dialog -> result.cancel())
                .show();
            return true;
        }

        @Override public boolean onJsPrompt(WebView view, String where, String words, String preset, JsPromptResult result) {
            // The typed text becomes the prompt's return value; Cancel or Back cancels, and the
            // page gets no text.
            final EditText answer = new EditText(MainActivity.this);
            answer.setSingleLine(true);
            answer.setText(preset == null ? "" : preset);
            FrameLayout bed = new FrameLayout(MainActivity.this);
            bed.setPadding(dp(20), 0, dp(20), 0);
            bed.addView(answer);
            new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(words).setView(bed)
                .setPositiveButton("OK", (dialog, which) -> result.confirm(answer.getText().toString()))
                .setNegativeButton("Cancel", (dialog, which) -> result.cancel())
                .setOnCancelListener(dialog -> result.cancel())
                .show();
            return true;
        }

        // Camera and microphone for the running app only, asked one at a time, each after the last has
        // been answered; the page is granted only what the phone allowed. Other origins are refused.
        @Override public void onPermissionRequest(PermissionRequest request) {
            // Only requests from the running app's own made-up host are considered; every other
            // origin is denied.
            String asked = request.getOrigin() == null ? null : request.getOrigin().getHost();
            if (asked == null || !asked.equals(host)) {
                request.deny();
                return;
            }
            java.util.List<String[]> wanted = new ArrayList<>();
            // Only video and audio capture are mapped to phone permissions; any other resource
            // asked for is left out and never granted.
            for (String resource : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource))
                    wanted.add(new String[] {resource, Manifest.permission.CAMERA});
                else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource))
                    wanted.add(new String[] {resource, Manifest.permission.RECORD_AUDIO});
            }
            // Starts at the first resource with nothing granted yet.
            grantNext(request, wanted, 0, new ArrayList<>());
        }

        /**
         * Recurses once per answered permission, so the system dialogs come one after another.
         * With video and audio asked, the camera allowed and the microphone refused, only
         * RESOURCE_VIDEO_CAPTURE is granted; if all are refused or none were mapped, the request
         * is denied.
         */
        private void grantNext(PermissionRequest request, java.util.List<String[]> wanted,
                int at, java.util.List<String> granted) {
            if (at >= wanted.size()) {
                if (granted.isEmpty())
                    request.deny();
                else
                    request.grant(granted.toArray(new String[0]));
                return;
            }
            withPermission(new String[] {wanted.get(at)[1]}, allowed -> {
                if (allowed)
                    granted.add(wanted.get(at)[0]);
                grantNext(request, wanted, at + 1, granted);
            });
        }
    }

    private void addToHomeScreen(Apps.Kept kept) {
        ShortcutManager shortcuts = getSystemService(ShortcutManager.class);
        if (shortcuts == null || !shortcuts.isRequestPinShortcutSupported()) {
            Toast.makeText(this, "This phone's home screen doesn't take icons from apps.", Toast.LENGTH_LONG).show();
            return;
        }
        // Opens this activity on the kept app's id.
        Intent opens = new Intent(this, MainActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("visualised-kept://" + kept.id));
        // The shortcut id, kept- plus the kept id, is the one keptMenu disables when the app is
        // removed.
        ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "kept-" + kept.id)
            .setShortLabel(kept.name)
            .setLongLabel(kept.name)
            .setIcon(Icon.createWithAdaptiveBitmap(iconFor(kept, dp(108), true)))
            .setIntent(opens)
            .build();
        // The launcher asks the user; with no callback passed, nothing here learns the outcome.
        shortcuts.requestPinShortcut(shortcut, null);
    }

    private void showHome() {
        // Loading a blank page ends the old app's page; shouldOverrideUrlLoading lets about:
        // addresses through.
        web.loadUrl("about:blank");
        // Empty host tells tell, onPageFinished and runInBackground that nothing runs.
        host = "";
        liveSource = "";
        runInBackground(false);
        device.reset();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The list is read afresh each time, so it shows every keep and removal since the last
        // visit.
        java.util.List<Apps.Kept> data = apps.all();
        keptList.setAdapter(new ArrayAdapter<Apps.Kept>(this, android.R.layout.simple_list_item_1,
            new ArrayList<>(data)) {
            // Each row is built new, with the recycled view ignored: the unframed 44dp icon, the
            // name in bold, then the version, if any, and when it was kept.
            @Override public View getView(int at, View recycled, ViewGroup parent) {
                Apps.Kept kept = getItem(at);
                LinearLayout row = new LinearLayout(MainActivity.this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(14), dp(10), dp(14), dp(10));
                ImageView icon = new ImageView(MainActivity.this);
                icon.setImageBitmap(iconFor(kept, dp(44), false));
                row.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
                LinearLayout words = new LinearLayout(MainActivity.this);
                words.setOrientation(LinearLayout.VERTICAL);
                words.setPadding(dp(14), 0, 0, 0);
                words.addView(words(kept.name, 16, 0xFF111827, true));
                String kept_on = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(kept.when));
                words.addView(words((kept.version.isEmpty() ? "" : "Version " + kept.version + "  ·  ") + "kept " + kept_on,
                    13, 0xFF6B7280, false));
                row.addView(words, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                return row;
            }
        });
        // The explaining text shows only while nothing is kept.
        nothingKept.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
        home.setVisibility(View.VISIBLE);
        running.setVisibility(View.INVISIBLE);
        bar(BRAND);
        device.brightness(-1);
    }

    /**
     * Sets the status bar colour and picks the icon shade by perceived brightness, weighting red
     * 0.299, green 0.587 and blue 0.114. The brand colour 0x1E3A8A gives about 0.23, so the icons
     * are light; white gives 1.0, above 0.6, so they are dark.
     */
    private void bar(int colour) {
        // Legible whichever way round the app's colour has been chosen to be.
        getWindow().setStatusBarColor(colour);
        double bright = (0.299 * Color.red(colour) + 0.587 * Color.green(colour) + 0.114 * Color.blue(colour)) / 255;
        View in = getWindow().getDecorView();
        int flags = in.getSystemUiVisibility();
        flags = bright > 0.6 ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                             : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        in.setSystemUiVisibility(flags);
    }

    // What is heard is told to the page from onActivityResult.
    public void listen(String prompt) {
        // Hands off to the phone's speech recogniser; a phone without one tells the page straight
        // away.
        Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (prompt != null && !prompt.isEmpty())
            speech.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        try {
            startActivityForResult(speech, LISTEN);
        }
        catch (ActivityNotFoundException none) {
            tell("listen", "", "This phone has nothing to listen with.");
        }
    }

    // Keeps the last 300 lines the running app logged.
    public void log(String entry) {
        // Each entry is stamped with the time it arrived.
        logged.add(DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date()) + "  " + entry);
        // Once past 300, the oldest entries are dropped first.
        while (logged.size() > 300)
            logged.remove(0);
    }
}
