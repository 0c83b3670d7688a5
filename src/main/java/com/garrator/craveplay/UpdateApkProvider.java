/*
 * Serves one prepared update APK to other apps through a read-only content provider. Only the path
 * /update.apk resolves, to the file UpdateFiles prepares; openFile grants read access, query
 * reports a one-row name and size cursor, and every mutating call throws.
 */
package com.garrator.craveplay;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        // Only the path is compared; any other path raises FileNotFoundException.
        if (!"/update.apk".equals(uri.getPath())) throw new FileNotFoundException();
        return UpdateFiles.preparedFile(getContext());
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode must be exactly "r", so "w" or "rw" is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] columns, String selection,
            String[] arguments, String sort) {
        try {
            File file = file(uri);
            // A null projection defaults to name and size columns.
            if (columns == null) columns = new String[]{"_display_name", "_size"};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Requested columns other than these two stay null in the row.
                if ("_display_name".equals(columns[i])) row[i] = file.getName();
                if ("_size".equals(columns[i])) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException error) { return null; }
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
