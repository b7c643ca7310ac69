// A small stand-in for the support-library class of this name (no registry serves android.support
// here), written from the app's callers. It hands the work on to the framework's android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setTitle(int resId) {
        bar.setTitle(resId);
    }

    public void show() {
        bar.show();
    }
}
