/*
 * Hides the on-screen keyboard for the activity's focused view and ignores a null activity.
 */
package llc.mis.progres.util;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {
    public static void hideSoftKeyboard(Activity activity) {
        if(activity == null)
            return;
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // With no focused view, getCurrentFocus returns null, and the NullPointerException that
        // follows is caught, so the call does nothing.
        try {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }catch (NullPointerException e){
        }
    }
}
