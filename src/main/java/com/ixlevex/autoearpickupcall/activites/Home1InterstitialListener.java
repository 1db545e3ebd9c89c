/*
 * Requests a fresh interstitial for Home1Activity whenever one is closed; the load, failure and
 * open callbacks add nothing to the base listener.
 */
package com.ixlevex.autoearpickupcall.activites;

import com.google.android.gms.ads.AdListener;

final class Home1InterstitialListener extends AdListener {
    private final Home1Activity activity;

    Home1InterstitialListener(Home1Activity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public final void onAdLoaded() {

    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
    }

    @Override
    public final void onAdOpened() {
    }

    @Override
    public final void onAdClosed() {
        activity.loadInterstitialAd();
    }
}
