package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Mobile Ads SDK's native express ad view. It never loads an ad and
 * stays empty.
 */
public class NativeExpressAdView extends FrameLayout {

    private AdListener adListener;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads nothing.
     */
    public void loadAd(AdRequest request) {
    }

    /**
     * Keeps the listener; the stand-in never calls it.
     */
    public void setAdListener(AdListener listener) {
        adListener = listener;
    }
}
