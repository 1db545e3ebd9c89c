/*
 * Settings screen. A switch toggles the INCOMINGCALLSERVICE_ONOFF preference, two cards open
 * BackgroundActivity or ThemeActivity for a result with request code 400, and a third opens
 * PreviewActivity. When a picker returns with any result other than RESULT_OK, a progress overlay
 * shows and a Facebook Audience Network interstitial is loaded and shown. The backgroundSelected
 * and themeSelected flags decide which picker startSelectedActivity opens, and pendingRequest and
 * currentKey record the last choice. The static instance is set in onCreate and cleared in
 * onDestroy.
 */
package com.ixlevex.autoearpickupcall.activites;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.ixlevex.autoearpickupcall.R;

/**
 * Setting Activity - We can set Background and Theme and open a preview from this {@link Activity}.
 * Here we can also "Start" and "Stop" the Incoming call service using {@link SwitchCompat}.
 * <p>
 * All the UI components (Images, Text, etc) initialized by finding its Resource Id from activity_setting.xml
 */

public class SettingActivity extends AppCompatActivity {
    public static Activity instance;
    CardView backgroundCard;
    CardView themeCard;
    private CardView previewCard;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    SwitchCompat incomingServiceSwitch;
    private ImageView backButton;
    boolean incomingServiceOn;
    boolean outgoingServiceOn;
    RelativeLayout adProgressLayout;
    int backgroundImageNo;
    InterstitialAd interstitialAd;
    /**
     * The three key strings are labels for currentKey: back, background or theme.
     */
    String backKey = "back";
    String backgroundKey = "background";
    boolean backgroundSelected = false;
    boolean themeSelected = false;
    String themeKey = "theme";
    /**
     * Starts as backKey, becomes backgroundKey or themeKey when a picker opens, and returns to
     * backKey on back press.
     */
    String currentKey = backKey;
    /**
     * 1 after opening the background picker, 2 after the theme picker, 0 after back press.
     */
    int pendingRequest;
    boolean userChanged = false;
    boolean switchPending = false;

    /**
     * Toggles the stored preference rather than trusting isChecked, then sets the switch to match
     * the stored value.
     */
    final class IncomingServiceCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(
                CompoundButton buttonView
                , boolean isChecked
        ) {
            userChanged = true;

            switchPending = false;
            SettingActivity.this.incomingServiceOn = isChecked;

            // The stored value replaces isChecked. For example, a user turning the switch on finds
            // false stored, so the handler writes true, and setChecked(true) changes nothing
            // because the switch is already on.
            SettingActivity.this.incomingServiceOn = SettingActivity.this.prefs
                    .getBoolean("INCOMINGCALLSERVICE_ONOFF", false);
            if (SettingActivity.this.incomingServiceOn) {
                SettingActivity.this.editor = SettingActivity.this.prefs.edit();
                SettingActivity.this.editor.putBoolean("INCOMINGCALLSERVICE_ONOFF", false);
                SettingActivity.this.editor.commit();
                // The write uses commit, so the new value is on disk before the switch and toast
                // update.
                SettingActivity.this.incomingServiceSwitch.setChecked(false);
                util.ToastHelper.showStopped(SettingActivity.this, "Incoming Call Service Stopped!");
                return;
            }
            SettingActivity.this.editor = SettingActivity.this.prefs.edit();
            SettingActivity.this.editor.putBoolean("INCOMINGCALLSERVICE_ONOFF", true);
            SettingActivity.this.editor.commit();
            SettingActivity.this.incomingServiceSwitch.setChecked(true);

            util.ToastHelper.showStarted(SettingActivity.this, "Incoming Call Service Started!");
        }
    }

    /**
     * Exactly one flag is set, so startSelectedActivity opens only the theme picker.
     */
    final class ThemeClickListener implements android.view.View.OnClickListener {
        public final void onClick(View v) {
            SettingActivity.this.backgroundSelected = false;
            SettingActivity.this.themeSelected = true;
            SettingActivity.this.startSelectedActivity();
        }
    }

    final class BackgroundClickListener implements android.view.View.OnClickListener {
        public final void onClick(View v) {
            SettingActivity.this.backgroundSelected = true;
            SettingActivity.this.themeSelected = false;
            SettingActivity.this.startSelectedActivity();
        }
    }


    /**
     * Both flags are tested on their own, and both pickers use request code 400, so
     * onActivityResult cannot tell which one returned.
     */
    protected final void startSelectedActivity() {
        try {
            Intent intent;
            if (this.backgroundSelected) {
                this.pendingRequest = 1;
                this.currentKey = this.backgroundKey;
                intent = new Intent(this, BackgroundActivity.class);
                startActivityForResult(intent, 400);
            }
            if (this.themeSelected) {
                this.pendingRequest = 2;
                this.currentKey = this.themeKey;
                intent = new Intent(this, ThemeActivity.class);
                startActivityForResult(intent, 400);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The ad flow runs for request 400 on any result other than RESULT_OK.
        if (requestCode == 400 && resultCode != RESULT_OK) {
            this.adProgressLayout = findViewById(R.id.ll_Ad_Progress);
            this.adProgressLayout.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                public final void run() {
                    SettingActivity.this.adProgressLayout.setVisibility(View.GONE);
                }
            }, 5000);
            // The ad of an earlier pick is done with, so it is destroyed before the next one.
            if (this.interstitialAd != null) {
                this.interstitialAd.destroy();
            }
            // The placement id comes from the fb_interstitial string resource.
            this.interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial));
            this.interstitialAd.setAdListener(new InterstitialAdListener() {
                public final void onInterstitialDisplayed(Ad ad) {
                }

                public final void onAdLoaded(Ad ad) {
                    // The ad is shown as soon as it has loaded, and the overlay is hidden just
                    // before it shows.
                    if (SettingActivity.this.interstitialAd != null && SettingActivity.this.interstitialAd.isAdLoaded()) {
                        SettingActivity.this.adProgressLayout.setVisibility(View.GONE);
                        SettingActivity.this.interstitialAd.show();
                    }
                }

                public final void onAdClicked(Ad ad) {

                }

                // On an error nothing is shown; the code and message are logged and the overlay
                // hides after 2 s.
                public final void onError(Ad ad, AdError adError) {
                    Log.i("hr", "onError:n " + adError.getErrorCode() + " " + adError.getErrorMessage());
                    new Handler().postDelayed(new Runnable() {
                        public final void run() {
                            SettingActivity.this.adProgressLayout.setVisibility(View.GONE);
                        }
                    }, 2000);
                }

                public final void onInterstitialDismissed(Ad ad) {

                }

                public final void onLoggingImpression(Ad ad) {

                }
            });
            this.interstitialAd.loadAd();
        }
    }

    /**
     * Resets the pick state to back; super.onBackPressed already closes the screen.
     */
    public void onBackPressed() {
        super.onBackPressed();
        this.pendingRequest = 0;
        this.currentKey = this.backKey;
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        instance = this;
        this.backgroundCard = findViewById(R.id.background_cardview);
        this.themeCard = findViewById(R.id.theme_cardview);
        this.incomingServiceSwitch = findViewById(R.id.check_incomingservice);
        // The switch is synced to the stored value before its listener is attached, so this setup
        // does not toggle the preference.
        this.incomingServiceSwitch.setChecked(false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        incomingServiceOn = prefs.getBoolean("INCOMINGCALLSERVICE_ONOFF", false);
        outgoingServiceOn = prefs.getBoolean("OUTGOINGCALLSERVICE_ONOFF", false);
        // Read here with a default of 1.
        backgroundImageNo = prefs.getInt("BACKGROUNG_IMAGE_NO", 1);

        if (incomingServiceOn) {
            incomingServiceSwitch.setChecked(true);
        } else {
            incomingServiceSwitch.setChecked(false);
        }

        this.incomingServiceSwitch.setOnCheckedChangeListener(new IncomingServiceCheckListener());
        this.backgroundCard.setOnClickListener(new BackgroundClickListener());
        this.themeCard.setOnClickListener(new ThemeClickListener());
        this.previewCard = findViewById(R.id.preview_cardview);
        this.previewCard.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // The preview reads the saved preferences itself, so nothing is passed in the
                // intent.
                SettingActivity.this.startActivity(new Intent(SettingActivity.this, PreviewActivity.class));

            }
        });
        this.backButton = findViewById(R.id.iv_back);
        this.backButton.setOnClickListener(new android.view.View.OnClickListener() {
            public final void onClick(View v) {
                SettingActivity.this.finish();
            }
        });
    }

    /**
     * Releases any loaded interstitial and clears the static instance so it does not point at a
     * destroyed activity.
     */
    public void onDestroy() {
        super.onDestroy();
        if (this.interstitialAd != null) {
            this.interstitialAd.destroy();
        }
        instance = null;
    }
}
