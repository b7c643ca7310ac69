// A small stand-in for the support-library class of this name (no registry serves android.support
// here), written from the app's callers. It hands the work on to the Android framework.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // Needs API 23; the support class works on older levels.
        return context.checkSelfPermission(permission);
    }

    /** Foreground services can be started this way from API 26 on; before that a plain start. */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
