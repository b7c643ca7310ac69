// A small stand-in for the support-library class of this name (no registry serves android.support
// here), written from the app's callers. The short method names are the ones the app calls. It hands
// the work on to the framework's android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Sets the title from a string resource. */
    public void a(int resId) {
        bar.setTitle(resId);
    }

    /** Shows the action bar. */
    public void b() {
        bar.show();
    }
}
