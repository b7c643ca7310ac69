// A small stand-in for the support-library class of this name (no registry serves android.support
// here), written from the app's callers. It hands the work on to the Android framework.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    /** The window's framework action bar in the stand-in wrapper, or null when it has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar != null ? new ActionBar(bar) : null;
    }

    /** Subclasses return what they want kept across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Returns the object unwrapped; the support class wraps it.
        return onRetainCustomNonConfigurationInstance();
    }
}
