package llc.mis.progres.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import llc.mis.progres.R;

/**
 * The forms' submit button: a TextView on a rounded blue background. While it is not activatable
 * it is gray and disabled, and clicks are ignored even if a listener is set.
 */
public class RoundedBlueTextView extends AppCompatTextView {
    private boolean activatable = true;

    public RoundedBlueTextView(Context context) {
        super(context);
        setBackgroundResource(R.drawable.bg_blue_rounded);
    }

    public RoundedBlueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.bg_blue_rounded);
    }

    public void setActivatable(boolean activatable) {
        this.activatable = activatable;
        setEnabled(activatable);
        setBackgroundResource(activatable ? R.drawable.bg_blue_rounded : R.drawable.bg_gray_rounded);
    }

    /**
     * setOnClickListener makes the view clickable again, so the activatable state is checked here
     * rather than through setClickable.
     */
    @Override
    public boolean performClick() {
        if (!activatable)
            return false;
        return super.performClick();
    }
}
