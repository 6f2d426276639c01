package io.visualised.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Something given out, read-only: a page that's kept, or this app as it's
 * installed.
 */
public final class Given extends ContentProvider
{
	/** This provider's authority, set from the package name when it starts. */
	static String AUTHORITY = "io.visualised.app.given";


	/**
	 * To a page that's kept.
	 *
	 * @param app whose page it is
	 * @return an address it can be given out on
	 */
	public static Uri app(Apps.Kept app)
		{
		// Characters that don't belong in a file name become spaces; only the last segment is the
		// name shown.
		String name = app.name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", " ").trim();
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("app")
			.appendPath(app.id).appendPath(name.isEmpty() ? "App.html" : name + ".html").build();
		}

	/**
	 * To this app's installed package.
	 *
	 * @return an address for it, ending in its file name
	 */
	public static Uri visualised()
		{
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("visualised")
			.appendPath("Visualised.apk").build();
		}


	/**
	 * Which of the things given out this is, and where to find it if it's here.
	 *
	 * @param uri the address it's given out on
	 * @return the file to give out
	 * @throws FileNotFoundException for an address we don't give out, or one no
	 *         longer here
	 */
	private File file(Uri uri) throws FileNotFoundException
		{
		List<String> parts = uri.getPathSegments();
		File file = null;
		// Only the middle segment is used to find the page; the name after it is only for display.
		if (getContext() != null && parts.size() == 3 && "app".equals(parts.get(0)))
			file = new Apps(getContext()).page(parts.get(1));
		else if (getContext() != null && parts.size() == 2 && "visualised".equals(parts.get(0)))
			file = new File(getContext().getApplicationInfo().sourceDir);
		if (file == null || !file.isFile()) throw new FileNotFoundException("Nothing is given at " + uri);
		return file;
		}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
		// Any mode but read is refused.
		if (!"r".equals(mode)) throw new FileNotFoundException("These can only be read.");
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}


	@Override
	public String getType(Uri uri)
		{
		String path = uri.getLastPathSegment();
		return path != null && path.endsWith(".apk") ? "application/vnd.android.package-archive" : "text/html";
		}


	@Override
	public boolean onCreate() {AUTHORITY = getContext().getPackageName() + ".given"; return true;}


	@Override
	public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order)
		{
		// With no columns asked for, the name and size are given, as openable content requires.
		if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
		MatrixCursor cursor = new MatrixCursor(columns, 1);
		try
			{
			File file = file(uri);
			Object[] row = new Object[columns.length];
			for(int c = 0; c < columns.length; c++)
				{
				// The display name is the last segment of the address, not the file's own name.
				if (OpenableColumns.DISPLAY_NAME.equals(columns[c])) row[c] = uri.getLastPathSegment();
				else if (OpenableColumns.SIZE.equals(columns[c])) row[c] = file.length();
				}
			cursor.addRow(row);
			}
		catch(FileNotFoundException e) {/* an empty cursor when there's nothing there */}
		return cursor;
		}


	@Override public int update(Uri uri, ContentValues values, String where, String[] args) {return 0;}
	@Override public int delete(Uri uri, String where, String[] args) {return 0;}
	@Override public Uri insert(Uri uri, ContentValues values) {return null;}
}
