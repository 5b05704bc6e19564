// Stand-in for support-v4's ContextCompat: the permission check, passed to Context (API 23+).
package android.support.v4.content;

import android.content.Context;

/** Permission check helper. */
public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // No pre-23 fallback, unlike support-v4.
        return context.checkSelfPermission(permission);
    }
}
