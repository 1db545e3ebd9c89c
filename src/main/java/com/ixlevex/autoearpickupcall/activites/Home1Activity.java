/*
 * Start screen that leads to HomeActivity and shows ads. An AdMob interstitial is loaded at once
 * and shown over HomeActivity when ready, and while a network is up a Facebook native ad replaces
 * the logo. The two listener classes read and write this activity's package-visible fields logo,
 * adContainer, adView and nativeAd, so those fields are shared state.
 */
package com.ixlevex.autoearpickupcall.activites;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ixlevex.autoearpickupcall.R;

public class Home1Activity extends AppCompatActivity {
    private ImageView backButton;
    private InterstitialAd interstitialAd;
    /**
     * adContainer is looked up here and again by the native ad listener, which also assigns
     * adView.
     */
    LinearLayout adView, adContainer;
    ImageView logo;
    NativeAd nativeAd;
    String tag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home1);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(new Home1InterstitialListener(this));
        loadInterstitialAd();

        logo = findViewById(R.id.iv_logo);
        adContainer = findViewById(R.id.native_ad_container);

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null info, which takes the offline branch and leaves the logo
        // showing.
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        if (isConnected) {
            // INVISIBLE keeps the logo's space until a loaded ad sets it GONE.
            logo.setVisibility(View.INVISIBLE);
            adContainer.setVisibility(View.VISIBLE);
            nativeAd = new NativeAd(this, getString(R.string.native_fb));
            nativeAd.setAdListener(new Home1NativeAdListener(this));
            // Request an ad
            nativeAd.loadAd();
        } else {
            logo.setVisibility(View.VISIBLE);
            adContainer.setVisibility(View.GONE);
        }

        backButton = findViewById(R.id.iv_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // HomeActivity starts first and the interstitial opens over it only if already
                // loaded; otherwise no ad is shown for this press.
                startActivity(new Intent(Home1Activity.this, HomeActivity.class));
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        });
    }

    /**
     * Called from onCreate and again by the listener after every close, so a new ad is requested
     * for the next press.
     */
    final void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
