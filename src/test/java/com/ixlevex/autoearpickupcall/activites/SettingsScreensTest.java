/*
 * Covers the home, settings, background, crop, theme and preview screens. Each screen is built
 * with Robolectric, its views are clicked, and the test checks the default preferences, started
 * intents and toasts. The keys in play are ON, INCOMINGCALLSERVICE_ONOFF, BACKGROUNG_IMAGE_NO,
 * VIDEO_PATH and THEME_NO. The own-background test chains BackgroundActivity, CropImage and
 * BackgroundActivity again, feeding each started intent's result back by hand.
 */
package com.ixlevex.autoearpickupcall.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;

import com.ixlevex.autoearpickupcall.Launcher;
import com.ixlevex.autoearpickupcall.R;
import com.ixlevex.image.rb.crop.CropImage;
import com.ixlevex.image.rb.crop.CropImageTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Launcher.setUpPhone();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Builds the screen with its default intent and runs it to resumed and visible.
     */
    private static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    @Test
    public void homeAsksPermissionsOpensSettingsAndFlipsPickupAsListener() {
        // Overlay permission is reported missing, so the home screen also asks for it.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity notListener = first.get();
        ShadowActivity.PermissionsRequest request = shadowOf(notListener).getLastRequestedPermission();
        // The first home screen requests the three phone permissions under code 0 and, with the
        // app not yet an enabled listener, opens notification-listener settings under code 159.
        assertEquals(0, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS, Manifest.permission.ANSWER_PHONE_CALLS)));
        ShadowActivity.IntentForResult listenerSettings = shadowOf(notListener).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, listenerSettings.intent.getAction());
        assertEquals(159, listenerSettings.requestCode);
        // Started activities come back newest first.
        shadowOf(notListener).getNextStartedActivity();
        // The newest plain start is dropped above, so the one read here is the overlay-permission
        // screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(notListener).getNextStartedActivity().getAction());
        notListener.findViewById(R.id.check_pickup).performClick();
        // Without listener access, tapping pickup leaves ON unset.
        assertFalse(prefs.contains("ON"));

        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A live home screen answers RINGING by sending the sure.unstoppable.service broadcast.
        assertEquals("sure.unstoppable.service", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // A closed home screen no longer hears the phone.
        first.destroy();
        // Clearing first means any broadcast seen afterwards could only come from the two state
        // changes below.
        shadowOf(app).clearBroadcastIntents();
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // Listing Call_Service among the enabled notification listeners grants listener access,
        // and from then on each pickup tap flips ON.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.ixlevex.autoearpickupcall/com.ixlevex.autoearpickupcall.Service.Call_Service");
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.check_pickup).performClick();
        assertTrue(prefs.getBoolean("ON", false));
        home.findViewById(R.id.check_pickup).performClick();
        assertFalse(prefs.getBoolean("ON", true));
        home.settingCard.performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsSwitchCardsAndAdOverlay() throws Exception {
        SettingActivity settings = start(SettingActivity.class);
        // Each switch tap flips INCOMINGCALLSERVICE_ONOFF and toasts the new state.
        settings.incomingServiceSwitch.performClick();
        assertTrue(prefs.getBoolean("INCOMINGCALLSERVICE_ONOFF", false));
        assertEquals("Incoming Call Service Started!", ShadowToast.getTextOfLatestToast());
        settings.incomingServiceSwitch.performClick();
        assertFalse(prefs.getBoolean("INCOMINGCALLSERVICE_ONOFF", true));
        assertEquals("Incoming Call Service Stopped!", ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.preview_cardview).performClick();
        assertEquals(PreviewActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.themeCard.performClick();
        ShadowActivity.IntentForResult theme = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ThemeActivity.class.getName(), theme.intent.getComponent().getClassName());
        // Theme is chosen for result under request code 400; the background picker is also started
        // for result.
        assertEquals(400, theme.requestCode);
        settings.backgroundCard.performClick();
        Intent background = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(BackgroundActivity.class.getName(), background.getComponent().getClassName());

        // A pick closes the picker without RESULT_OK: the overlay shows until the ad SDK's error.
        shadowOf(settings).receiveResult(background, Activity.RESULT_CANCELED, null);
        View overlay = settings.findViewById(R.id.ll_Ad_Progress);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Forty 100 ms sleeps give the ad SDK's own threads about four seconds of real time,
        // idling the main looper after each one. idleFor then moves looper time on by 2.1 s, so
        // delayed posts run and the overlay hides.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void backgroundGridMarksSavedTileAndSavesTap() {
        prefs.edit().putInt("BACKGROUNG_IMAGE_NO", 4).commit();
        BackgroundActivity picker = start(BackgroundActivity.class);
        GridView grid = picker.gridView;
        // Fourteen tiles. getView with a null convertView builds fresh tiles, so their selected
        // state comes only from the saved number 4.
        assertEquals(14, grid.getAdapter().getCount());
        assertTrue(grid.getAdapter().getView(4, null, grid).isSelected());
        assertFalse(grid.getAdapter().getView(5, null, grid).isSelected());
        // Tapping tile 5 saves 5 and closes the picker.
        grid.performItemClick(null, 5, 5);
        assertEquals(5, prefs.getInt("BACKGROUNG_IMAGE_NO", 0));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void ownBackgroundIsCopiedCroppedAndSaved() {
        BackgroundActivity picker = start(BackgroundActivity.class);
        // Tile 0 is the own-image entry: it opens a gallery pick for result instead of saving a
        // number.
        picker.gridView.performItemClick(null, 0, 0);
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The picked content URI serves a 600 x 600 PNG.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

        Intent crop = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        File copy = new File(crop.getStringExtra("image-path"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "CallerPick"), copy.getParentFile());
        // The copy has the PNG's byte length, so the picker copies the stream into CallerPick on
        // external storage without re-encoding it, and then asks for a 3:5 crop.
        assertEquals(png.size(), copy.length());
        assertEquals(3, crop.getIntExtra("aspectX", 0));
        assertEquals(5, crop.getIntExtra("aspectY", 0));

        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        CropImageTest.tap(cropper, "Save");
        Intent cropped = shadowOf(cropper).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Bitmap result = BitmapFactory.decodeFile(cropped.getStringExtra("image-path"));
        // For 600 x 600 at 3:5, 600*5/3 = 1000 does not fit, so the crop is 600 high and 600*3/5 =
        // 360 wide; 360*5 equals 600*3.
        assertEquals(result.getWidth() * 5, result.getHeight() * 3);

        // Returning the crop result saves its path as VIDEO_PATH, sets background number 0 and
        // toasts success.
        shadowOf(picker).receiveResult(crop, Activity.RESULT_OK, cropped);
        assertEquals(cropped.getStringExtra("image-path"), prefs.getString("VIDEO_PATH", null));
        assertEquals(0, prefs.getInt("BACKGROUNG_IMAGE_NO", 1));
        assertEquals("Image set successfully!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void themePickerMarksSavedThemeAndSavesTap() {
        prefs.edit().putInt("THEME_NO", 4).commit();
        ThemeActivity picker = start(ThemeActivity.class);
        // Only the saved theme's indicator is visible; tapping card 3 saves 3 and closes the
        // picker.
        assertEquals(View.VISIBLE, picker.selectIndicator4.getVisibility());
        assertEquals(View.INVISIBLE, picker.selectIndicator1.getVisibility());
        picker.cardTheme3.performClick();
        assertEquals(3, prefs.getInt("THEME_NO", 0));
        assertTrue(picker.isFinishing());

        ThemeActivity back = start(ThemeActivity.class);
        // Leaving with back alone still returns RESULT_OK.
        back.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
    }

    @Test
    public void previewShowsSavedThemeAndBackgroundAndCloses() {
        prefs.edit().putInt("THEME_NO", 2).putInt("BACKGROUNG_IMAGE_NO", 5).commit();
        PreviewActivity preview = start(PreviewActivity.class);
        // Theme 2 puts theme2 on the accept button and theme2_2 on the reject button, with bg5
        // behind them; either button closes the preview.
        assertEquals(R.drawable.theme2, shadowOf(preview.acceptButton.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.theme2_2, shadowOf(preview.rejectButton.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.bg5, shadowOf(preview.backgroundView.getDrawable()).getCreatedFromResId());
        preview.acceptButton.performClick();
        assertTrue(preview.isFinishing());
        PreviewActivity rejected = start(PreviewActivity.class);
        rejected.rejectButton.performClick();
        assertTrue(rejected.isFinishing());
    }
}
