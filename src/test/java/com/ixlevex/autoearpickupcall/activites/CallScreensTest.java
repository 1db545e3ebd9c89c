/*
 * Drives the incoming and outgoing call screens end to end through phone-state broadcasts.
 * phoneState sends a state with the number 5551234 and runs the main looper; the receiver then
 * starts a screen, which the test rebuilds from that intent as a real activity. The phone side is
 * made of added media sessions, a contacts provider that knows one number, and the CallShadows
 * recorders. Work that finishes on another thread is waited for with await, which polls and idles
 * the looper.
 */
package com.ixlevex.autoearpickupcall.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.ixlevex.autoearpickupcall.CallShadows;
import com.ixlevex.autoearpickupcall.Launcher;
import com.ixlevex.autoearpickupcall.R;
import com.ixlevex.autoearpickupcall.receiver.PhoneStateBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CallShadows.RecordingController.class, CallShadows.RecordingTelecom.class})
public class CallScreensTest {
    // Package of the session the screens must send answer keys to; other sessions must receive
    // none.
    private static final String TELECOM = "com.android.server.telecom";
    private Application app;
    private SensorManager sensorManager;

    /** A contacts provider that knows one number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A lookup whose last path segment is 5551234 gets one row, "Alice" and "7"; anything
            // else gets an empty cursor. The row has two values, so the caller's projection must
            // name exactly two columns or addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("5551234".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"Alice", "7"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Launcher.setUpPhone();
        app = RuntimeEnvironment.getApplication();
        sensorManager = app.getSystemService(SensorManager.class);
        // The statics that outlive a test are reset before each one: the recorded keys, the
        // ended-call count and IncomingActivity.activityRunning. Both call settings are then
        // switched on.
        CallShadows.keys.clear();
        CallShadows.endedCalls = 0;
        IncomingActivity.activityRunning = false;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("ON", true).putBoolean("INCOMINGCALLSERVICE_ONOFF", true).commit();
    }

    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
        // Idling the main looper lets registered receivers, and whatever they post, run before the
        // caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<IncomingActivity> ringing() {
        // The proximity sensor must exist before ringing; without it the receiver only shows a
        // toast, as ringingWithoutSensorSaysSo checks.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("5551234", started.getStringExtra("incoming_number"));
        // Rebuilds the screen from the exact intent the receiver started, so its extras reach
        // onCreate.
        return Robolectric.buildActivity(IncomingActivity.class, started).setup();
    }

    private IncomingActivity ring() {
        return ringing().get();
    }

    private void addSession(String packageName) {
        // Each controller gets its package set explicitly, and RecordingController writes that
        // package in front of every key it records.
        MediaController controller = new MediaController(app, new MediaSession(app, packageName).getSessionToken());
        shadowOf(controller).setPackageName(packageName);
        // Registered controllers are what the media session manager reports as active sessions.
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 100 tries 20 ms apart, about two seconds, idling the main looper each time so
        // posts from background work can run. The final assert fails if the condition never held.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void ringingArmsSensorAndOpensIncomingScreenIdleClosesIt() {
        ActivityController<IncomingActivity> screen = ringing();
        IncomingActivity activity = screen.get();
        // Ringing registers exactly one sensor listener and shows the number, and the lock stays
        // disabled while the screen is up.
        assertEquals(1, shadowOf(sensorManager).getListeners().size());
        assertEquals("5551234", activity.phoneNoView.getText().toString());
        assertFalse(shadowOf(activity.lock).isEnabled());
        // IDLE finishes the screen and unregisters the listener before the activity is destroyed.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());

        // Closed, the screen locks the phone again and leaves no timer running.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(activity.lock).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of looper time nothing remains scheduled, so no delayed task the screen
        // posted survives its destruction.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void ringingWithoutSensorSaysSo() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals("No Light sensor! Quit!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondProximityEventAnswersOnTelecomSessionOnly() throws Exception {
        addSession("com.example.player");
        addSession(TELECOM);
        final IncomingActivity activity = ring();
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)).setValues(new float[]{0}).build());
        // A reading of 0 comes first; after 200 ms of real time it has sent no key, so answering
        // waits for a further reading.
        Thread.sleep(200);
        assertTrue(CallShadows.keys.isEmpty());
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)).setValues(new float[]{5}).build());
        await(() -> activity.isFinishing());
        // The reading of 5 answers the call: a down and then an up key reach only the telecom
        // session, the player gets nothing, and the screen finishes with its sensor listener
        // removed.
        assertEquals(Arrays.asList(TELECOM + ":" + KeyEvent.ACTION_DOWN, TELECOM + ":" + KeyEvent.ACTION_UP), CallShadows.keys);
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void incomingScreenShowsContactAndOwnBackground() throws Exception {
        // Registers the one-number provider under the contacts authority so that 5551234 resolves
        // to Alice.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        File image = new File(app.getFilesDir(), "own.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 30 x 50 image, so a width of 30 on photoView proves the picture came from this
            // file.
            Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Background number 0 together with VIDEO_PATH is the combination under which the screen
        // shows the user's own image.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("BACKGROUNG_IMAGE_NO", 0).putString("VIDEO_PATH", image.getPath()).commit();
        // imagePath is static and may still hold a path from another test, so it is cleared first.
        BackgroundActivity.imagePath = null;
        IncomingActivity activity = ring();
        assertEquals("Alice", activity.contactNameView.getText().toString());
        // The resolved name is also stored as CON_NAME.
        assertEquals("Alice", PreferenceManager.getDefaultSharedPreferences(app).getString("CON_NAME", null));
        assertEquals(30, ((BitmapDrawable) activity.photoView.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void rejectEndsCallAndAcceptPressesHook() throws Exception {
        IncomingActivity activity = ring();
        // Reject ends the call once through TelecomManager and closes the screen.
        activity.rejectButton.performClick();
        assertEquals(1, CallShadows.endedCalls);
        assertTrue(activity.isFinishing());

        // Accept sends the same down and up pair to the telecom session as the proximity answer
        // does; await covers the delay before the screen finishes.
        addSession(TELECOM);
        final IncomingActivity answered = ring();
        answered.acceptButton.performClick();
        await(() -> answered.isFinishing());
        assertEquals(Arrays.asList(TELECOM + ":" + KeyEvent.ACTION_DOWN, TELECOM + ":" + KeyEvent.ACTION_UP), CallShadows.keys);
    }

    @Test
    public void outgoingControlsFollowAudioAndEndCall() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("OUTGOINGCALLSERVICE_ONOFF", true).putInt("BACKGROUNG_IMAGE_NO", 13).commit();
        // OFFHOOK carrying a number starts the outgoing screen.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OutgoingActivity.class.getName(), started.getComponent().getClassName());
        final OutgoingActivity activity = Robolectric.buildActivity(OutgoingActivity.class, started).setup().get();
        assertEquals(R.drawable.bg13, shadowOf(activity.backgroundView.getBackground()).getCreatedFromResId());
        assertEquals("5551234", activity.callerNumberText.getText().toString());
        assertEquals("Alice", activity.callerNameText.getText().toString());
        assertEquals("5551234", PreferenceManager.getDefaultSharedPreferences(app).getString("CON_NUMBER", null));
        AudioManager audio = app.getSystemService(AudioManager.class);

        // Each mute tap flips the microphone mute and its icon, so two taps return to the starting
        // state.
        activity.muteButton.performClick();
        assertTrue(audio.isMicrophoneMute());
        assertIcon(R.drawable.mute_press, activity.muteButton);
        activity.muteButton.performClick();
        assertFalse(audio.isMicrophoneMute());
        assertIcon(R.drawable.mute, activity.muteButton);

        // The speaker button toggles the same way; after the first tap its icon is speaker_press.
        activity.speakerButton.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.speaker_press, shadowOf(activity.speakerButton.getDrawable()).getCreatedFromResId());
        activity.speakerButton.performClick();
        assertFalse(audio.isSpeakerphoneOn());

        // Keypad is tapped before contact, and started activities come back newest first, so PICK
        // is read before DIAL.
        activity.keypadButton.performClick();
        activity.contactButton.performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // Reject ends the call at once but closes the screen only later, so the screen is not
        // finishing right after the click.
        activity.rejectButton.performClick();
        assertEquals(1, CallShadows.endedCalls);
        assertFalse(activity.isFinishing());
        await(() -> activity.isFinishing());
    }

    // The icon is compared by its top-left pixel against the resource's bitmap, so only icons
    // whose top-left pixels differ can be told apart.
    private void assertIcon(int expected, ImageView view) {
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        Bitmap icon = ((BitmapDrawable) app.getResources().getDrawable(expected)).getBitmap();
        assertEquals(icon.getPixel(0, 0), shown.getPixel(0, 0));
    }
}
