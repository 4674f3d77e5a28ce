/*
 * Serves image rows to media store queries in tests from a static list of files, where an image's
 * id is its 1-based place in the list. insert reserves a cache file and returns its id, and
 * openFile opens the file for an id. query describes every file, or the one the URI ends with,
 * using the file itself and its decoded JPEG bounds. Registering the provider empties the list, so
 * tests add files to it afterwards.
 */
package game;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** The device's media store for the tests: the images in the gallery, and those the camera adds. */
public class FakeMediaStore extends ContentProvider {

	static final List<File> files = new ArrayList<>();

	@Override
	public boolean onCreate() {
		files.clear();
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The name uses the count before adding, so the first insert reserves media0.jpg with id
		// 1. No file is created here.
		File file = new File(getContext().getCacheDir(), "media" + files.size() + ".jpg");
		files.add(file);
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
		String[] columns = projection != null ? projection.clone() : new String[]{"_id", "_data",
				"mime_type", "width", "height", "_size", "_display_name", "bucket_id", "bucket_display_name", "date_added"};
		for (int i = 0; i < columns.length; i++) {
			// Strips an alias prefix, so a projection entry such as "COUNT(*) AS count" names its
			// column "count".
			columns[i] = columns[i].replaceFirst(".* AS ", "");
		}
		MatrixCursor cursor = new MatrixCursor(columns);
		// Any page but the first comes back empty, so a reader paging by offset stops after one
		// page.
		boolean firstPage = args == null || args.getInt(ContentResolver.QUERY_ARG_OFFSET) == 0;
		// A URI ending in digits, such as .../images/media/2, asks for that id alone.
		boolean one = uri.getLastPathSegment().matches("\\d+");
		for (int id = 1; firstPage && id <= files.size(); id++) {
			if (!one || ContentUris.parseId(uri) == id) {
				cursor.addRow(row(cursor.getColumnNames(), id, files.get(id - 1)));
			}
		}
		return cursor;
	}

	private static Object[] row(String[] columns, long id, File file) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		Object[] row = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			switch (columns[i]) {
				case "_id": row[i] = id; break;
				case "_data": row[i] = file.getPath(); break;
				case "mime_type": row[i] = "image/jpeg"; break;
				case "width": row[i] = bounds.outWidth; break;
				case "height": row[i] = bounds.outHeight; break;
				case "_size": row[i] = file.length(); break;
				case "_display_name": row[i] = file.getName(); break;
				case "bucket_display_name": row[i] = "Camera"; break;
				case "date_added": row[i] = file.lastModified() / 1000; break;
				// Unnamed columns get 0, except count and bucket_id, so every image sits in one
				// bucket with id 1, named Camera.
				default: row[i] = columns[i].equals("count") || columns[i].equals("bucket_id") ? 1 : 0;
			}
		}
		return row;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Id 1 opens index 0; an id outside 1 to size throws IndexOutOfBoundsException.
		return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return query(uri, projection, (Bundle) null, null);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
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
