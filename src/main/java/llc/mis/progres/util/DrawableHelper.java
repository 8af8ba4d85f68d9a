/*
 * Wraps the arrow_down drawable so that it reports a fixed 16 dp square size, whatever the size of
 * the image itself.
 */
package llc.mis.progres.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.view.Gravity;

import llc.mis.progres.R;
import llc.mis.progres.ReparoApplication;

public class DrawableHelper {

    public static Drawable getAutoCompleteDrawable(){
        Drawable d = ReparoApplication.getInstance().getResources().getDrawable(R.drawable.arrow_down);
        // The size is computed once per call and captured by the anonymous subclass, so 16 dp at
        // density 3.0 gives 48 px.
        final int size = (int)DpUtils.dpToPx(ReparoApplication.getInstance(), 16);
        return new ScaleDrawable(d, Gravity.CENTER, 1f, 1f) {
            @Override
            public int getIntrinsicHeight() {
                return size;
            }

            @Override
            public int getIntrinsicWidth() {
                return size;
            }
        };
    }

}
