/*
 * Stand-in for Google Mobile Ads' AdListener (the ad network is not rebuilt here): the callbacks
 * the app's interstitial listeners override. See README.md.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
