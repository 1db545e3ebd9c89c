/*
 * Reloads HomeActivity's interstitial whenever one closes, so the settings card can show a fresh
 * ad next time; the other callbacks add nothing.
 */
package com.ixlevex.autoearpickupcall.activites;

import com.google.android.gms.ads.AdListener;

final class HomeInterstitialListener extends AdListener {
    private final HomeActivity activity;

    HomeInterstitialListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    @Override
    public final void onAdLoaded() {

    }

    @Override
    public final void onAdFailedToLoad(int i) {
        super.onAdFailedToLoad(i);
    }

    @Override
    public final void onAdOpened() {
    }

    @Override
    public final void onAdClosed() {
        activity.loadInterstitialAd();
    }
}
