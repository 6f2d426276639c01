package io.visualised.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The phone's and the WebView's part, written once for the home and the bridge tests. */
final class Helper {
    /** A page that holds vml_window, a title, a version and an icon. */
    static final String PAGE = "<html><head><title>Tally &amp; Co</title><meta name=\"app-version\" content=\"2.1\">"
        + "<link rel=\"icon\" href=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4"
        + "2mP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC\"></head><body><div id=\"vml_window\"></div></body></html>";

    /** The app started from the launcher, its first permission prompt, if any, answered no. */
    static MainActivity start() {
        MainActivity activity = start(null);
        if (shadowOf(activity).getLastRequestedPermission() != null)
            answer(activity, false);
        return activity;
    }

    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Answers the permission prompt on screen as a person would, allowing all or nothing. */
    static void answer(Activity activity, boolean yes) {
        ShadowActivity shadow = shadowOf(activity);
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (yes)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        shadow.getNextStartedActivity();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads and the main looper run until the condition holds. */
    static void until(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static ShadowWebView web(Activity activity) {
        return shadowOf(find(activity.getWindow().getDecorView(), WebView.class));
    }

    /** The object the activity added to its WebView as VisualisedDevice. */
    static Device device(Activity activity) {
        return (Device) web(activity).getJavascriptInterface("VisualisedDevice");
    }

    /** What the page was last told through window.vmlFromPhone. */
    static String told(Activity activity) {
        idle();
        return String.valueOf(web(activity).getLastEvaluatedJavascript());
    }

    /** Lets the app run until the page is told of that kind, then what it was told. */
    static String told(Activity activity, String kind) {
        until(() -> told(activity).contains("(\"" + kind + "\","));
        return told(activity);
    }

    /** The script that tells the page. */
    static String tell(String kind, String value, String message) {
        return "window.vmlFromPhone&&window.vmlFromPhone(" + org.json.JSONObject.quote(kind) + ","
            + org.json.JSONObject.quote(value) + "," + org.json.JSONObject.quote(message) + ")";
    }

    /** Types into the address row and presses Open. */
    static void open(Activity activity, String address) {
        find(activity.getWindow().getDecorView(), EditText.class).setText(address);
        click(activity, "Open");
    }

    static void click(Activity activity, String label) {
        View button = labelled(activity.getWindow().getDecorView(), label);
        assertTrue(label, button != null && button.performClick());
        idle();
    }

    static View labelled(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = labelled(((ViewGroup) view).getChildAt(i), label);
            if (found != null)
                return found;
        }
        return null;
    }

    static <T extends View> T find(View view, Class<T> kind) {
        if (kind.isInstance(view))
            return kind.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), kind);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The visible texts, one a line. */
    static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView)
            all.append(((TextView) view).getText()).append('\n');
        if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    static AlertDialog dialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the dialog on screen. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Chooses a row of the list dialog on screen. */
    static void choose(String row) {
        AlertDialog dialog = dialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            if (dialog.getListView().getItemAtPosition(i).toString().startsWith(row)) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        throw new AssertionError("no row " + row);
    }

    /** A request as the WebView hands it over. */
    static WebResourceRequest asking(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** What the WebView's host asks of the activity's Pages for an address. */
    static WebResourceResponse request(Activity activity, String url, Map<String, String> headers) {
        return web(activity).getWebViewClient().shouldInterceptRequest(null, asking(url, headers));
    }

    static String read(InputStream in) throws IOException {
        try (InputStream from = in) {
            return new String(from.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A computer on this machine serving its answers; each handler calls reply. */
    static HttpServer serve(com.sun.net.httpserver.HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (type != null)
            exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String where(HttpServer server) {
        return "127.0.0.1:" + server.getAddress().getPort();
    }
}
