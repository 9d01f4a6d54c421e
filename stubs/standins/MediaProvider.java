/*
 * Stand-in for Android's media provider (authority "media") and the gallery that picks from it:
 * the images are the files of one folder, which the run names, with _id, _data and
 * date_modified, newest first. A run registers it for the authority "media".
 */
package standins;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MediaProvider extends ContentProvider {
    /** The folder whose files are the images. */
    public static File folder;

    private static final String[] COLUMNS = {"_id", "_data", "date_modified"};

    /** The gallery's answer to a pick: the newest image, or a cancelled pick when there is none. */
    public static Intent pickNewest() {
        List<File> images = newestFirst();
        return images.isEmpty() ? null : new Intent().setData(ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, byName(images).indexOf(images.get(0).getName()) + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        String last = uri.getLastPathSegment();
        List<File> images = newestFirst();
        List<String> names = byName(images);
        for (File image : images) {
            long id = names.indexOf(image.getName()) + 1;
            if (last.matches("\\d+") && Long.parseLong(last) != id) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case "_id": row[i] = id; break;
                    case "_data": row[i] = image.getAbsolutePath(); break;
                    case "date_modified": row[i] = image.lastModified() / 1000; break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static List<File> newestFirst() {
        File[] files = folder == null ? null : folder.listFiles(File::isFile);
        List<File> images = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        images.sort((a, b) -> a.lastModified() != b.lastModified()
                ? Long.compare(b.lastModified(), a.lastModified()) : a.getName().compareTo(b.getName()));
        return images;
    }

    /** The images' names in name order: an image's id is its place there, from 1. */
    private static List<String> byName(List<File> images) {
        List<String> names = new ArrayList<>();
        for (File image : images) {
            names.add(image.getName());
        }
        Collections.sort(names);
        return names;
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
