// Stand-in for support-v4's MenuItemCompat (not served by any registry here): the action-view calls
// that swap the refresh item's icon for a progress spinner and back.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {

    /** Shows the layout resId in place of the item's icon. */
    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }

    /** Shows view in place of the item's icon; null shows the icon again. */
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
