package io.visualised.app;

import static io.visualised.app.Helper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceResponse;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private HttpServer server;
    private String live;

    @Before public void computer() throws Exception {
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
        server.stop(0);
    }

    // Job 1
    @Test public void homeScreen() {
        MainActivity activity = start(null);
        assertArrayEquals(new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.POST_NOTIFICATIONS"}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        String all = texts(activity.getWindow().getDecorView());
        assertTrue(all, all.contains("Version 1.0"));
        assertTrue(all, all.contains("Nothing kept yet"));
        answer(activity, false);
        // Asked once only.
        MainActivity again = start(null);
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    // Job 2
    @Test public void openLive() throws Exception {
        MainActivity activity = start();
        open(activity, where(server));
        assertEquals(live, web(activity).getLastLoadedUrl());
        WebResourceResponse page = request(activity, live + "headers?x=1",
            Map.of("Origin", "https://x", "Referer", "https://x/", "X-Wanted", "yes"));
        assertEquals(200, page.getStatusCode());
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        String headers = read(page.getData());
        assertTrue(headers, headers.contains("X-wanted") && !headers.contains("Origin") && !headers.contains("Referer"));

        // The page's own look reaches the status bar and the live bar.
        web(activity).getWebViewClient().onPageFinished(find(activity.getWindow().getDecorView(), android.webkit.WebView.class), live);
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("\"#FFFFFF\\nTally\\n2.1\"");
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        String bar = texts(activity.getWindow().getDecorView());
        assertTrue(bar, bar.contains("v2.1  ·  fetched ") && bar.contains(" from " + where(server)));
        click(activity, "Refresh");
        assertEquals(1, web(activity).getReloadInvocations());

        // The keyboard's Go, and the address remembered for the next start.
        activity.onBackPressed();
        EditText address = find(activity.getWindow().getDecorView(), EditText.class);
        address.setText("localhost:" + server.getAddress().getPort() + "/same");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://live-localhost-" + server.getAddress().getPort() + ".app.visualised.invalid/same",
            web(activity).getLastLoadedUrl());
        assertEquals(address.getText().toString(), find(start(null).getWindow().getDecorView(), EditText.class)
            .getText().toString());
    }

    // What Pages passes on from the computer, and what it says when it can't.
    @Test public void livePassing() throws Exception {
        MainActivity activity = start();
        open(activity, where(server));
        WebResourceResponse moved = request(activity, live + "moved", Map.of());
        assertEquals(200, moved.getStatusCode());
        assertTrue(read(moved.getData()).contains("vml_window"));
        assertEquals(502, request(activity, live + "same", Map.of()).getStatusCode());
        WebResourceResponse plain = request(activity, live + "plain", Map.of());
        assertEquals("text/plain", plain.getMimeType());
        assertEquals("ISO-8859-1", plain.getEncoding());
        assertEquals("text/html", request(activity, live, Map.of()).getMimeType());
        assertNull(request(activity, "https://elsewhere.example/", Map.of()));
        server.stop(0);
        WebResourceResponse gone = request(activity, live, Map.of());
        assertEquals(503, gone.getStatusCode());
        assertTrue(read(gone.getData()).contains("No answer from " + where(server)));
    }

    @Test public void addresses() {
        assertEquals("http://192.168.1.20:8000/", Apps.address("192.168.1.20:8000", ""));
        assertEquals("https://apps.example.org/a", Apps.address("apps.example.org", "/a"));
        assertEquals("http://laptop/", Apps.address("laptop", null));
        assertEquals("http://box.local/", Apps.address("box.local", "/"));
        assertEquals("http://10.0.0.2/", Apps.address("10.0.0.2", "/"));
        MainActivity activity = start();
        open(activity, "ftp://files.example/");
        assertEquals("That doesn't look like an address. It is like 192.168.1.20:8000", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        open(activity, "  ");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, labelled(activity.getWindow().getDecorView(), "Open").getVisibility());
    }

    // Job 3
    @Test public void designersLink() {
        String link = "VL1" + "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG";
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("visualised://" + where(server) + "/app"))
            .putExtra("link", link));
        AlertDialog asked = dialog();
        assertEquals("Open this app and join the link?", shadowOf(asked).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(live + "app#" + link, web(activity).getLastLoadedUrl());
    }

    // Job 4, and the list of job 1
    @Test public void keepLive() throws Exception {
        MainActivity activity = start();
        open(activity, where(server));
        click(activity, "Keep on this phone");
        until(() -> ShadowToast.getTextOfLatestToast().contains("is on this phone"));
        assertEquals("https://tally-co.app.visualised.invalid/", web(activity).getLastLoadedUrl());
        File kept = new File(activity.getFilesDir(), "apps/tally-co");
        assertEquals("Tally & Co", Files.readString(new File(kept, "name.txt").toPath()));
        assertEquals("http://" + where(server) + "/", Files.readString(new File(kept, "source.txt").toPath()));
        assertEquals("2.1", Files.readString(new File(kept, "version.txt").toPath()));
        assertTrue(new File(kept, "icon.png").length() > 60);

        activity.onBackPressed();
        ListView list = find(activity.getWindow().getDecorView(), ListView.class);
        String row = texts(list.getAdapter().getView(0, null, list));
        assertTrue(row, row.startsWith("Tally & Co\nVersion 2.1  ·  kept "));
        assertEquals(View.GONE, labelled(activity.getWindow().getDecorView(), "Nothing kept yet. Open an app from"
            + " your computer, then choose Keep on this phone: after that it runs anywhere, with the computer off,"
            + " and can have an icon of its own on the home screen.").getVisibility());

        // Keeping again updates the same one.
        open(activity, where(server));
        click(activity, "Keep on this phone");
        until(() -> ShadowToast.getTextOfLatestToast().contains("now the newest"));
        assertEquals("Tally & Co on this phone is now the newest: version 2.1.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new File(activity.getFilesDir(), "apps").list().length);

        // A page that isn't an app is refused.
        open(activity, where(server) + "/plain");
        click(activity, "Keep on this phone");
        until(() -> dialog() != null);
        assertEquals("That couldn't be fetched", shadowOf(dialog()).getTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("That address didn't give a Visualised app."));
    }
}
