/*
 * Shows a full-screen incoming-call screen over the lock screen for the number in the
 * "incoming_number" extra, lets the user answer or reject the call, then closes itself. onCreate
 * applies the background and button theme chosen in default shared preferences, saves the number
 * and any matched contact name there, looks the number up in contacts and starts a timer task that
 * repeats every 100 ms. The nested listeners do the call handling: reject ends the call by
 * reflection or through TelecomManager, depending on API level. Accept sends a headset-hook key
 * event by shell command, by broadcasts or from a worker thread that dispatches it to the telecom
 * media session. onDestroy stops the timer and re-enables the keyguard that onCreate disabled.
 */
package com.ixlevex.autoearpickupcall.activites;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevex.autoearpickupcall.R;
import com.ixlevex.autoearpickupcall.Service.Call_Service;
import com.ixlevex.autoearpickupcall.receiver.PhoneStateBroadcastReceiver;

import common.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class IncomingActivity extends AppCompatActivity {
    /**
     * Set true in onCreate unless the "EXIT" extra is present; set false on EXIT and by
     * DismissRunnable.
     */
    public static Boolean activityRunning = Boolean.FALSE;
    static String contactId;
    static String contactName;
    static String incomingNumber;
    /**
     * activityRef and incomingActivity are both assigned this same instance in onCreate.
     */
    public static Activity activityRef;
    public static Activity incomingActivity;

    static TelephonyManager telephonyManager;
    public static TextView phoneNoView;
    PackageManager packageManager;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String backgroundPath;
    int themeNo;
    TextView rejectText, answerText, contactNameView;
    ContextWrapper contextWrapper;
    Context appContext;
    ImageView acceptButton, rejectButton, photoView;
    int backgroundNo;
    /**
     * CallTimeoutRunnable reads this value and acts only when it is greater than 7.
     */
    double countdown = 7;
    private Animation bounceAnimation;
    private Cursor contactCursor;
    private TelephonyManager telephony;
    private TelecomManager telecomManager;
    /**
     * Obtained and disabled in onCreate; onDestroy calls reenableKeyguard on it, so onCreate must
     * get past the keyguard step before the activity is destroyed.
     */
    KeyguardManager.KeyguardLock lock;
    /**
     * The no-argument Handler binds to the looper of the thread building the activity, so
     * timerTask runs on the main thread.
     */
    private Handler handler = new Handler();
    private Runnable timerTask = new CallTimeoutRunnable();

    @SuppressLint({"ClickableViewAccessibility", "CommitPrefEdits", "WrongConstant"})
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView; after the content is set,
        // Android rejects the request with an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_incoming);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        incomingActivity = this;

        Intent intent = this.getIntent();
        // The raw extra goes to both util.incomingNumber and the static field, and is null when
        // the extra is missing; the prefix stripping at the end of onCreate changes only the
        // static field.
        util.incomingNumber = incomingNumber = intent.getStringExtra("incoming_number");

        // Show the incoming call screen over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);


        contextWrapper = this;


        // finish() only schedules the close, so the rest of onCreate still runs, including the
        // keyguard step that onDestroy relies on.
        if (!PhoneStateBroadcastReceiver.callInProgress) {
            finish();
        }

        activityRef = this;

        appContext = this;
        telephonyManager = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        // disable screen lock while this screen lives; onDestroy enables it again
        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Uses the deprecated KeyguardLock API; the string is only a tag for this lock.
        lock = keyguard.newKeyguardLock("MyKeyguardLock");
        lock.disableKeyguard();

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The key must match the spelling used wherever the choice is saved; 1 is returned when
        // nothing is stored.
        backgroundNo = prefs.getInt("BACKGROUNG_IMAGE_NO", 1);
        themeNo = prefs.getInt("THEME_NO", 1);


        // Clears any pending post of this task, then schedules its first run 100 ms later; each
        // run then re-posts itself.
        handler.removeCallbacks(timerTask);
        handler.postDelayed(timerTask, 100);

        // A caller can launch this screen with EXIT set to true to close it and clear
        // activityRunning.
        if (getIntent().getBooleanExtra("EXIT", false)) {

            activityRunning = false;
            finish();
        } else {
            activityRunning = true;
        }
        packageManager = getPackageManager();

        photoView = findViewById(R.id.Img_Photo);

        // 0 selects the user's own image at the saved VIDEO_PATH. If that file is missing,
        // photoView keeps its layout image. 1 (the stored default) and any value not listed fall
        // through to bg1.
        switch (this.backgroundNo) {
            case 0:
                // Under this key the stored path is read as an image file. If BitmapFactory cannot
                // decode it, it returns null, and the view is left with no image.
                backgroundPath = prefs.getString("VIDEO_PATH", "");
                final File imgFile = new File(backgroundPath);

                if (imgFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    photoView.setImageBitmap(myBitmap);

                }

                break;

            default:
                photoView.setImageResource(R.drawable.bg1);

                break;


            case 2:
                photoView.setImageResource(R.drawable.bg2);
                break;

            case 3:
                photoView.setImageResource(R.drawable.bg3);

                break;

            case 4:
                photoView.setImageResource(R.drawable.bg4);
                break;


            case 5:
                photoView.setImageResource(R.drawable.bg5);
                break;

            case 6:
                photoView.setImageResource(R.drawable.bg6);
                break;


            case 7:
                photoView.setImageResource(R.drawable.bg7);
                break;

            case 8:
                photoView.setImageResource(R.drawable.bg8);
                break;


            case 9:
                photoView.setImageResource(R.drawable.bg9);
                break;

            case 10:
                photoView.setImageResource(R.drawable.bg10);
                break;


            case 11:
                photoView.setImageResource(R.drawable.bg11);
                break;

            case 12:
                photoView.setImageResource(R.drawable.bg12);
                break;

            case 13:
                photoView.setImageResource(R.drawable.bg13);
                break;

        }


        // commit writes synchronously, so CON_NUMBER is on disk before onCreate goes on.
        prefsEditor = prefs.edit();
        prefsEditor.putString("CON_NUMBER", incomingNumber);
        prefsEditor.commit();

        phoneNoView = findViewById(R.id.phone_no);
        phoneNoView.setText(incomingNumber);

        contactNameView = findViewById(R.id.contact_name);

        // When the launch intent carries a "number" extra, DismissRunnable closes the screen 10 ms
        // later, after the rest of onCreate has run.
        if (getIntent().hasExtra("number")) {
            new Handler().postDelayed(new DismissRunnable(), 10);
        }


        acceptButton = findViewById(R.id.btnAccept);
        rejectButton = findViewById(R.id.btnReject);

        // Both buttons share one Animation instance, so they bounce in step.
        bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
        acceptButton.startAnimation(bounceAnimation);
        rejectButton.startAnimation(bounceAnimation);


        rejectText = findViewById(R.id.txt_reject);
        answerText = findViewById(R.id.txt_answer);


        // When the Christmas flag is on, the layout's button images and label visibility stay
        // unchanged. Otherwise theme 1, and any unlisted number, falls to the default pair.
        if (!prefs.getBoolean("CHRISTMAS_Theme_ON", false)) {


            switch (themeNo) {
                default:
                    acceptButton.setImageResource(R.drawable.theme1);
                    rejectButton.setImageResource(R.drawable.theme1_1);

                    break;

                case 2:
                    acceptButton.setImageResource(R.drawable.theme2);
                    rejectButton.setImageResource(R.drawable.theme2_2);

                    break;

                case 3:
                    acceptButton.setImageResource(R.drawable.theme3);
                    rejectButton.setImageResource(R.drawable.theme3_3);

                    break;


                case 4:
                    acceptButton.setImageResource(R.drawable.theme4);
                    rejectButton.setImageResource(R.drawable.theme4_4);

                    break;

                case 5:
                    acceptButton.setImageResource(R.drawable.theme5);
                    rejectButton.setImageResource(R.drawable.theme5_5);

                    break;


            }

            rejectText.setVisibility(View.VISIBLE);
            answerText.setVisibility(View.VISIBLE);


        }


        acceptButton.setOnClickListener(new AcceptClickListener());
        rejectButton.setOnClickListener(new RejectClickListener());


        try {
            // Looks up the number as shown in phoneNoView. Rows are sorted by display name, so
            // when several contacts share the number, the alphabetically first one is used. Any
            // exception, such as a SecurityException without contacts permission, is printed and
            // leaves the layout's name text in place.
            contactCursor = getContentResolver()
                    .query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNoView.getText().toString())),
                            new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID},
                            null, null, "display_name COLLATE LOCALIZED ASC");

            if (contactCursor != null) {

                if (contactCursor.moveToFirst()) {


                    contactName = contactCursor.getString(contactCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    contactId = contactCursor.getString(contactCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));

                    contactNameView.setText(contactName);


                    // CON_NAME is written only on a match, so when no contact matches, it keeps
                    // whatever value was stored before.
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("CON_NAME", contactName);
                    prefsEditor.commit();


                } else {
                    // This fallback goes only into the static field; it is neither shown nor
                    // saved.
                    contactName = "theme_1_bg Caller";

                }

                contactCursor.close();
            }


        } catch (Exception e) {
            e.printStackTrace();


        }

        // Strips one leading "0", then a leading "+91". For example, "+919876543210" becomes
        // "9876543210" and "09876543210" becomes "9876543210". The view, util.incomingNumber and
        // CON_NUMBER keep the raw form.
        if (incomingNumber != null) {
            if (incomingNumber.startsWith("0")) {
                incomingNumber = incomingNumber.substring(1);


            }
            if (incomingNumber.startsWith("+91")) {

                incomingNumber = incomingNumber.substring(3);
            }
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this removal, timerTask would keep re-posting itself every 100 ms after the
        // screen is gone.
        handler.removeCallbacks(timerTask);
        lock.reenableKeyguard();
    }

    /**
     * Ends the ringing call, then closes the screen. An exception thrown outside the inner
     * reflection block skips the finish() call and is only printed.
     */
    final class RejectClickListener implements OnClickListener {
        @Override
        public final void onClick(View view) {
            try {


                // Below API 28 there is no public end-call method, so the hidden getITelephony
                // accessor is invoked and endCall is called on the object it returns. A failure is
                // printed, and the screen still closes.
                if (VERSION.SDK_INT < VERSION_CODES.P) {

                    // Before Android 9 the call is ended through ITelephony by reflection
                    try {

                        telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

                        Class<?> telephonyManagerClass = telephony.getClass();
                        Method getITelephonyMethod = telephonyManagerClass.getDeclaredMethod("getITelephony");
                        getITelephonyMethod.setAccessible(true);

                        Object iTelephony = getITelephonyMethod.invoke(telephony);


                        Class<?> iTelephonyClass = iTelephony.getClass();
                        Method endCallMethod = iTelephonyClass.getDeclaredMethod("endCall");
                        endCallMethod.invoke(iTelephony);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else {


                    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                        telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);

                    }
                    if (VERSION.SDK_INT >= VERSION_CODES.P) {

                        telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);


                        // TelecomManager.endCall exists from API 28 and needs the
                        // ANSWER_PHONE_CALLS permission. A SecurityException lands in the outer
                        // catch, so the screen stays open.
                        telecomManager.endCall();
                    }
                }


                finish();
            } catch (Exception e) {
                e.printStackTrace();

            }

        }
    }


    /**
     * Scheduled from onCreate through handler and re-posted by itself on every run.
     */
    final class CallTimeoutRunnable implements Runnable {
        @Override
        public final void run() {
            // The task re-posts itself before the check, so it keeps firing every 100 ms until
            // onDestroy removes its callbacks from the handler.
            handler.postDelayed(this, 100);

            // When the threshold is passed, it sends a headset-hook key-up as an ordered
            // media-button broadcast, limited to receivers holding CALL_PRIVILEGED, then closes
            // the screen. Because of the re-post above, it keeps running until onDestroy.
            if (countdown > 7) {
                Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
                buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");
                finish();

            }


        }
    }

    /**
     * Picks one of three answer paths by API level: from API 26, a worker thread sends a full
     * press to the telecom session; below API 21, key injection and broadcasts are used; in
     * between, a worker thread sends only a key-up.
     */
    final class AcceptClickListener implements OnClickListener {
        @Override
        public final void onClick(View view) {

            if (VERSION.SDK_INT >= VERSION_CODES.O) {

                Thread headsetHookThread = new Thread(new HeadsetHookPressRunnable(IncomingActivity.this));
                headsetHookThread.start();
                return;
            }
            if (VERSION.SDK_INT < VERSION_CODES.LOLLIPOP) {
                // canAnswer is cleared before anything is sent, so repeated taps answer only once.
                // While it is false, a tap does nothing and the screen stays open.
                if (PhoneStateBroadcastReceiver.canAnswer) {
                    PhoneStateBroadcastReceiver.canAnswer = false;
                    PhoneStateBroadcastReceiver.sendMediaButtonBroadcast(getApplicationContext());

                    try {
                        // Runs the shell "input keyevent" command with the headset-hook key code.
                        // Only an IOException from starting the process triggers the broadcast
                        // fallback; a started command is not checked for success.
                        Runtime.getRuntime().exec("input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
                    } catch (IOException e) {
                        try {
                            Intent intent;


                            // Fakes a wired headset: a plug-in broadcast, a hook key down and up,
                            // then an unplug, each sent as an ordered broadcast requiring
                            // CALL_PRIVILEGED. FLAG_RECEIVER_REGISTERED_ONLY limits the plug
                            // broadcasts to receivers registered at runtime.
                            intent = new Intent(Intent.ACTION_HEADSET_PLUG);
                            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                            intent.putExtra("state", 1);
                            intent.putExtra("microphone", 1);
                            intent.putExtra("name", "Headset");
                            getApplicationContext().sendOrderedBroadcast(intent, "android.permission.CALL_PRIVILEGED");

                            //press button
                            intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
                            intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                            getApplicationContext().sendOrderedBroadcast(intent, "android.permission.CALL_PRIVILEGED");

                            //release button
                            intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                            keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                            intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                            getApplicationContext().sendOrderedBroadcast(intent, "android.permission.CALL_PRIVILEGED");

                            //unplug headset
                            intent = new Intent(Intent.ACTION_HEADSET_PLUG);
                            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                            intent.putExtra("state", 0);
                            intent.putExtra("microphone", 1);
                            intent.putExtra("name", "Headset");
                            getApplicationContext().sendOrderedBroadcast(intent, "android.permission.CALL_PRIVILEGED");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Reached after either the shell command or the fallback, so the screen closes
                    // whether or not the answer took effect.
                    finish();
                }
            } else {

                Thread headsetHookThread = new Thread
                        (new HeadsetHookReleaseRunnable(IncomingActivity.this));
                headsetHookThread.start();
            }
        }
    }

    /**
     * Runs on its own thread. getActiveSessions throws a SecurityException unless Call_Service is
     * an enabled notification listener, or the app holds MEDIA_CONTENT_CONTROL. That exception is
     * printed and the screen stays open.
     */
    final class HeadsetHookReleaseRunnable implements Runnable {
        final IncomingActivity activity;

        HeadsetHookReleaseRunnable(final IncomingActivity activity) {

            this.activity = activity;

        }

        @Override
        public final void run() {


            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    MediaSessionManager mediaSessionManager = (MediaSessionManager) activity.getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
                    List<android.media.session.MediaController> mediaControllerList = mediaSessionManager.getActiveSessions(new ComponentName(activity.getApplicationContext(), Call_Service.class));
                    for (android.media.session.MediaController controller : mediaControllerList) {
                        // Only the session owned by the telecom package gets the key-up. After the
                        // first match, finishAffinity closes this screen and the activities below
                        // it with the same affinity. With no match, nothing is sent and nothing
                        // closes.
                        if ("com.android.server.telecom".equals(controller.getPackageName())) {
                            controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP,
                                    KeyEvent.KEYCODE_HEADSETHOOK));
                            finishAffinity();
                            break;
                        }
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same lookup as HeadsetHookReleaseRunnable, with the same SecurityException behaviour, but it
     * sends a key-down followed by a key-up, which is a complete button press.
     */
    final class HeadsetHookPressRunnable implements Runnable {

        final IncomingActivity activity;

        HeadsetHookPressRunnable(final IncomingActivity activity) {

            this.activity = activity;

        }

        @Override
        public final void run() {
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    MediaSessionManager mediaSessionManager = (MediaSessionManager) activity.getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
                    List<android.media.session.MediaController> mediaControllerList = mediaSessionManager.getActiveSessions(new ComponentName(activity.getApplicationContext(), Call_Service.class));
                    for (android.media.session.MediaController controller : mediaControllerList) {
                        if ("com.android.server.telecom".equals(controller.getPackageName())) {
                            // The down event must precede the up so the telecom session sees one
                            // press rather than a bare release.
                            controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN,

                                    KeyEvent.KEYCODE_HEADSETHOOK));
                            controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP,

                                    KeyEvent.KEYCODE_HEADSETHOOK));

                            finishAffinity();
                            break;
                        }
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Posted from onCreate when the "number" extra is present; it clears activityRunning before
     * closing, so other code reading the flag sees the screen as gone.
     */
    final class DismissRunnable implements Runnable {


        @Override
        public final void run() {
            activityRunning = false;
            finish();
        }
    }


}
