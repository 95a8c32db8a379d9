/*
 * Stand-in for the phone's media store (the system's "media" content provider behind MediaStore), which Robolectric
 * does not have. Like the real one it knows the files on external storage: a file gets its number when first asked
 * for. It answers the two look-ups the app makes: a content Uri ending in a number gives that file's _id and _data
 * (its path), and a query with "_data=?" gives the row of the file at that path. Tests register it with register()
 * and make the Uri a system picker would return with uriOf(...).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class MediaStoreStandIn extends ContentProvider {
	private final List<String> paths = new ArrayList<>();

	public static MediaStoreStandIn register() {
		return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	/** The file's Uri in the given table, e.g. MediaStore.Video.Media.EXTERNAL_CONTENT_URI. */
	public Uri uriOf(Uri table, File file) {
		return ContentUris.withAppendedId(table, idOf(file.getAbsolutePath()));
	}

	private synchronized long idOf(String path) {
		if (!paths.contains(path)) paths.add(path);
		return paths.indexOf(path) + 1;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		if (projection == null) projection = new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
		MatrixCursor cursor = new MatrixCursor(projection);
		String path = null;
		String last = uri.getLastPathSegment();
		if (last != null && last.matches("\\d+")) {
			int id = Integer.parseInt(last);
			if (id >= 1 && id <= paths.size()) path = paths.get(id - 1);
		} else if ((MediaStore.MediaColumns.DATA + "=?").equals(selection) && new File(args[0]).isFile()) {
			path = args[0];
		}
		if (path != null) {
			Object[] row = new Object[projection.length];
			// Only _id and _data get values here; any other requested column stays null, unlike
			// the system media store, which fills the columns it has.
			for (int i = 0; i < projection.length; i++) {
				if (projection[i].equals(MediaStore.MediaColumns._ID)) row[i] = idOf(path);
				else if (projection[i].equals(MediaStore.MediaColumns.DATA)) row[i] = path;
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
