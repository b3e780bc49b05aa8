/*
 * Serves staged APK files from the "verified-updates" folder in the app's cache directory as
 * read-only content URIs under the authority package name plus ".update". uri builds such an
 * address from a file name. getType, query and openFile all resolve it through findFile first,
 * which turns any malformed address into an exception before a file is touched. query reports a
 * fixed display name and the file's length, openFile hands out a read-only descriptor, and insert,
 * delete and update are refused.
 */
package de.belroro.mobile;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class AndroidUpdateFileProvider extends ContentProvider {
    static Uri uri(String packageName, File file) {
        return new Uri.Builder().scheme("content")
                .authority(packageName + ".update")
                .appendPath(file.getName()).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        // Called only to validate, so an invalid URI throws IllegalArgumentException instead of
        // returning the APK type.
        findFile(uri);
        return AndroidUpdateClient.MIME_APK;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] args, String order) {
        File file = findFile(uri);
        // A null projection falls back to display name and size.
        String[] columns = projection == null
                ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }
                : projection;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            switch (column) {
                case OpenableColumns.DISPLAY_NAME: row.add("BelroRo-Mobil.apk"); break;
                case OpenableColumns.SIZE: row.add(file.length()); break;
                // Unknown columns get null so the row stays as wide as the column list.
                default: row.add(null); break;
            }
        }
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only the exact mode "r" passes; "w", "rw" or "rwt" fail.
        if (!"r".equals(mode)) throw new FileNotFoundException("Update is read-only");
        File file = findFile(uri);
        try {
            // isFile rejects missing files and folders; a symbolic link anywhere in the path makes
            // the canonical form differ from the absolute one, so that file is rejected too.
            if (!file.isFile() || !file.getAbsoluteFile().equals(file.getCanonicalFile())) {
                throw new FileNotFoundException();
            }
        } catch (IOException e) {
            throw new FileNotFoundException("Staged update unavailable");
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }

    private File findFile(Uri uri) {
        String path = uri.getEncodedPath();
        // The encoded path is checked, so "/0123456789abcdef0123456789abcdef.apk" passes while
        // "/../x.apk" or percent-encoded slashes do not.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !(getContext().getPackageName() + ".update").equals(uri.getAuthority())
                || path == null || !path.matches("/[a-f0-9]{32}\\.apk")
                || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IllegalArgumentException("Invalid update URI");
        }
        try {
            File cache = getContext().getCacheDir().getCanonicalFile();
            // substring(1) drops the leading slash.
            return new File(new File(cache, AndroidUpdateClient.CACHE_FOLDER), path.substring(1));
        } catch (IOException e) {
            throw new IllegalStateException("Update cache unavailable", e);
        }
    }
}
