/*
 * Interstitial helper with no ad provider behind it. Each availability check returns false
 * whatever activity is passed, and release has nothing to free.
 */
package com.MileLix;

import android.app.Activity;

/**
 * The provider name is not overridden here, so the one from InterstitialHelperBase applies.
 */
public final class NullInterstitialHelper extends InterstitialHelperBase {


    @Override
    protected boolean canShowAd(Activity activity) {
        return false;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    protected boolean isAdLoaded(Activity activity) {
        return false;
    }

    @Override
    protected int getPriority() {
        // Same shared priority constant that the appbrain helper returns.
        return InterstitialConstants.PRIORITY;
    }

    @Override
    protected boolean isSupported() {
        return false;
    }

    @Override
    protected void release() {

    }
}
