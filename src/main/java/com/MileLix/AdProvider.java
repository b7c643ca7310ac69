// Stands in for an ad network: there is no ad network here and no provider is configured, so no ads.
package com.MileLix;

import android.app.Activity;

public class AdProvider {

    /** The ad provider configured for the activity; none is, so this is always null. */
    public static AdProvider find(Activity activity) {
        // Callers must handle null, since no provider is ever found.
        return null;
    }
}
