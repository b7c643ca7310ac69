// A small stand-in for the support-library class of this name (no registry serves android.support
// here), written from the app's callers. It hands the work on to the Android framework.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // Needs API 23; the support class returns false below it.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** The result comes back in the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
