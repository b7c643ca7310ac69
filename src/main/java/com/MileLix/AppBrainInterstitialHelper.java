/*
 * Interstitial helper reported under the provider name "appbrain". Each enabled, supported, loaded
 * and can-show check returns false whatever activity is passed, and release frees nothing, so it
 * never offers an ad.
 */
package com.MileLix;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {

    @Override
    public String getProviderName() {
        return "appbrain";
    }

    @Override
    protected int getPriority() {
        // Returns the shared constant rather than a value of its own.
        return InterstitialConstants.PRIORITY;
    }

    @Override
    protected boolean isEnabled() {
        return false;
    }
    @Override
    protected boolean isSupported() {
        return false;
    }

    @Override
    protected boolean canShowAd(Activity activity) {
        return false;
    }
    @Override
    protected boolean isAdLoaded(Activity activity) {
        return false;
    }

    @Override
    protected void release() {

    }
}
