package llc.mis.progres.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import llc.mis.progres.util.FontManager;

/**
 * A TextView drawn in Roboto from the app's assets. The style set in the layout picks the face
 * through FontManager: normal gives Regular, bold Bold, italic Italic, and bold italic Light.
 */
public class RobotoTextView extends AppCompatTextView {

    public RobotoTextView(Context context) {
        super(context);
        applyRobotoTypeface();
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyRobotoTypeface();
    }

    private void applyRobotoTypeface() {
        Typeface current = getTypeface();
        int style = current == null ? Typeface.NORMAL : current.getStyle();
        setTypeface(FontManager.getRobotoTypeface(style, getContext()));
    }
}
