/*
 * Converts density-independent pixels to pixels for the context's screen, so 16 dp at density 2.0
 * gives 32.0.
 */
package llc.mis.progres.util;

import android.content.Context;
import android.util.TypedValue;

public class DpUtils {

    public static float dpToPx(Context context, int dp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
