/*
 * Exercises the home screen and the ways an app reaches the WebView: live from a computer, kept on
 * the phone, or sent as a file. A JDK HttpServer started in computer() plays the computer, serving
 * PAGE and a few other answers by path; live holds the address the WebView loads for it. Requests
 * to the app.visualised.invalid hosts are answered by the activity's WebViewClient, which the
 * tests call directly through Helper.request. Other tests reach Apps, the Given content provider,
 * Sharer and the WebChromeClient's dialogs, permissions and file chooser. The server is stopped
 * after each test.
 */
package io.visualised.app;

import static io.visualised.app.Helper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Started fresh before each test and stopped after it, on a port the system picks.
     */
    private HttpServer server;
    private String live;

    @Before public void computer() throws Exception {
        // /moved sets its Location before reply, since headers can't change once
        // sendResponseHeaders has run; it then answers 302 with the page. /headers echoes the
        // header names received, /plain answers plain text in ISO-8859-1, /same answers 304 and
        // every other path gives PAGE.
        server = serve(x -> {
            String path = x.getRequestURI().getPath();
            if (path.equals("/moved"))
                x.getResponseHeaders().set("Location", "/");
            if (path.equals("/headers"))
                reply(x, 200, null, x.getRequestHeaders().keySet().toString());
            else if (path.equals("/plain"))
                reply(x, 200, "text/plain; charset=\"ISO-8859-1\"", "no app here");
            else
                reply(x, path.equals("/moved") ? 302 : path.equals("/same") ? 304 : 200,
                    "text/html; charset=utf-8", PAGE);
        });
        live = "https://live-127-0-0-1-" + server.getAddress().getPort() + ".app.visualised.invalid/";
    }

    @After public void off() {
        // A delay of 0 closes the server without waiting for open exchanges.
        server.stop(0);
    }

    // Job 1
    @Test public void homeScreen() {
        // start(null) rather than start(), so the first prompt stays unanswered for the checks
        // below.
        MainActivity activity = start(null);
        // The first launch asks, in one prompt, for camera, microphone, both location levels and
        // notifications.
        assertArrayEquals(new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.POST_NOTIFICATIONS"}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        String all = texts(activity.getWindow().getDecorView());
        assertTrue(all, all.contains("Version 1.0"));
        assertTrue(all, all.contains("Nothing kept yet"));
        answer(activity, false);
        // Asked once only.
        MainActivity again = start(null);
        // The last requested permission is kept per activity, so null here shows the new activity
        // made no request.
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    // Job 2
    @Test public void openLive() throws Exception {
        MainActivity activity = start();
        // Opening host:port loads the live address rather than the computer's own URL.
        open(activity, where(server));
        assertEquals(live, web(activity).getLastLoadedUrl());
        // Origin and Referer are dropped on the way to the computer while other headers pass; the
        // JDK server's header map normalises names, so X-Wanted arrives as X-wanted.
        WebResourceResponse page = request(activity, live + "headers?x=1",
            Map.of("Origin", "https://x", "Referer", "https://x/", "X-Wanted", "yes"));
        assertEquals(200, page.getStatusCode());
        // Live answers carry Cache-Control: no-store.
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        String headers = read(page.getData());
        assertTrue(headers, headers.contains("X-wanted") && !headers.contains("Origin") && !headers.contains("Referer"));

        // The page's own look reaches the status bar and the live bar.
        web(activity).getWebViewClient().onPageFinished(find(activity.getWindow().getDecorView(), android.webkit.WebView.class), live);
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("\"#FFFFFF\\nTally\\n2.1\"");
        // A white colour gives a white status bar with the light-status-bar flag, so the bar's
        // icons are drawn dark.
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        String bar = texts(activity.getWindow().getDecorView());
        // The live bar shows the page's version and where it was fetched from.
        assertTrue(bar, bar.contains("v2.1  ·  fetched ") && bar.contains(" from " + where(server)));
        click(activity, "Refresh");
        // Refresh reloads the WebView exactly once.
        assertEquals(1, web(activity).getReloadInvocations());

        // The keyboard's Go, and the address remembered for the next start.
        activity.onBackPressed();
        EditText address = find(activity.getWindow().getDecorView(), EditText.class);
        address.setText("localhost:" + server.getAddress().getPort() + "/same");
        // Go on the keyboard opens like the button; localhost keeps its name in the live host, and
        // the path /same follows it.
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://live-localhost-" + server.getAddress().getPort() + ".app.visualised.invalid/same",
            web(activity).getLastLoadedUrl());
        // A new launch shows the last address typed.
        assertEquals(address.getText().toString(), find(start(null).getWindow().getDecorView(), EditText.class)
            .getText().toString());
    }

    // What Pages passes on from the computer, and what it says when it can't.
    @Test public void livePassing() throws Exception {
        MainActivity activity = start();
        open(activity, where(server));
        // The 302 from /moved is followed to /, so the page arrives with status 200.
        WebResourceResponse moved = request(activity, live + "moved", Map.of());
        assertEquals(200, moved.getStatusCode());
        assertTrue(read(moved.getData()).contains("vml_window"));
        // A 304 from the computer is passed on as 502.
        assertEquals(502, request(activity, live + "same", Map.of()).getStatusCode());
        WebResourceResponse plain = request(activity, live + "plain", Map.of());
        // The Content-Type is split into MIME type and encoding, with the quotes around the
        // charset removed.
        assertEquals("text/plain", plain.getMimeType());
        assertEquals("ISO-8859-1", plain.getEncoding());
        // The root's text/html; charset=utf-8 gives text/html as the MIME type.
        assertEquals("text/html", request(activity, live, Map.of()).getMimeType());
        // Hosts other than the live one give null, which leaves the request to the WebView itself.
        assertNull(request(activity, "https://elsewhere.example/", Map.of()));
        server.stop(0);
        // With the computer gone the answer is 503 and a page naming the address it tried.
        WebResourceResponse gone = request(activity, live, Map.of());
        assertEquals(503, gone.getStatusCode());
        assertTrue(read(gone.getData()).contains("No answer from " + where(server)));
    }

    @Test public void addresses() {
        // Numeric addresses, one-word names and .local names get http; the dotted public name
        // below gets https. An empty, null or "/" path becomes "/", while "/a" is kept.
        assertEquals("http://192.168.1.20:8000/", Apps.address("192.168.1.20:8000", ""));
        assertEquals("https://apps.example.org/a", Apps.address("apps.example.org", "/a"));
        assertEquals("http://laptop/", Apps.address("laptop", null));
        assertEquals("http://box.local/", Apps.address("box.local", "/"));
        assertEquals("http://10.0.0.2/", Apps.address("10.0.0.2", "/"));
        MainActivity activity = start();
        // An ftp address is refused with a toast giving an example of the expected form.
        open(activity, "ftp://files.example/");
        assertEquals("That doesn't look like an address. It is like 192.168.1.20:8000", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Blank input is ignored with no toast, and the home screen stays up with Open visible.
        open(activity, "  ");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, labelled(activity.getWindow().getDecorView(), "Open").getVisibility());
    }

    // Job 3
    @Test public void designersLink() throws Exception {
        // The link extra is VL1 followed by 43 letters and digits.
        String link = "VL1" + "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG";
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("visualised://" + where(server) + "/app"))
            .putExtra("link", link));
        AlertDialog asked = dialog();
        assertEquals("Open this app and join the link?", shadowOf(asked).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        // The link follows the live address as its fragment.
        assertEquals(live + "app#" + link, web(activity).getLastLoadedUrl());
        // A link into a kept app opens the kept one, with no asking.
        keep("/app");
        // KEPT then carries the link as its fragment, and no dialog is pressed before it loads.
        MainActivity again = start(new Intent(Intent.ACTION_VIEW, Uri.parse("visualised://" + where(server) + "/app"))
            .putExtra("link", link));
        assertEquals(KEPT + "#" + link, web(again).getLastLoadedUrl());
    }

    /**
     * Kept apps get a host of their own, made from the title: "Tally & Co" gives tally-co.
     */
    private static final String KEPT = "https://tally-co.app.visualised.invalid/";

    /**
     * Keeps the app through Apps directly, without the screen, so a test can start with an app
     * already kept.
     */
    private Apps.Kept keep(String path) throws Exception {
        return new Apps(RuntimeEnvironment.getApplication()).keep("http://" + where(server) + path, null);
    }

    private static ListView list(MainActivity activity) {
        return find(activity.getWindow().getDecorView(), ListView.class);
    }

    /**
     * Long-presses the first row by calling the list's listener directly, then idles so the menu
     * dialog shows.
     */
    private static void hold(MainActivity activity) {
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, 0, 0);
        idle();
    }

    // Job 5
    @Test public void openKept() throws Exception {
        keep("/");
        // The server is stopped before opening, so everything below comes from the phone's copy.
        server.stop(0);
        MainActivity activity = start();
        list(activity).performItemClick(null, 0, 0);
        idle();
        assertEquals(KEPT, web(activity).getLastLoadedUrl());
        // The row holding Refresh is hidden for a kept app.
        assertEquals(View.GONE, ((View) labelled(activity.getWindow().getDecorView(), "Refresh").getParent()).getVisibility());
        // index.html is the kept page itself; a file that was never kept, and a kept host that
        // doesn't exist, give 404 rather than null.
        WebResourceResponse page = request(activity, KEPT + "index.html", Map.of());
        assertEquals(200, page.getStatusCode());
        assertEquals(PAGE, read(page.getData()));
        assertEquals(404, request(activity, KEPT + "app.js", Map.of()).getStatusCode());
        assertEquals(404, request(activity, "https://other.app.visualised.invalid/", Map.of()).getStatusCode());
        activity.onBackPressed();
        // Back blanks the WebView and shows the list again.
        assertEquals("about:blank", web(activity).getLastLoadedUrl());
        assertTrue(texts(activity.getWindow().getDecorView()).contains("On this phone"));

        // Its home-screen icon.
        assertEquals(KEPT, web(start(new Intent(Intent.ACTION_VIEW, Uri.parse("visualised-kept://tally-co"))))
            .getLastLoadedUrl());
        // An icon for an app that is no longer kept gives a toast instead of opening.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("visualised-kept://gone")));
        assertEquals("That app isn't on this phone any more.", ShadowToast.getTextOfLatestToast());
    }

    // Job 6
    @Test public void sentFile() throws Exception {
        // The sent file is written into the app's cache and handed over as the EXTRA_STREAM of an
        // ACTION_SEND.
        File sent = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sent.html");
        Files.writeString(sent.toPath(), PAGE);
        MainActivity activity = start(new Intent(Intent.ACTION_SEND).setType("text/html")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sent)));
        // The app asks before keeping; keeping finishes later, so the test waits for its toast.
        assertEquals("Keep this app on this phone?", shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("is on this phone"));
        assertEquals(KEPT, web(activity).getLastLoadedUrl());

        // Sent again with the same title, it replaces the one kept.
        Files.writeString(sent.toPath(), PAGE.replace("2.1", "3.0"));
        ShadowToast.reset();
        // onNewIntent with ACTION_VIEW and a file Uri goes through the same confirm; the test then
        // reads version 3.0 and a count of one from Apps.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(sent)));
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("3.0", new Apps(activity).all().get(0).version);
        assertEquals(1, new Apps(activity).all().size());

        // Chosen from the list's own button: a file that isn't an app.
        Files.writeString(sent.toPath(), "<html>hello</html>");
        activity.onBackPressed();
        // The button starts the system's document picker; the chosen file then goes through the
        // same confirm dialog.
        click(activity, "Open an app someone sent you");
        Intent choosing = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, choosing.getAction());
        shadowOf(activity).receiveResult(choosing, MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(sent)));
        press(AlertDialog.BUTTON_POSITIVE);
        // The refusal comes as a dialog once reading the file has finished.
        until(() -> "That couldn't be kept".equals(shadowOf(dialog()).getTitle()));
        assertEquals("That file isn't a Visualised app.", shadowOf(dialog()).getMessage());
    }

    // Job 7
    @Test public void keptMenu() throws Exception {
        keep("/");
        MainActivity activity = start();
        hold(activity);
        // The menu is titled with the app's name and holds five rows, four of which are chosen in
        // this test.
        assertEquals("Tally & Co", shadowOf(dialog()).getTitle());
        assertEquals(5, dialog().getListView().getCount());
        choose("Add to the home screen");
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        // The shortcut's id is kept- plus the host, and it opens the visualised-kept address.
        assertEquals("kept-tally-co", pinned.getId());
        assertEquals("visualised-kept://tally-co", pinned.getIntent().getDataString());

        hold(activity);
        // Fetch the newest reaches the still-running server, then reloads the kept address.
        choose("Fetch the newest");
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("now the newest"));
        assertEquals(KEPT, web(activity).getLastLoadedUrl());

        activity.onBackPressed();
        hold(activity);
        choose("Open");
        assertEquals(KEPT, web(activity).getLastLoadedUrl());
        activity.onBackPressed();
        hold(activity);
        // Remove asks first; after it, the list is empty and the empty-state text shows again.
        choose("Remove");
        assertEquals("Remove Tally & Co?", shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list(activity).getCount());
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Nothing kept yet"));
    }

    // Job 8
    @Test public void shareAsFile() throws Exception {
        Apps.Kept kept = keep("/");
        MainActivity activity = start();
        hold(activity);
        // Share opens a second list; "Send it, and Visualised too" explains itself in a dialog
        // before sending.
        choose("Share");
        choose("Send it, and Visualised too");
        assertEquals("Sending both", shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent sending = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Both files go in one ACTION_SEND_MULTIPLE through the io.visualised.app.given provider:
        // the installer first, then the app under its host, named by its title with the spaces and
        // & escaped in the URI.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sending.getAction());
        Uri app = Uri.parse("content://io.visualised.app.given/app/tally-co/Tally%20%26%20Co.html");
        assertEquals(java.util.List.of(Uri.parse("content://io.visualised.app.given/visualised/Visualised.apk"), app),
            sending.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        ContentResolver resolver = activity.getContentResolver();
        // Column 0 is the display name and column 1 the size; PAGE is all ASCII, so its length in
        // characters is its size in bytes.
        try (Cursor row = resolver.query(app, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Tally & Co.html", row.getString(0));
            assertEquals(PAGE.length(), row.getLong(1));
        }
        assertEquals("text/html", resolver.getType(app));
        assertEquals(PAGE, read(resolver.openInputStream(app)));
        // The installed package, which the phone puts at sourceDir.
        activity.getApplicationInfo().sourceDir = new File("target/visualised.apk").getAbsolutePath();
        Uri apk = Given.visualised();
        assertEquals("application/vnd.android.package-archive", resolver.getType(apk));
        assertEquals(new File("target/visualised.apk").length(), resolver.openInputStream(apk).readAllBytes().length);
    }

    // What Given refuses.
    @Test public void givenRefuses() throws Exception {
        // Writing to a kept app's file through Given throws FileNotFoundException.
        keep("/");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri app = Uri.parse("content://io.visualised.app.given/app/tally-co/Tally.html");
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(app));
        // An unknown host, a path with no file name and an unknown first segment each give
        // FileNotFoundException on reading and an empty cursor, not a null one, on query.
        for (String path : new String[] {"app/gone/Gone.html", "app/tally-co", "other/tally-co/x.html"}) {
            Uri nothing = Uri.parse("content://io.visualised.app.given/" + path);
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(nothing));
            try (Cursor row = resolver.query(nothing, null, null, null, null)) {
                assertEquals(0, row.getCount());
            }
        }
    }

    // Job 9
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void codeToScan() throws Exception {
        // Native graphics mode gives real pixels, so the drawn code can be decoded with ZXing.
        keep("/");
        File source = new File(RuntimeEnvironment.getApplication().getFilesDir(), "apps/tally-co/source.txt");
        String local = Files.readString(source.toPath());
        // Once source.txt holds an https address, the code points at the open.html page, with that
        // address as its fragment.
        Files.writeString(source.toPath(), "https://apps.example.org/tally/");
        MainActivity activity = start();
        hold(activity);
        choose("Share");
        choose("Show a code to scan");
        Bitmap drawn = ((BitmapDrawable) find(dialog().findViewById(android.R.id.custom), ImageView.class).getDrawable()).getBitmap();
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        assertEquals("https://apps.example/open.html#https://apps.example.org/tally/", new QRCodeReader().decode(
            new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(drawn.getWidth(), drawn.getHeight(), pixels))))
            .getText());

        // No Wi-Fi address on this machine, for an app from a computer.
        Files.writeString(source.toPath(), local);
        // With the computer's http source restored, the dialog shows a message in place of a code.
        activity = start();
        hold(activity);
        choose("Share");
        choose("Show a code to scan");
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("To hand this app over, both phones need"));
    }

    // Sharer serves the page with its offer, and the installer, on 127.0.0.1.
    @Test public void sharer() throws Exception {
        File page = File.createTempFile("page", ".html");
        Files.writeString(page.toPath(), PAGE);
        // The second file is served as /Visualised.apk; pom.xml's length is what the download is
        // checked against.
        Sharer sharer = new Sharer(page, new File("pom.xml"));
        try {
            String at = "http://127.0.0.1:" + sharer.port();
            // The query string is ignored: / still gives the page, as HTML in UTF-8.
            HttpURLConnection got = (HttpURLConnection) new URL(at + "/?x=1").openConnection();
            assertEquals("text/html; charset=utf-8", got.getContentType());
            String served = read(got.getInputStream());
            // The served page gains a script, placed before </head>, that links to
            // /Visualised.apk.
            assertTrue(served.contains("g.href='/Visualised.apk'") && served.indexOf("</script>") < served.indexOf("</head>"));
            HttpURLConnection head = (HttpURLConnection) new URL(at + "/index.html").openConnection();
            head.setRequestMethod("HEAD");
            // HEAD on /index.html reports the length of the served page's UTF-8 bytes, added
            // script included.
            assertEquals(served.getBytes("UTF-8").length, head.getContentLengthLong());
            assertEquals(new File("pom.xml").length(), read(new URL(at + "/Visualised.apk").openStream()).length());
            // /_ping answers 204 with no body; any other path, and a POST, give 404.
            assertEquals(204, ((HttpURLConnection) new URL(at + "/_ping").openConnection()).getResponseCode());
            assertEquals(404, ((HttpURLConnection) new URL(at + "/other").openConnection()).getResponseCode());
            HttpURLConnection post = (HttpURLConnection) new URL(at + "/").openConnection();
            post.setRequestMethod("POST");
            assertEquals(404, post.getResponseCode());
        }
        finally {
            // close runs even when an assertion fails, so the port is freed.
            sharer.close();
        }
    }

    // Job 4, and the list of job 1
    @Test public void keepLive() throws Exception {
        MainActivity activity = start();
        open(activity, where(server));
        // Keep fetches from the server, stores the app under files/apps/<host> and then loads the
        // kept address.
        click(activity, "Keep on this phone");
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("is on this phone"));
        assertEquals("https://tally-co.app.visualised.invalid/", web(activity).getLastLoadedUrl());
        File kept = new File(activity.getFilesDir(), "apps/tally-co");
        // Name, source, version and icon are stored as separate files; icon.png holds over 60
        // bytes taken from the page's icon.
        assertEquals("Tally & Co", Files.readString(new File(kept, "name.txt").toPath()));
        assertEquals("http://" + where(server) + "/", Files.readString(new File(kept, "source.txt").toPath()));
        assertEquals("2.1", Files.readString(new File(kept, "version.txt").toPath()));
        assertTrue(new File(kept, "icon.png").length() > 60);

        activity.onBackPressed();
        ListView list = list(activity);
        String row = texts(list.getAdapter().getView(0, null, list));
        // Each row shows the name, then "Version 2.1  ·  kept " followed by when it was kept.
        assertTrue(row, row.startsWith("Tally & Co\nVersion 2.1  ·  kept "));
        // The empty-state text is found by its whole wording and must be hidden once an app is
        // kept.
        assertEquals(View.GONE, labelled(activity.getWindow().getDecorView(), "Nothing kept yet. Open an app from"
            + " your computer, then choose Keep on this phone: after that it runs anywhere, with the computer off,"
            + " and can have an icon of its own on the home screen.").getVisibility());

        // Keeping again updates the same one.
        open(activity, where(server));
        // The toast changes to the "now the newest" wording, and apps/ still holds one folder.
        click(activity, "Keep on this phone");
        until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("now the newest"));
        assertEquals("Tally & Co on this phone is now the newest: version 2.1.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new File(activity.getFilesDir(), "apps").list().length);

        // A page that isn't an app is refused.
        open(activity, where(server) + "/plain");
        // /plain answers text/plain rather than an app, so keeping stops with a dialog.
        click(activity, "Keep on this phone");
        until(() -> dialog() != null);
        assertEquals("That couldn't be fetched", shadowOf(dialog()).getTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("That address didn't give a Visualised app."));
    }

    // Job 10
    @Test public void pageLog() throws Exception {
        MainActivity activity = start();
        open(activity, where(server));
        for (int i = 0; i < 305; i++)
            device(activity).log("line " + i);
        // Long-pressing the live bar's label opens the log, titled with the address.
        labelled(activity.getWindow().getDecorView(), "Live from " + where(server)).performLongClick();
        assertEquals("Logged by " + where(server), shadowOf(dialog()).getTitle());
        String shown = find(dialog().findViewById(android.R.id.custom), TextView.class).getText().toString();
        assertTrue(shown.endsWith("  line 304") && shown.contains("  line 5\n") && !shown.contains("line 4\n"));
        // The positive button shares the shown text, with the address in the subject.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(shown, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Log from " + where(server), sent.getStringExtra(Intent.EXTRA_SUBJECT));

        // From the kept app's menu, for the app that logged it.
        keep("/");
        // Lines logged while a kept app runs are listed under that app and reached from its menu.
        activity = start();
        list(activity).performItemClick(null, 0, 0);
        device(activity).log("kept line");
        activity.onBackPressed();
        hold(activity);
        choose("See what it logged");
        assertEquals("Logged by Tally & Co", shadowOf(dialog()).getTitle());
    }

    // Job 11
    @Test public void pageAsks() throws Exception {
        MainActivity activity = start();
        open(activity, where(server));
        WebChromeClient asks = web(activity).getWebChromeClient();
        // A JsResult with a receiver that does nothing still records confirm or cancel, which
        // getResult reads.
        JsResult alert = new JsResult(done -> { });
        asks.onJsAlert(null, live, "Hello", alert);
        // Dialogs for the page are titled with the host it came from.
        assertEquals(where(server), shadowOf(dialog()).getTitle());
        assertEquals("Hello", shadowOf(dialog()).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(alert.getResult());
        JsResult confirm = new JsResult(done -> { });
        asks.onJsConfirm(null, live, "Sure?", confirm);
        // The negative button cancels, so the confirm gives false.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(confirm.getResult());
        JsPromptResult prompt = new JsPromptResult(done -> { });
        asks.onJsPrompt(null, live, "Name?", "Ann", prompt);
        // The prompt's field starts with the page's default and hands back what was typed into it.
        EditText answer = find(dialog().getWindow().getDecorView(), EditText.class);
        assertEquals("Ann", answer.getText().toString());
        answer.setText("Bo");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Bo", prompt.getStringResult());

        // Console errors are logged under the tag Visualised at ERROR, as [host] message (line n).
        asks.onConsoleMessage(new ConsoleMessage("oops", live, 3, ConsoleMessage.MessageLevel.ERROR));
        ShadowLog.LogItem logged = ShadowLog.getLogsForTag("Visualised").get(0);
        assertEquals(Log.ERROR, logged.type);
        assertEquals("[" + where(server) + "] oops (line 3)", logged.msg);

        // Location, asked of the phone for the page.
        boolean[] located = new boolean[1];
        // Granting the phone's prompt calls the callback with allow set to true.
        asks.onGeolocationPermissionsShowPrompt(live, (origin, allow, retain) -> located[0] = allow);
        answer(activity, true);
        assertTrue(located[0]);

        // Camera and microphone, for the running app only, one ask at a time.
        java.util.List<String> granted = new java.util.ArrayList<>();
        // The first prompt, granted, covers video capture and the second, declined, covers audio,
        // so grant receives video capture alone.
        asks.onPermissionRequest(media(live, granted));
        answer(activity, true);
        answer(activity, false);
        assertEquals(java.util.List.of(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted);
        granted.clear();
        // An origin outside the live host is denied without any prompt being answered.
        asks.onPermissionRequest(media("https://elsewhere.example/", granted));
        assertEquals(java.util.List.of("denied"), granted);
    }

    /**
     * A request for video and audio capture whose grant adds the granted resources to the list and
     * whose deny adds "denied".
     */
    private static PermissionRequest media(String origin, java.util.List<String> granted) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() {
                return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
            }
            @Override public void grant(String[] resources) { granted.addAll(java.util.Arrays.asList(resources)); }
            @Override public void deny() { granted.add("denied"); }
        };
    }

    /** The WebView provider's part, which Robolectric lacks: the picked file as the chooser's answer. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserHost {
        /**
         * Returns the picked Uri as a one-item array, or null when there is no data or no Uri in
         * it.
         */
        @Implementation protected static Uri[] parseResult(int outcome, Intent data) {
            return data == null || data.getData() == null ? null : new Uri[] {data.getData()};
        }
    }

    // Job 11: the file chooser, with the camera beside it, and its answer.
    @Test @Config(shadows = ChooserHost.class) public void fileChooser() throws Exception {
        // The camera feature is switched on, so the chooser can offer a capture intent beside the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        MainActivity activity = start();
        open(activity, where(server));
        Uri[][] picked = new Uri[1][];
        web(activity).getWebChromeClient().onShowFileChooser(null, uris -> picked[0] = uris,
            new WebChromeClient.FileChooserParams() {
                @Override public int getMode() { return MODE_OPEN; }
                @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
                @Override public boolean isCaptureEnabled() { return false; }
                @Override public CharSequence getTitle() { return null; }
                @Override public String getFilenameHint() { return null; }
                @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
            });
        // The prompt raised by onShowFileChooser is granted; the chooser is then started for a
        // result.
        answer(activity, true);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The first initial intent is the camera capture.
        Intent shot = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The result runs through ChooserHost.parseResult, so the callback receives the picked
        // Uri.
        shadowOf(activity).receiveResult(chooser, MainActivity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, picked[0]);
    }

    // Job 12
    @Test public void linksOut() {
        MainActivity activity = start();
        open(activity, where(server));
        WebViewClient pages = web(activity).getWebViewClient();
        // A page inside the live host stays in the WebView: false lets it load.
        assertFalse(pages.shouldOverrideUrlLoading(null, asking(live + "next.html", Map.of())));
        // Web, mail, phone, text and map addresses are taken from the WebView and handed to other
        // apps as ACTION_VIEW with the address as data.
        for (String out : new String[] {"https://example.org/", "http://example.org/", "mailto:a@example.org",
                "tel:123", "sms:123", "geo:1,2"}) {
            assertTrue(pages.shouldOverrideUrlLoading(null, asking(out, Map.of())));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(out, started.getDataString());
        }
        // intent:, file: and javascript: addresses are also taken from the WebView, but nothing is
        // started for them.
        for (String nowhere : new String[] {"intent://x", "file:///etc/passwd", "javascript:alert(1)"}) {
            assertTrue(pages.shouldOverrideUrlLoading(null, asking(nowhere, Map.of())));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
