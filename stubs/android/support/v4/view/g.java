// Stand-in for support-v4's MenuItemCompat, under the shortened name the callers use ("g"): the two
// action-view calls that swap the refresh item's icon for a progress spinner and back.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/** Shows and removes the refresh item's progress spinner. */
public final class g {

    /** Replaces the item's icon with an indeterminate progress bar. */
    public static void b(MenuItem item) {
        item.setActionView(com.renvovik.jassbajwa.R.layout.actionbar_indeterminate_progress);
    }

    /** Removes the progress bar, so the icon shows again. */
    public static void a(MenuItem item) {
        item.setActionView((View) null);
    }
}
