package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad listener. The stand-in ad view never loads an ad,
 * so onAdLoaded() is never called.
 */
public class AdListener {

    /**
     * Called when an ad has loaded.
     */
    public void onAdLoaded() {
    }
}
