package com.MileLix;

public class InterstitialConstants {
    /** The priority of the interstitial helpers. */
    public static final int PRIORITY = 0;
}
