// Stand-in for the AHBottomNavigation library, which is not served: only the members the app calls,
// written from its callers. One tab of the bar: title, icon and colour as resource ids.
package com.aurelhubert.ahbottomnavigation;

public class AHBottomNavigationItem {
    final int titleRes;
    final int drawableRes;
    final int colorRes;

    public AHBottomNavigationItem(int titleRes, int drawableRes, int colorRes) {
        this.titleRes = titleRes;
        this.drawableRes = drawableRes;
        this.colorRes = colorRes;
    }
}
