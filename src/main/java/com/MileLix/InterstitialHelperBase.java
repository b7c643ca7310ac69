package com.MileLix;

import android.app.Activity;

/**
 * Base of the interstitial-ad helpers: each says whether its provider can show an ad.
 */
public abstract class InterstitialHelperBase {

    /** The provider's name; "none" unless a subclass names its provider. */
    public String getProviderName() {
        return "none";
    }

    protected abstract int getPriority();

    protected abstract boolean isEnabled();

    protected abstract boolean isSupported();

    protected abstract boolean canShowAd(Activity activity);

    protected abstract boolean isAdLoaded(Activity activity);

    /** Frees what the helper holds. */
    protected abstract void release();
}
