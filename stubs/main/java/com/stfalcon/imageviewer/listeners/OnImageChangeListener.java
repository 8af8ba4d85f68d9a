// Stand-in for the StfalconImageViewer library, which is not served: only the members the app calls,
// written from its callers. Told the position of the page the user moved to.
package com.stfalcon.imageviewer.listeners;

public interface OnImageChangeListener {
    void onImageChange(int position);
}
