/*
 * Main screen for the auto-pickup feature. Creation asks in one batch for missing runtime
 * permissions, and sends the user to the overlay and notification-listener settings when those are
 * off. It also loads an interstitial and registers a call-state listener that broadcasts
 * "sure.unstoppable.service" when the phone rings; onDestroy unregisters it. The pickup switch
 * flips the "ON" flag kept by SettingsHelper, and the settings card opens SettingActivity with the
 * interstitial on top.
 */
package com.ixlevex.autoearpickupcall.activites;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ixlevex.autoearpickupcall.R;
import settings.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity {

    /**
     * Assigned in each onCreate, so it points at the most recently created instance.
     */
    public static Activity instance;
    CardView settingCard;
    /**
     * serviceEnabled mirrors SettingsHelper's "ON" flag; prefEnabled comes from the "buliyan"
     * default preference, false when absent.
     */
    boolean serviceEnabled, prefEnabled;
    private SwitchCompat pickupSwitch;
    private int requestCode = 0;

    /**
     * Adds a permission that is not granted to the list. It returns false only when it added one
     * and no rationale is due, as on a first request or after the user chose not to be asked
     * again; otherwise it returns true, including every call below Android M. Example: CAMERA
     * never requested is added and yields false, so "Camera" is noted.
     */
    private boolean addIfMissing(List<String> permissions, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission);
                if (!shouldShowRequestPermissionRationale(permission))
                    return false;
            }
        }
        return true;
    }

    private InterstitialAd interstitialAd;
    private PhoneCallStateListener phoneCallStateListener;

    @Override
    public void onDestroy() {
        // Passing LISTEN_NONE for the listener created in onCreate stops its call-state callbacks.
        super.onDestroy();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneCallStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        instance = this;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<String>();

            final List<String> permissionsList = new ArrayList<String>();
            if (!addIfMissing(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
                permissionsNeeded.add("Read Storage");
            if (!addIfMissing(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                permissionsNeeded.add("Read Storage");
            if (!addIfMissing(permissionsList, Manifest.permission.READ_PHONE_STATE))
                permissionsNeeded.add("Read Phone State");
            if (!addIfMissing(permissionsList, Manifest.permission.READ_CONTACTS))
                permissionsNeeded.add("Read Contacts");
            if (!addIfMissing(permissionsList, Manifest.permission.CALL_PHONE))
                permissionsNeeded.add("Read call");
            if (!addIfMissing(permissionsList, Manifest.permission.CAMERA))
                permissionsNeeded.add("Camera");


            // Same rule as addIfMissing, inlined for ANSWER_PHONE_CALLS and applied only from
            // Android P.
            boolean hasAnswerPermission = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                    permissionsList.add(Manifest.permission.ANSWER_PHONE_CALLS);
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.ANSWER_PHONE_CALLS))
                        hasAnswerPermission = false;
                }
            }
            if (!hasAnswerPermission) permissionsNeeded.add("Answewr Phone Call");

            if (!addIfMissing(permissionsList, Manifest.permission.SYSTEM_ALERT_WINDOW))
                permissionsNeeded.add("System Alert Window");

            // All missing permissions go out in one request; when everything is granted nothing is
            // asked.
            if (permissionsList.size() > 0) {
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                        requestCode);
            }
        }

        // Drawing over other apps is granted on a settings page, so when it is off the user sees a
        // short toast and is sent to this package's overlay page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Toast.makeText(getApplicationContext(), "Please Enable apllication Permission", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        }

        // Compares the enabled-listener packages with this package; if it is absent, notification
        // access settings open under request code 159 so the user can enable the app's listener.
        if (!NotificationManagerCompat.getEnabledListenerPackages(getApplicationContext()).contains(getApplicationContext().getPackageName())) {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            startActivityForResult(intent, 159);
        }

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(new HomeInterstitialListener(this));
        loadInterstitialAd();

        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A new listener is registered on every onCreate; onDestroy removes it.
        phoneCallStateListener = new PhoneCallStateListener();
        tm.listen(phoneCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        settingCard = findViewById(R.id.cv_setting);

        // Read once here; the switch listener rereads "ON" on each toggle.
        serviceEnabled = SettingsHelper.getBoolean("ON", HomeActivity.this);
        prefEnabled = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this).getBoolean("buliyan", false);

        settingCard.setOnClickListener(new SettingsClickListener());

        pickupSwitch = findViewById(R.id.check_pickup);
        // The initial state is set before the listener is attached below, so it does not trigger a
        // toggle.
        pickupSwitch.setChecked(false);
        if (serviceEnabled) {
            pickupSwitch.setChecked(true);
        } else {
            pickupSwitch.setChecked(false);
        }

        pickupSwitch.setOnCheckedChangeListener(new PickupSwitchListener());
    }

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

    /**
     * Flips the stored "ON" flag on each user toggle, but only from Android 5.1 and while this app
     * is an enabled notification listener; otherwise the switch moves and the flag does not.
     */
    final class PickupSwitchListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                String notificationListenerString = Settings.Secure.getString(
                        getContentResolver(), "enabled_notification_listeners");

                // Only toggle once this app is an enabled notification listener
                if (notificationListenerString != null
                        && notificationListenerString.contains(getApplicationContext().getPackageName())) {
                    serviceEnabled = SettingsHelper.getBoolean("ON", HomeActivity.this);

                    // Example: with "ON" true the user unchecks, so the flag is set false and
                    // setChecked(false) matches the current state, so no second callback fires;
                    // checking from "ON" false mirrors this.
                    if (serviceEnabled) {
                        pickupSwitch.setChecked(false);
                        SettingsHelper.setBoolean("ON", false, HomeActivity.this);
                    } else {
                        SettingsHelper.setBoolean("ON", true, HomeActivity.this);
                        pickupSwitch.setChecked(true);
                    }
                }
            }
        }
    }

    /**
     * Inner class, so sendBroadcast goes through the enclosing HomeActivity.
     */
    final class PhoneCallStateListener extends PhoneStateListener {
        /**
         * Only ringing sends the broadcast.
         */
        @Override
        public final void onCallStateChanged(int state, String number) {
            // Ringing
            if (state == TelephonyManager.CALL_STATE_RINGING)
                sendBroadcast(new Intent("sure.unstoppable.service"));
        }
    }

    /**
     * SettingActivity starts first and the interstitial opens over it only when already loaded.
     */
    final class SettingsClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            startActivity(new Intent(HomeActivity.this, SettingActivity.class));
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }
}
