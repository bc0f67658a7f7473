package com.dranolio.karaokemode;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a file or media-store Uri into a file path.
 */
public class UriPathResolver {

    /**
     * A file Uri gives its path, a content Uri the _data column of its row. Anything else, or a
     * row without that column, gives null.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        if ("content".equals(uri.getScheme())) {
            String[] proj = {MediaStore.MediaColumns.DATA};
            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(proj[0]);
                if (columnIndex >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        }
        return path;
    }
}
