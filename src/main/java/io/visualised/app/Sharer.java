package io.visualised.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Serves an exported page, and the installer next to it, over plain http on a free local port.
 * Only GET and HEAD are answered.
 */
final class Sharer {
    /**
     * Put into the served page before </head>: marks it as a preview and, once the offer banner
     * ('vml_offer') shows up, points its "Get the app" link at the installer served here,
     * creating the link if the banner has none. Polls every 300 ms and gives up after 40 tries.
     */
    private static final String OFFER = "<script>"
        + "window.VML_PREVIEW = true;"
        + "(function(){"
        + "var n=0,t=setInterval(function(){"
        +   "var b=document.getElementById('vml_offer');"
        +   "if(!b){if(++n>40)clearInterval(t);return}clearInterval(t);"
        +   "var g=null,a=b.querySelectorAll('a');"
        +   "for(var i=0;i<a.length;i++)if(/Get the app/.test(a[i].textContent))g=a[i];"
        +   "if(!g){g=document.createElement('a');g.textContent='Get the app';" +
            "g.style.cssText='color:#93C5FD;text-decoration:none;white-space:nowrap';" +
            "b.insertBefore(g,b.lastChild)}"
        +   "g.href='/Visualised.apk'"
        + "},300)})();"
        + "</script>\n";

    // Volatile: cleared by close(), read by the accept loop.
    private volatile boolean open = true;

    private final File installer;
    private final ServerSocket socket;
    private final byte[] page;

    public Sharer(File html, File installer)
            throws IOException {
        this.installer = installer;
        try (FileInputStream in = new FileInputStream(html)) {
            // The whole file is decoded as UTF-8 and then re-encoded, so the served bytes are the
            // file's text with only the script added.
            String text = new String(Apps.readAll(in, Apps.MAX_PAGE), StandardCharsets.UTF_8);
            // The script goes into the served bytes only; the file itself is left as it is.
            int headEnd = text.indexOf("</head>");
            // A page that already carries the installer link is served unchanged, so the script is
            // never added twice. A page with no </head> also goes out as it is.
            if (headEnd >= 0 && !text.contains("g.href='/Visualised.apk'"))
                text = text.substring(0, headEnd) + OFFER + text.substring(headEnd);
            page = text.getBytes(StandardCharsets.UTF_8);
        }
        // The chosen port is only known after binding; port() reports it.
        socket = new ServerSocket(0);   // 0: any free port
        Thread loop = new Thread(() -> {
            // The flag alone cannot wake a blocked accept(). close() also shuts the socket, and
            // the IOException that follows ends the loop.
            while (open) {
                try {
                    Socket client = socket.accept();
                    // One thread per connection.
                    new Thread(() -> answer(client), "visualised-share-answer").start();
                } catch (IOException closed) { return; }   // closing is what stops this
            }
        }, "visualised-share");
        // Daemon, so a share left open does not keep the process alive.
        loop.setDaemon(true);
        loop.start();
    }

    /**
     * The phone's site-local IPv4 address to hand out: a hotspot interface's first, then wifi's,
     * then any other's; null when none is found or the interfaces can't be read.
     */
    public static String address() {
        try {
            String hotspot = null, wifi = null, other = null;
            // getNetworkInterfaces may return null; the NullPointerException that Collections.list
            // then throws falls into the RuntimeException catch and gives null.
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = face.getName().toLowerCase();
                // Skip interfaces that are down, loopback, cellular or tunnels.
                if (!face.isUp() || face.isLoopback()
                        || name.startsWith("rmnet") || name.startsWith("ccmni")
                        || name.startsWith("pdp") || name.startsWith("v4-")
                        || name.startsWith("clat") || name.startsWith("tun")
                        || name.startsWith("dummy")) continue;
                for (InetAddress a : Collections.list(face.getInetAddresses())) {
                    if (!(a instanceof Inet4Address) || !a.isSiteLocalAddress()) continue;
                    // A matching name overrides an address found earlier in the same group, so the
                    // last one seen wins within each group.
                    if (name.startsWith("ap") || name.startsWith("swlan")
                            || name.startsWith("softap")
                            || name.startsWith("wlan1") || name.startsWith("wl0.")) {
                        hotspot = a.getHostAddress();   // the radio doing the hosting
                    } else if (name.startsWith("wlan")) {
                        wifi = a.getHostAddress();      // a joined wifi network
                    } else {
                        other = a.getHostAddress();
                    }
                }
            }
            return hotspot != null ? hotspot : wifi != null ? wifi : other;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private void answer(Socket client) {
        try (Socket c = client) {
            // A read that waits longer than 8 seconds throws, and the catch below closes the
            // connection quietly.
            c.setSoTimeout(8000);   // a connection that stops talking is not holding the line
            BufferedReader http = new BufferedReader(new InputStreamReader(
                c.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = http.readLine();
            // The headers are read and dropped up to the blank line so the request is fully taken
            // in before answering. Only the request line is used.
            for (String line = request; line != null && !line.isEmpty(); line = http.readLine());
            // A client that closes before sending anything gives a null request line. That becomes
            // a 404, because reads is false.
            String[] asked = request == null ? new String[0] : request.split(" ");
            // "GET /index.html?x=1 HTTP/1.1" gives "/index.html?x=1", and the query is cut off
            // below to leave "/index.html".
            String asks = asked.length > 1 ? asked[1] : "";
            int query_at = asks.indexOf('?');
            if (query_at >= 0) asks = asks.substring(0, query_at);

            OutputStream out = c.getOutputStream();
            boolean reads = asked.length > 0 && ("GET".equals(asked[0]) || "HEAD".equals(asked[0]));
            boolean page_asked = reads && (asks.equals("/") || asks.equals("/index.html"));
            // The installer is checked on every request, so it is served only while the file
            // exists.
            boolean offer = reads && asks.equals("/Visualised.apk")
                    && installer != null && installer.isFile();
            if (page_asked) {
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n"
                    + "Content-Length: " + page.length + "\r\nCache-Control: no-store\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                // HEAD gets the same headers, including Content-Length, but no body.
                if ("GET".equals(asked[0])) out.write(page);
            } else if (offer) {
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/vnd.android.package-archive\r\n"
                    + "Content-Length: " + installer.length() + "\r\n"
                    + "Content-Disposition: attachment; filename=\"Visualised.apk\"\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                // The installer goes out a block at a time.
                if ("GET".equals(asked[0])) {
                    try (FileInputStream stream = new FileInputStream(installer)) {
                        byte[] block = new byte[64 * 1024];
                        // The loop stops at end of file, where read returns -1. The length comes
                        // from installer.length(), so a file that changes size while being sent
                        // would not match its header.
                        for (int got = stream.read(block); got > 0; got = stream.read(block))
                            out.write(block, 0, got);
                    }
                }
            } else if (reads && asks.startsWith("/_")) {
                // The page's own requests under /_ are acknowledged with an empty answer.
                out.write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            } else out.write(("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (IOException|RuntimeException ignored) { }   // a client walking off is not an
                                                             // error worth a stack trace
    }

    public void close() {
        // The flag is cleared before the socket closes, so the accept loop sees it once accept()
        // fails.
        open = false;
        try { socket.close(); } catch (IOException closed) { }
    }

    public int port() { return socket.getLocalPort(); }
}
