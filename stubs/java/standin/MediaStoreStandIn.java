/*
 * A plain stand-in for Android's media store (the "media" content provider), for runs and tests
 * here; not the real thing. Under Robolectric nothing answers content://media/..., so this provider
 * answers what the media-share handlers (com.torletro.spark.directory.mediastore) ask of it:
 * queries on external/{images,video,audio}/media and external/{images,video}/thumbnails, and
 * openFile on external/{images,video,audio}/media/<_id>.
 *
 * Its rows are the files of one folder and its subfolders (setFolder, else the system property
 * standin.media.dir, else ./media), read again on each call. A file's kind and MIME type come from
 * its extension; other files are left out. _id = place of the file in the path-sorted list of all
 * media files, from 1; bucket = its parent folder (bucket_id = hash of the lower-case folder path,
 * as Android makes it); title = file name without extension; album = the bucket name; dates = the
 * file's modification time. The folder holds no thumbnails, so the thumbnail tables have no rows.
 * Selections: null or "<column> = ?|<value>"; sort orders: null (by _id) or "<column> ASC|DESC".
 *
 * Tests: Robolectric.setupContentProvider(MediaStoreStandIn.class, "media"); a run under
 * Robolectric: MediaStoreStandIn.register().
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreStandIn extends ContentProvider {

	private static final String MIME_TYPES = "jpg=image/jpeg jpeg=image/jpeg png=image/png gif=image/gif bmp=image/bmp "
			+ "mp4=video/mp4 3gp=video/3gpp mkv=video/x-matroska mp3=audio/mpeg m4a=audio/mp4 wav=audio/x-wav flac=audio/flac";

	private static File sFolder = null;

	public static void setFolder(File folder) {
		sFolder = folder;
	}

	/** Registers a new stand-in for the "media" authority in the running Robolectric environment. */
	public static void register() throws Exception {
		// Through reflection: this file is compiled with the main code, where Robolectric is not on the class path.
		Class.forName("org.robolectric.Robolectric").getMethod("setupContentProvider", Class.class, String.class)
				.invoke(null, MediaStoreStandIn.class, "media");
	}

	private static File folder() {
		return sFolder != null ? sFolder : new File(System.getProperty("standin.media.dir", "media"));
	}

	/** The rows of one table ("images", "video" or "audio"), in _id order. */
	private static List<Map<String, Object>> rows(String table) {
		List<File> files = new ArrayList<File>();
		collect(folder(), files);
		files.sort(Comparator.comparing(File::getPath));
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < files.size(); i++) {
			File f = files.get(i);
			String mime = mimeType(f);
			if (!table.equals(tableOf(mime)))
				continue;
			String name = f.getName();
			File parent = f.getAbsoluteFile().getParentFile();
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("_id", i + 1);
			row.put("_data", f.getAbsolutePath());
			row.put("_size", f.length());
			row.put("mime_type", mime);
			row.put("title", name.substring(0, name.lastIndexOf('.')));
			row.put("date_added", f.lastModified() / 1000);
			row.put("date_modified", f.lastModified() / 1000);
			row.put("bucket_id", parent.getPath().toLowerCase(Locale.ROOT).hashCode());
			row.put("bucket_display_name", parent.getName());
			row.put("description", null);
			if (table.equals("images")) {
				row.put("orientation", 0);
			} else {
				row.put("duration", null);
			}
			if (table.equals("video"))
				row.put("resolution", null);
			if (table.equals("audio")) {
				row.put("album", parent.getName());
				for (String column : new String[] { "album_id", "artist", "composer", "track", "year" })
					row.put(column, null);
			}
			rows.add(row);
		}
		return rows;
	}

	private static void collect(File dir, List<File> files) {
		File[] list = dir.listFiles();
		if (list == null)
			return;
		for (File f : list) {
			if (f.isDirectory())
				collect(f, files);
			else if (mimeType(f) != null)
				files.add(f);
		}
	}

	private static String mimeType(File f) {
		String name = f.getName().toLowerCase(Locale.ROOT);
		for (String pair : MIME_TYPES.split(" ")) {
			int eq = pair.indexOf('=');
			if (name.endsWith("." + pair.substring(0, eq)))
				return pair.substring(eq + 1);
		}
		return null;
	}

	private static String tableOf(String mime) {
		if (mime == null)
			return null;
		String kind = mime.substring(0, mime.indexOf('/'));
		return kind.equals("image") ? "images" : kind;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// external/<table>/media or external/<table>/thumbnails
		List<String> path = uri.getPathSegments();
		if (path.size() != 3 || !(path.get(2).equals("media") || path.get(2).equals("thumbnails")))
			throw new IllegalArgumentException("Unknown URI: " + uri);
		List<Map<String, Object>> rows = path.get(2).equals("media") ? rows(path.get(1)) : new ArrayList<Map<String, Object>>();

		if (selection != null) {
			String[] sides = selection.split("=");
			String column = sides[0].trim();
			String value = sides[1].trim().equals("?") ? selectionArgs[0] : sides[1].trim();
			rows.removeIf(row -> !String.valueOf(row.get(column)).equals(value));
		}
		if (sortOrder != null) {
			String[] words = sortOrder.trim().split("\\s+");
			Comparator<Map<String, Object>> order = Comparator.comparing(row -> (Comparable) row.get(words[0]));
			rows.sort(words.length > 1 && words[1].equalsIgnoreCase("DESC") ? order.reversed() : order);
		}

		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map<String, Object> row : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				if (!row.containsKey(projection[i]))
					throw new IllegalArgumentException("No such column: " + projection[i]);
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// external/<table>/media/<_id>
		List<String> path = uri.getPathSegments();
		if (path.size() == 4 && path.get(2).equals("media")) {
			for (Map<String, Object> row : rows(path.get(1))) {
				if (String.valueOf(row.get("_id")).equals(path.get(3)))
					return ParcelFileDescriptor.open(new File((String) row.get("_data")), ParcelFileDescriptor.MODE_READ_ONLY);
			}
		}
		throw new FileNotFoundException("No file for " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only stand-in");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only stand-in");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only stand-in");
	}
}
