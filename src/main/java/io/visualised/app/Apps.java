package io.visualised.app;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * The apps you've kept.
 *
 * Each is a folder under the app's own files, holding the page itself, its
 * name, where it came from, its version and its icon.
 */
final class Apps
{
/**
 * One kept app, as much as the list shows: enough to draw a row, not to read
 * the page that's kept with it.
 */
public static final class Kept
{
	/** The folder it lives in — its identity wherever it's asked for. */
	final String id;
	/** What it's called, which is what its page says it's called. */
	final String name;
	/**
	 * Where it came from, as the address you gave for it — empty for one that
	 * was sent to you rather than fetched, which has nowhere to fetch it from.
	 */
	final String source;
	/** The version the page named when it was kept, or empty if it named none. */
	final String version;
	/** When it was last kept, as a time since the epoch, in milliseconds. */
	final long when;
	/** The icon the page carried, saved as a file — or null if it had none. */
	final File icon;

	public Kept(String id, String name, String source, String version, long when, File icon)
		{this.id = id; this.name = name; this.source = source; this.version = version; this.when = when; this.icon = icon;}

	@Override
	public String toString() {return name;}
}


	private final File root;

	public Apps(Context context) {root = new File(context.getFilesDir(), "apps");}


	static final int MAX_PAGE = 64 * 1024 * 1024;


/**
 * The address for a page open on another computer.
 *
 * Local things get the plaintext scheme and everything else TLS.
 *
 * @param host an address as typed
 * @param path a path on that computer, beginning with a slash, or empty for the start of it
 * @return a full address to fetch the page at
 */
public static String address(String host, String path)
	{
	if (host == null) host = "";
	// The part before any port; an address with a port counts as local.
	int at = host.lastIndexOf(':');
	// A colon with nothing but a closing bracket after it belongs to a bracketed address, not to a
	// port, so such a host is left whole.
	String name = (at > 0 && !host.endsWith("]")) ? host.substring(0, at) : host;
	// A bare number, a name without a dot or a .local name counts as local, and so does any host
	// with a port.
	boolean local =
		at > 0 || name.matches("[0-9.]+") || name.equals("localhost")
			|| !name.contains(".") || name.endsWith(".local");
	return (local ? "http://" : "https://") + host + (path == null || path.isEmpty() ? "/" : path);
	}


/**
 * A page from the internet, by its address.
 *
 * @param where the full address to fetch it from
 * @return the page's bytes
 * @throws IOException if the answer isn't a 200, the page is too big, or the
 *         computer can't be reached
 */
public static byte[] fetch(String where) throws IOException
	{
	HttpURLConnection connection = open(where, null, 20000);
	try
		{
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) throw new IOException("The computer answered " + code + ".");
		try(InputStream in = connection.getInputStream()) {return readAll(in, MAX_PAGE);}
		}
	finally {connection.disconnect();}
	}


	private String freshId(String name)
		{
		// Runs of anything but a letter or digit become one hyphen, and hyphens at either end are
		// dropped: "My App!" gives "my-app".
		String id = name.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
		if (id.isEmpty()) id = "app";
		// Cutting to 40 can leave a hyphen at the end; it stays, since the trimming is already
		// done.
		if (id.length() > 40) id = id.substring(0, 40);
		String candidate = id;
		// The first free folder wins: "my-app", then "my-app-2", "my-app-3" and so on.
		for(int n = 2; new File(root, candidate).exists(); n++) candidate = id + "-" + n;
		return candidate;
		}


	private static final Pattern VERSION = Pattern.compile("<meta name=\"app-version\" content=\"([^\"]*)\"");
	private static final Pattern ICON = Pattern.compile("<link rel=\"icon\" href=\"data:image/(?:png|jpeg|webp);base64,([A-Za-z0-9+/=]+)\"");
	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);

@SneakyThrows
private Kept keepPage(byte[] page, String source, String id)
	{
	String html = new String(page, java.nio.charset.StandardCharsets.UTF_8);
	// A page that doesn't mention vml_window is turned away before anything is written.
	if (!html.contains("vml_window"))
		throw new IOException(source.isEmpty() ? "That file isn't a Visualised app." : "That address didn't give a Visualised app.");

	Matcher title = TITLE.matcher(html);
	String name = title.find() ? unescape(title.group(1).trim()) : "App";
	if (name.isEmpty()) name = "App";

	// A given folder is passed through safe(), so it can't name a path outside the apps folder.
	String folder = id != null ? safe(id) : freshId(name);
	File dir = new File(root, folder);
	if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("The app couldn't be saved on this phone.");

	// The page first, then its name, source and version alongside it.
	write(new File(dir, "index.html"), page);
	write(new File(dir, "name.txt"), name.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	write(new File(dir, "source.txt"), source.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	Matcher meta = VERSION.matcher(html);
	write(new File(dir, "version.txt"), (meta.find() ? unescape(meta.group(1).trim()) : "").getBytes(java.nio.charset.StandardCharsets.UTF_8));
	// The icon embedded in the page as a data URI, saved as a file of its own.
	File icon = new File(dir, "icon.png");
	Matcher favicon = ICON.matcher(html);
	byte[] picture = null;
	if (favicon.find())
		try {picture = Base64.decode(favicon.group(1), Base64.DEFAULT);} catch(IllegalArgumentException e) {/* not valid base64 */}
	// With no icon, or one that doesn't decode, an icon left from an earlier keep is deleted, so a
	// refreshed app doesn't show a stale one.
	if (picture != null && picture.length > 0) write(icon, picture); else icon.delete();

	return kept(dir);
	}


private static Kept kept(File dir)
	{
	File icon = new File(dir, "icon.png");
	return new Kept(dir.getName(), readText(new File(dir, "name.txt"), dir.getName()),
		readText(new File(dir, "source.txt"), ""), readText(new File(dir, "version.txt"), ""),
		new File(dir, "index.html").lastModified(), icon.isFile() ? icon : null);
	}


/**
 * Open a connection, following up to five redirects by hand, and only to
 * http or https addresses.
 *
 * @param url where to connect
 * @param headers request headers to send, or null for none
 * @param read ms to wait for each read
 * @return the connection, not yet fetched through
 */

public static HttpURLConnection open(String url, Map<String, String> headers, int read) throws IOException
	{
	URL at = new URL(url);
	for(int hops = 0; ; hops++)
		{
		HttpURLConnection connection = (HttpURLConnection) at.openConnection();
		connection.setConnectTimeout(8000);
		connection.setReadTimeout(read);
		// Redirects are followed here by hand, so each hop is checked to be http or https.
		connection.setInstanceFollowRedirects(false);
		if (headers != null)
			for(Map.Entry<String, String> h : headers.entrySet()) connection.setRequestProperty(h.getKey(), h.getValue());
		int code = connection.getResponseCode();
		String moved = connection.getHeaderField("Location");
		// A 304 isn't a move; after five hops, the last answer is returned as it stands, redirect
		// or not.
		if (code >= 300 && code < 400 && code != 304 && moved != null && hops < 5)
			{
			connection.disconnect();
			// The new address is resolved against the current one, so a relative Location works.
			at = new URL(at, moved);
			if (!"http".equals(at.getProtocol()) && !"https".equals(at.getProtocol()))
				throw new IOException("The page has moved somewhere this app can't follow.");
			continue;
			}
		return connection;
		}
	}


/**
 * Everything in a stream, into one piece, with a ceiling on how much is taken.
 *
 * @param in where to read from
 * @param max the most to take
 * @return it all
 */
public static byte[] readAll(InputStream in, int max) throws IOException
	{
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	byte[] buffer = new byte[65536];
	// A read of zero or less ends the loop.
	for(int got; (got = in.read(buffer)) > 0; )
		{
		out.write(buffer, 0, got);
		// The check comes after each write, so up to one buffer more than max may be read before
		// giving up.
		if (out.size() > max) throw new IOException("That page is too big.");
		}
	return out.toByteArray();
	}


	private static String readText(File file, String fallback)
		{
		try(InputStream in = new java.io.FileInputStream(file))
			{
			// These small files are capped at 4096 bytes, and a missing, unreadable or blank file
			// gives the fallback.
			String read = new String(readAll(in, 4096), java.nio.charset.StandardCharsets.UTF_8).trim();
			return read.isEmpty() ? fallback : read;
			}
		catch(IOException e) {return fallback;}
		}


/**
 * A name reduced to lowercase letters, digits and hyphens — safe to use as a
 * folder name.
 *
 * @param name anything
 * @return the same, stripped of everything else, never empty
 */
public static String safe(String name)
	{
	// Unlike freshId, hyphens are kept and nothing is replaced, only dropped.
	String trimmed = name == null ? "" : name.toLowerCase().replaceAll("[^a-z0-9-]", "");
	return trimmed.isEmpty() ? "app" : trimmed;
	}


	private static String unescape(String text)
		{
		// &amp; goes last, so "&amp;lt;" becomes "&lt;" and not "<".
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
		}


	private static void write(File file, byte[] body) throws IOException
		{
		try(FileOutputStream out = new FileOutputStream(file)) {out.write(body);}
		}


	/**
	 * The kept apps.
	 *
	 * @return them, sorted by name, ignoring case
	 */
	public List<Kept> all()
		{
		ArrayList<Kept> kept = new ArrayList<Kept>();
		File[] dirs = root.listFiles();
		// Only folders holding an index.html count as apps.
		if (dirs != null) for(File dir : dirs) if (new File(dir, "index.html").isFile()) kept.add(kept(dir));
		Collections.sort(kept, (a, b) -> a.name.compareToIgnoreCase(b.name));
		return kept;
		}


	/**
	 * The kept app that was fetched from an address, if there is one — so that
	 * asking for it again becomes updating it.
	 *
	 * @param source the address as typed
	 * @return the kept app, or null
	 */
	public Kept from(String source)
		{
		for(Kept app : all()) if (app.source.equals(source)) return app;
		return null;
		}


	/**
	 * Fetch a page from an address and keep it, in a new folder or one given.
	 *
	 * @param source the address as typed — kept as given, for the next time
	 * @param keeping the folder to keep it in, or null to give a new one
	 * @return the app as kept
	 * @throws IOException if there's no page there, or nothing at it is one
	 */
	public Kept keep(String source, String keeping) throws IOException
		{
		return keepPage(fetch(source), source, keeping);
		}


/**
 * A page that was sent rather than fetched. One with the same title as an
 * earlier sent app replaces it; anything else gets a folder of its own.
 *
 * @param page its bytes
 * @return the app as kept
 */
public Kept keepSent(byte[] page)
	{
	Matcher title = TITLE.matcher(new String(page, java.nio.charset.StandardCharsets.UTF_8));
	String name = title.find() ? unescape(title.group(1).trim()) : "";
	for(Kept app : all())
		if (app.source.isEmpty() && app.name.equals(name)) return keepPage(page, "", app.id);
	return keepPage(page, "", null);
	}

	/**
	 * Where a kept app's page lives.
	 *
	 * @param id the folder's name, as given out in the listing
	 * @return a file on this phone holding its page
	 */
	public File page(String id) {return new File(new File(root, safe(id)), "index.html");}


	/**
	 * Forget an app, and everything it kept with it.
	 *
	 * @param id the folder's name, as given out in the listing
	 */
	public void remove(String id)
		{
		File dir = new File(root, safe(id));
		File[] kept = dir.listFiles();
		// Only the files directly inside are deleted; the folder itself goes only once it's empty.
		if (kept != null) for(File file : kept) file.delete();
		dir.delete();
		}

}
