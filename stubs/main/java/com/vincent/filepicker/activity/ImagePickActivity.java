// Stand-in for the file picker library, which is not served: only the members the app calls, written
// from its callers. Lists the image files on the device's external storage with thumbnails; the
// picked ones come back as ImageFile entries under "ResultPickImage".
package com.vincent.filepicker.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.util.LruCache;
import android.widget.ImageView;

import com.vincent.filepicker.filter.entity.ImageFile;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ImagePickActivity extends FilePickActivity {
    private static final List<String> IMAGE_EXTENSIONS =
            Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif");
    private final LruCache<String, Bitmap> thumbnails = new LruCache<>(64);

    @Override
    boolean accepts(File file) {
        return IMAGE_EXTENSIONS.contains(extension(file));
    }

    @Override
    Parcelable toEntry(File file) {
        return new ImageFile(file.getAbsolutePath());
    }

    @Override
    String resultKey() {
        return "ResultPickImage";
    }

    @Override
    String titleText() {
        return "Images";
    }

    @Override
    void bindIcon(ImageView icon, File file) {
        String path = file.getAbsolutePath();
        Bitmap thumb = thumbnails.get(path);
        if (thumb == null) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            int target = dp(48);
            while (bounds.outWidth / (options.inSampleSize * 2) >= target
                    && bounds.outHeight / (options.inSampleSize * 2) >= target) {
                options.inSampleSize *= 2;
            }
            thumb = BitmapFactory.decodeFile(path, options);
            if (thumb != null) thumbnails.put(path, thumb);
        }
        if (thumb != null) icon.setImageBitmap(thumb);
        else icon.setImageResource(android.R.drawable.ic_menu_gallery);
    }
}
