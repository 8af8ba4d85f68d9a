package llc.mis.progres.util;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import llc.mis.progres.ReparoApplication;

public class RFileUtil {

    /**
     * Returns the DATA column of the first row. With no provider result it falls back to the URI
     * path, and a query with no rows or no DATA column returns null.
     */
    public static String getRealPathFromURI(Uri contentURI) {
        if(contentURI == null)
            return null;
        String path = null;
        Cursor cursor = ReparoApplication.getInstance().getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) { // no content provider result, use the URI path directly
            path = contentURI.getPath();
        } else {
            if(cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            if (idx != -1)
                path = cursor.getString(idx);
            cursor.close();
        }
        return path;
    }
}
