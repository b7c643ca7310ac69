// A small stand-in for the support-library class of this name (no registry serves android.support
// here), written from the app's callers. It hands the work on to the Android framework: the refresh
// item declares android:actionViewClass="android.widget.ProgressBar" and
// android:showAsAction="ifRoom|collapseActionView", so expanding it shows the spinning indicator.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    /** Stops the item's refresh progress indicator (collapses its action view). */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    /** Starts the item's refresh progress indicator (expands its action view). */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
