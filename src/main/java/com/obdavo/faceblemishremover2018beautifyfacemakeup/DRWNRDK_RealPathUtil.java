/*
 * Resolves a picked image URI to a file path. Document URIs from the external storage provider map
 * onto the storage root. Other document URIs are looked up by id among MediaStore images, and
 * other content URIs are queried directly for their data column. Anything else returns the URI's
 * own path.
 */
package com.obdavo.faceblemishremover2018beautifyfacemakeup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns the URI a gallery picker returns into the path of the image file.
 */
public class DRWNRDK_RealPathUtil {

    public static String getRealPath(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // A document id is "type:id", e.g. "image:42" or "primary:DCIM/a.jpg".
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // For this provider split[1] is the path under the storage root, so
                // "primary:DCIM/a.jpg" becomes the root followed by /DCIM/a.jpg.
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            // Any other document id's second part is used as a MediaStore image _ID in the
            // selection.
            return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=?", new String[]{split[1]});
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return uri.getPath();
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // The cursor is closed on every path out; a null cursor or an empty result falls through
        // to null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }
}
