package com.MileLix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Base of the app's screens. onCreate sets the content through setContentLayout(), the title
 * from getActivityTitle(), and once the content is complete the controls get the theme's colours.
 * Ads are refreshed on resume when the screen has them enabled.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** A flag worked out once and then reused. */
    static class CachedFlag {
        /**
         * initialized tells a worked-out false apart from a value never worked out.
         */
        boolean initialized;
        boolean value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
    }

    /**
     * Runs after the subclass's onCreate, so views it inflated (such as the controls stub) exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only the primary colour is resolved here; the accent goes as View.NO_ID, meaning no
        // colour.
        setControlColors(ThemeUtils.resolveColor(this, R.attr.colorPrimary), View.NO_ID);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdEnabled()) {
            refreshAds();
        }
    }

    /** Subclasses load their banner here. */
    public void refreshAds() {
    }

    /** Lets a subclass's onCreateOptionsMenu hand the menu on to the framework. */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        // super here is AppCompatActivity's version, so a subclass's onCreateOptionsMenu can call
        // this without calling itself again.
        return super.onCreateOptionsMenu(menu);
    }

    public abstract String[] getActivityClassNames();

    protected abstract String getActivityTypeName();

    protected abstract String getActivityTitle();

    protected abstract boolean isAdEnabled();

    /** Sets the content view; called from onCreate. */
    protected abstract void setContentLayout();

    /** Colours the controls; View.NO_ID means no colour was given. */
    protected abstract void setControlColors(int primaryColor, int accentColor);
}
