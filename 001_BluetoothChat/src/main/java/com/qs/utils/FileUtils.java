/*
 * Holds no state: getPath makes at most one resolver query per Uri and closes the cursor on every
 * way out.
 */
package com.qs.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Turns the Uri that a file chooser returns into a path on disk.
 */
public class FileUtils {

    /**
     * A file: Uri gives its path; a content: Uri gives the "_data" column of the resolver's
     * query; anything else, or a provider that has no such column, gives null.
     */
    public static String getPath(Context context, Uri uri) {
        // Scheme matching ignores case, so FILE: counts too.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {"_data"};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                // A null cursor or an empty result falls through to the final null.
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                }
            } catch (IllegalArgumentException e) {
                return null;
            } finally {
                // Runs even after the return inside try, so the cursor is always closed.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
