// Stand-in for the AHBottomNavigation library, which is not served: only the members the app calls,
// written from its callers. A horizontal bar of tabs (icon over title) built in code; the current tab
// is drawn in the accent colour, the others in the inactive colour; tapping a tab selects it and calls
// the listener.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends LinearLayout {

    /** When the tab titles are shown. */
    public enum TitleState { ALWAYS_SHOW, SHOW_WHEN_ACTIVE }

    /** Called when a tab is selected; wasSelected tells whether it was already the current one. */
    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private final List<LinearLayout> itemViews = new ArrayList<>();
    private OnTabSelectedListener listener;
    private TitleState titleState = TitleState.ALWAYS_SHOW;
    private int currentItem = 0;
    private int accentColor = 0xFF3F51B5;
    private int inactiveColor = 0xFF747474;
    private boolean forceTint = false;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        if (getBackground() == null) setBackgroundColor(Color.WHITE);
    }

    public void addItem(AHBottomNavigationItem item) {
        items.add(item);
        final int position = items.size() - 1;
        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setClickable(true);
        int pad = dp(4);
        tab.setPadding(pad, pad, pad, pad);
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(item.drawableRes);
        tab.addView(icon, new LayoutParams(dp(24), dp(24)));
        TextView title = new TextView(getContext());
        title.setText(item.titleRes);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        tab.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tab.setContentDescription(title.getText());
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItem(position, true);
            }
        });
        itemViews.add(tab);
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        refresh();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Selects the tab and calls the listener. */
    public void setCurrentItem(int position) {
        setCurrentItem(position, true);
    }

    /** Selects the tab; the listener is called only when useCallback is true. */
    public void setCurrentItem(int position, boolean useCallback) {
        if (position < 0 || position >= items.size()) return;
        int previous = currentItem;
        currentItem = position;
        refresh();
        if (useCallback && listener != null
                && !listener.onTabSelected(position, previous == position) && currentItem == position) {
            currentItem = previous;
            refresh();
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    public void setTitleState(TitleState titleState) {
        this.titleState = titleState;
        refresh();
    }

    public void setAccentColor(int color) {
        accentColor = color;
        refresh();
    }

    public void setInactiveColor(int color) {
        inactiveColor = color;
        refresh();
    }

    /** When true the icons are tinted with the accent / inactive colour, otherwise drawn as they are. */
    public void setForceTint(boolean forceTint) {
        this.forceTint = forceTint;
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < itemViews.size(); i++) {
            boolean active = i == currentItem;
            int color = active ? accentColor : inactiveColor;
            LinearLayout tab = itemViews.get(i);
            ImageView icon = (ImageView) tab.getChildAt(0);
            TextView title = (TextView) tab.getChildAt(1);
            if (forceTint) icon.setColorFilter(color); else icon.clearColorFilter();
            title.setTextColor(color);
            title.setVisibility(active || titleState == TitleState.ALWAYS_SHOW ? VISIBLE : GONE);
            tab.setSelected(active);
        }
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
