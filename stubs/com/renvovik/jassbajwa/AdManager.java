// Stand-in for the ad service: there is no ad network here, so nothing is loaded and nothing is
// put in the layout.
package com.renvovik.jassbajwa;

import android.app.Activity;
import android.widget.LinearLayout;

/** Banner and interstitial ad hooks; all of them do nothing. */
public final class AdManager {

    /** Would load a banner into the container (R.id.contentAdLayout); the container stays empty. */
    public static void loadInto(Activity activity, LinearLayout container) {
    }

    /** Would resume the banner when the screen is shown again. */
    public static void resume() {
    }

    /** Would refresh the ad state after an interstitial step. */
    public static void update() {
    }
}
