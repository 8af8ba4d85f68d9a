// Stand-in for the StfalconImageViewer library, which is not served: only the members the app calls,
// written from its callers. Fills a page's ImageView with one image.
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

public interface ImageLoader<T> {
    void loadImage(ImageView imageView, T image);
}
