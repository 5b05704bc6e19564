// Stand-in for support-v4's ActivityCompat: the runtime-permission calls, passed to the Activity's
// own methods (API 23+).
package android.support.v4.app;

import android.app.Activity;

/** Runtime-permission helpers. */
public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // No API-level check, unlike support-v4's version.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
