/*
 * Shows the screen for an outgoing call that is in progress. onCreate reads the saved theme and
 * background, takes the number from the launching intent and saves it as CON_NUMBER, then styles
 * the background and the end-call button and looks up the contact's name and photo by that number.
 * The button listeners act on the live call through system services: speaker and mute change
 * AudioManager state, keypad and contacts open system screens, and end-call ends the call and
 * closes the screen one second later. The static instance, isVisible and the two caller text views
 * expose this screen to other classes; onCreate sets them and onDestroy clears isVisible.
 */
package com.ixlevex.autoearpickupcall.activites;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v7.app.AppCompatActivity;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pkmmte.view.CircularImageView;
import com.ixlevex.autoearpickupcall.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * OutgoingActivity - This class will show the established outgoing call interface and allow user to disconnect call using the reject button.
 *
 * All the UI components (Images, Text, etc) initialized by finding its Resource Id from activity_outgoing.xml
 */

public class OutgoingActivity extends AppCompatActivity {

    /**
     * Log tag for the failure messages in endCall.
     */
    static final String TAG = null;
    /**
     * Passed as the binder argument to ServiceManagerNative.asInterface on endCall's reflection
     * path.
     */
    Object serviceBinder;
    /**
     * Set to this activity in onCreate, before the layout is inflated.
     */
    public static Activity instance;
    /**
     * Read from the VIDEO_PATH preference; background case 0 decodes this path as an image file.
     */
    String videoPath;
    ImageView speakerButton, backgroundView, muteButton, keypadButton,
            contactButton, rejectButton;
    CircularImageView callerImage;

    /**
     * Saved background choice; 0 means the custom file, and 2 to 13 pick bundled drawables.
     */
    int backgroundImageNo;
    /**
     * Saved theme choice; it only picks the drawable and size of the end-call button.
     */
    int themeNo;
    /**
     * Boolean to check that this activity is visible or not
     */
    static Boolean isVisible = false;
    /**
     * Static, so they always hold the views of the most recently created instance of this screen.
     */
    public static TextView callerNameText, callerNumberText;
    /**
     * One eleventh of the display height, used as the theme 5 button height; a 1920 px tall
     * display gives 174.
     */
    private int screenUnitHeight;
    private Display display;
    private InputStream photoStream;
    private ContentResolver contentResolver;
    private Cursor cursor;
    SharedPreferences prefs;
    CallStateListener callStateListener;
    SharedPreferences.Editor editor;
    String contactNumber;
    String contactId;
    String contactName;
    Bitmap callerBitmap = null;

    /**
     * Logs each call-state change, and finishes this activity for any state other than idle, that
     * is ringing or off-hook.
     */
    final class CallStateListener extends PhoneStateListener {
        String tag = "Call outgoing";

        @Override
        public final void onCallStateChanged(int state, String number) {
            String stateDebugStatement;
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    stateDebugStatement = "IDLE";
                    Log.e("DEBUG", stateDebugStatement);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    stateDebugStatement = "OFFHOOK";
                    Log.e("DEBUG", stateDebugStatement);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    stateDebugStatement = "RINGING";
                    Log.e("DEBUG", stateDebugStatement);
                    break;
                default:
                    break;
            }
            // The number is logged for every state, not only while ringing.
            Log.i(tag, "RINGING number : " + number);

            try {
                Log.i(tag, "RINING State : " + state);
            } catch (Exception e) {
            }

            // Only CALL_STATE_IDLE keeps the screen open; OFFHOOK and RINGING both reach finish().
            if (state != TelephonyManager.CALL_STATE_IDLE) {
                Log.i(tag, "OFFHOOK State : " + state);
                Log.i(tag, "OFFHOOK");
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        instance = this;

        setContentView(R.layout.activity_outgoing);

        callStateListener = new CallStateListener();

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Get the display information from the device
        display = getWindowManager().getDefaultDisplay();
        // getWidth and getHeight are deprecated Display calls, hence the suppressions; they return
        // pixels.
        @SuppressWarnings("deprecation")
        int width = display.getWidth();
        @SuppressWarnings("deprecation")
        int height = display.getHeight();
        // width becomes one third of the display width and sets the theme 5 button width, so 1080
        // px gives 360.
        width /= 3;
        screenUnitHeight = height / 11;

        // With no saved theme, 1 is used, which reaches the default branches below.
        themeNo = prefs.getInt("THEME_NO", 1);

        // The number comes with the phone-state broadcast's extras, which the receiver passes on.
        contactNumber = getIntent().getStringExtra("incoming_number");
        editor = prefs.edit();
        // commit writes the preference synchronously before setup continues. A null number is
        // stored as-is.
        editor.putString("CON_NUMBER", contactNumber);

        editor.commit();

        callerNameText = findViewById(R.id.outgoing_call_txt_caller_name);
        callerNumberText = findViewById(R.id.outgoing_call_txt_caller_mob_no);
        // The number text shows the dialled number, or the default name when none came, and the
        // contact lookup below reads this same text back as the number to search for.
        callerNumberText.setText(contactNumber != null ? contactNumber : util.Defaults.defaultName);

        // finish() does not stop onCreate, so the remaining setup and the contact lookup still run
        // on this path.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }
        // isVisible is set to true even on the EXIT path above; onDestroy clears it.
        isVisible = true;
        videoPath = prefs.getString("VIDEO_PATH", "");
        // The default here is 0, while PreviewActivity and SettingActivity default to 1, so with
        // nothing saved this screen tries the custom file and the preview shows bg1.
        backgroundImageNo = prefs.getInt("BACKGROUNG_IMAGE_NO", 0);
        backgroundView = findViewById(R.id.img_lock_bg);
        File imageFile;
        // Case 0 decodes a custom file into the image, and 2 to 13 set bundled drawables as the
        // background. Any other value, including 1, falls back to bg1. If the case 0 file is
        // missing, the view is left unchanged.
        switch (backgroundImageNo) {
            case 0:
                imageFile = new File(videoPath);
                if (imageFile.exists()) {
                    // The custom image goes into the view's image, while the bundled ones below
                    // are set as its background.
                    backgroundView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
                }
                break;
            case 2:
                backgroundView.setBackgroundResource(R.drawable.bg2);
                break;
            case 3:
                backgroundView.setBackgroundResource(R.drawable.bg3);
                break;
            case 4:
                backgroundView.setBackgroundResource(R.drawable.bg4);
                break;
            case 5:
                backgroundView.setBackgroundResource(R.drawable.bg5);
                break;
            case 6:
                backgroundView.setBackgroundResource(R.drawable.bg6);
                break;
            case 7:
                backgroundView.setBackgroundResource(R.drawable.bg7);
                break;
            case 8:
                backgroundView.setBackgroundResource(R.drawable.bg8);
                break;
            case 9:
                backgroundView.setBackgroundResource(R.drawable.bg9);
                break;
            case 10:
                backgroundView.setBackgroundResource(R.drawable.bg10);
                break;
            case 11:
                backgroundView.setBackgroundResource(R.drawable.bg11);
                break;
            case 12:
                backgroundView.setBackgroundResource(R.drawable.bg12);
                break;
            case 13:
                backgroundView.setBackgroundResource(R.drawable.bg13);
                break;
            default:
                backgroundView.setBackgroundResource(R.drawable.bg1);
                break;
        }
        callerImage = findViewById(R.id.out_img_caller);
        speakerButton = findViewById(R.id.img_btn_speaker);
        speakerButton.setOnClickListener(new SpeakerClickListener());

        muteButton = findViewById(R.id.img_btn_mute);
        muteButton.setOnClickListener(new MuteClickListener());

        keypadButton = findViewById(R.id.img_btn_keypad);
        keypadButton.setOnClickListener(new KeypadClickListener());

        contactButton = findViewById(R.id.img_btn_contect);
        contactButton.setOnClickListener(new PickContactClickListener());

        rejectButton = findViewById(R.id.reject);
        // With the Christmas flag on, only theme 5 changes the button (its size and drawable);
        // other themes keep the drawable from the layout.
        boolean xmas = prefs.getBoolean("CHRISTMAS_Theme_ON", false);
        if (!xmas) {
            switch (themeNo) {
                case 2:
                    rejectButton.setBackgroundResource(R.drawable.theme2_2);
                    break;
                case 3:
                    rejectButton.setBackgroundResource(R.drawable.theme3_3);
                    break;
                case 4:
                    rejectButton.setBackgroundResource(R.drawable.theme4_1);
                    break;
                case 5:
                    // The layout params are changed in place: width is a third of the display and
                    // height an eleventh, 360 by 174 on a 1080 by 1920 display.
                    ViewGroup.LayoutParams btnParam = rejectButton.getLayoutParams();
                    btnParam.width = width;
                    btnParam.height = screenUnitHeight;
                    rejectButton.setBackgroundResource(R.drawable.theme5_1);
                    break;
                default:
                    rejectButton.setBackgroundResource(R.drawable.r1);
                    break;
            }
        } else if (themeNo == 5) {
            ViewGroup.LayoutParams btnParam = rejectButton.getLayoutParams();
            btnParam.width = width;
            btnParam.height = screenUnitHeight;
            rejectButton.setBackgroundResource(R.drawable.theme5_1);
        }
        rejectButton.setOnClickListener(new EndCallClickListener());

        String defaultName = util.Defaults.defaultName;

        try {
            contentResolver = getContentResolver();
            // The number is read back from the view, and Uri.encode escapes characters such as '+'
            // or '#' before it becomes a path segment of the filter URI.
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(callerNumberText.getText().toString()));
            // Sorting by name means that when several contacts share the number, moveToFirst picks
            // the alphabetically first one.
            cursor = contentResolver.query(uri, new String[]{
                            PhoneLookup.DISPLAY_NAME, PhoneLookup._ID}, null,
                    null, PhoneLookup.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

            // defaultName is a constant, so this check only skips the lookup when that default is
            // null.
            if (defaultName != null) {
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
                    contactId = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup._ID));
                    callerNameText.setText(contactName);
                    // A contact id that is not numeric throws here, and the outer catch drops it
                    // after the name has already been shown.
                    long phoneContactID = Long.parseLong(contactId);

                    try {

                        // This returns null when the contact has no photo, which leaves the
                        // layout's default caller image.
                        photoStream = Contacts.openContactPhotoInputStream(getContentResolver(),
                                ContentUris.withAppendedId(Contacts.CONTENT_URI, phoneContactID));

                        if (photoStream != null) {
                            callerBitmap = BitmapFactory.decodeStream(photoStream);

                            callerImage.setImageBitmap(callerBitmap);
                            // The stream is closed only after a decode; a failure while reading is
                            // printed by the inner catch and the name stays set.
                            photoStream.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // With no match, the name view keeps its layout text and contactName becomes
                    // empty.
                    contactName = "";
                }
                cursor.close();
            }
        } catch (Exception ignore) {
        }

        // When the intent carries a "number" extra, the screen closes itself 10 ms after creation,
        // through a Handler on the main thread.
        if (getIntent().hasExtra("number")) {
            Handler handler = new Handler();
            handler.postDelayed(new FinishRunnable(), 10);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with onCreate, so isVisible is true only between creation and destruction.
        isVisible = false;
    }

    /**
     * Attached to the reject button; it ends the call instead of only closing the screen.
     */
    final class EndCallClickListener implements android.view.View.OnClickListener {
        public final void onClick(View v) {
            endCall();
        }
    }

    /**
     * Posted by onCreate with a 10 ms delay.
     */
    final class FinishRunnable implements Runnable {
        public final void run() {
            OutgoingActivity.this.finish();
        }
    }

    // Ends the current call: from API 28 through TelecomManager, below that through the hidden
    // ITelephony interface via reflection
    private void endCall() {
        try {
            // On API 28 and up TelecomManager.endCall is used; without the call-answering
            // permission it throws SecurityException, which the catch below logs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ((TelecomManager) getSystemService(TELECOM_SERVICE)).endCall();
                // finish runs on the Timer's own thread one second after the call is ended.
                new Timer().schedule(new FinishTimerTask(), 1000);
                return;
            }

            // The pre-28 path looks up the "phone" binder through ServiceManager, wraps it with
            // ITelephony.Stub.asInterface and calls endCall on the result.
            Class<?> clazz = Class.forName("com.android.internal.telephony.ITelephony");

            // The stub class for an AIDL interface will be the first inner class
            Class<?> iTelephonyStubClass = clazz.getClasses()[0];

            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");

            Class<?> serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");

            Method getService = serviceManagerClass.getMethod("getService", String.class);

            Method tempInterfaceMethod = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);

            new Binder().attachInterface(null, "fake");

            // getService is static, so the object from the first invoke is passed only as the
            // receiver argument and plays no part in the lookup.
            IBinder retbinder = (IBinder) getService.invoke(tempInterfaceMethod.invoke(null, serviceBinder), "phone");

            Method serviceMethod = iTelephonyStubClass.getMethod("asInterface", IBinder.class);

            Object iTelephony = serviceMethod.invoke(null, retbinder);

            Method endCall = clazz.getMethod("endCall");

            endCall.invoke(iTelephony);

            new Timer().schedule(new FinishTimerTask(), 1000);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "FATAL ERROR: could not connect to telephony subsystem");
            Log.e(TAG, "Exception object: " + e);
        }
    }

    /**
     * Scheduled by endCall one second after the call is ended.
     */
    final class FinishTimerTask extends TimerTask {
        public final void run() {
            OutgoingActivity.this.finish();
        }
    }

    /**
     * Opens the system dialer with an empty tel: number in a new task, on top of the call screen.
     */
    final class KeypadClickListener implements android.view.View.OnClickListener {
        public final void onClick(View v) {
            try {
                Intent dialIntent = new Intent();
                dialIntent.setAction(Intent.ACTION_DIAL);
                dialIntent.setData(Uri.parse("tel:"));
                dialIntent.addFlags(Intent
                        .FLAG_ACTIVITY_NEW_TASK);
                startActivity(dialIntent);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    final class MuteClickListener implements android.view.View.OnClickListener {
        public final void onClick(View v) {
            try {
                // Pauses the UI thread for 100 ms before the mute state is read.
                Thread.sleep(100);
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Unmuting also switches the audio mode back to normal, and muting switches to
                // in-call mode before muting. After unmuting the icon becomes mute, and after
                // muting it becomes mute_press.
                if (audioManager.isMicrophoneMute()) {
                    audioManager.setMicrophoneMute(false);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    // The drawable is cast to BitmapDrawable; if the cast throws, the catch
                    // swallows it after the mute state has already changed.
                    muteButton.setImageBitmap(((BitmapDrawable) getResources()
                            .getDrawable(R.drawable.mute)).getBitmap());
                } else {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setMicrophoneMute(true);
                    muteButton.setImageBitmap(((BitmapDrawable) getResources()
                            .getDrawable(R.drawable.mute_press)).getBitmap());
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Started with startActivity rather than for a result, so the picked contact does not come
     * back to this screen.
     */
    final class PickContactClickListener implements android.view.View.OnClickListener {
        public final void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    Contacts.CONTENT_URI);
            startActivity(intent);
        }
    }

    final class SpeakerClickListener implements android.view.View.OnClickListener {
        public final void onClick(View v) {
            try {
                // Pauses the UI thread for 500 ms, and every press then sets MODE_IN_CALL before
                // toggling.
                Thread.sleep(500);
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                // The shared util.SpeakerState.speakerOff flag tracks the speaker instead of
                // AudioManager, so both the icon and the toggle follow that flag.
                if (util.SpeakerState.speakerOff) {
                    audioManager.setSpeakerphoneOn(true);
                    speakerButton.setImageResource(R.drawable.speaker_press);
                    util.SpeakerState.speakerOff = false;
                    return;
                }
                audioManager.setSpeakerphoneOn(false);
                speakerButton.setImageResource(R.drawable.speaker);
                util.SpeakerState.speakerOff = true;
            } catch (Exception e) {
            }
        }
    }
}
