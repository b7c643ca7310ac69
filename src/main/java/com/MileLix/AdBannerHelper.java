// Stands in for an ad network: there is no ad network here and no provider is configured, so no ads.
package com.MileLix;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Both methods ignore their arguments, so a null activity or layout changes nothing.
 */
public class AdBannerHelper {

    /** Would load a banner into the layout; with no provider there is nothing to load. */
    public static void load(Activity activity, LinearLayout layout) {
    }

    /** Would resume the banner; there is none. */
    public static void resume() {
    }
}
