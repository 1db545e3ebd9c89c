/*
 * Stand-in for Google Mobile Ads' InterstitialAd (the ad network is not rebuilt here). It never
 * has an ad: isLoaded() stays false and every loadAd reports onAdFailedToLoad. See README.md.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    /** The ad network's "no fill" error code. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
