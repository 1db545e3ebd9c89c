/*
 * Shows the incoming-call layout as a preview of the saved background and theme choices. onCreate
 * reads BACKGROUNG_IMAGE_NO, THEME_NO and the Christmas flag from the default shared preferences,
 * fills the full-window image and then sets the accept and reject icons. Both buttons bounce with
 * the same animation and both only close the screen, so nothing here answers a call or writes
 * preferences.
 */
package com.ixlevex.autoearpickupcall.activites;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevex.autoearpickupcall.R;

import java.io.File;

/**
 * Preview Activity - This activity will show the preview of background and theme user selected.
 * The "Accept" and "Reject" buttons close the preview.
 * <p>
 * This Activity will started from {@link com.ixlevex.autoearpickupcall.activites.SettingActivity}
 * <p>
 * All the UI components (Images, Text, etc) initialized by finding its Resource Id from activity_incoming.xml
 */

public class PreviewActivity extends AppCompatActivity {
    SharedPreferences prefs;
    String videoPath;
    PackageManager pManager;
    /**
     * A single animation instance runs on both buttons, so they bounce in step.
     */
    private Animation bounceAnimation;
    int backgroundImageNo;
    int themeNo;
    /**
     * backgroundView is the full-window photo view of the incoming layout.
     */
    ImageView acceptButton, rejectButton, backgroundView;
    TextView rejectText, answerText;

    @Override
    @SuppressLint("WrongConstant")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_incoming);
        // Fullscreen hides the status bar, and FLAG_SHOW_WHEN_LOCKED lets the preview show above
        // the lock screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With nothing saved the default is 1, which falls through to bg1.
        backgroundImageNo = prefs.getInt("BACKGROUNG_IMAGE_NO", 1);
        themeNo = prefs.getInt("THEME_NO", 1);
        pManager = getPackageManager();
        File imageFile;
        backgroundView = findViewById(R.id.Img_Photo);
        // Same numbering as OutgoingActivity, but here every case sets the view's image, not its
        // background.
        switch (backgroundImageNo) {
            case 0:
                // Case 0 takes its path from the saved VIDEO_PATH, as OutgoingActivity does.
                videoPath = prefs.getString("VIDEO_PATH", "");
                imageFile = new File(videoPath);
                // A missing file leaves the view's layout image in place.
                if (imageFile.exists()) {
                    backgroundView.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
                    break;
                }
                break;
            case 2:
                backgroundView.setImageResource(R.drawable.bg2);
                break;
            case 3:
                backgroundView.setImageResource(R.drawable.bg3);
                break;
            case 4:
                backgroundView.setImageResource(R.drawable.bg4);
                break;
            case 5:
                backgroundView.setImageResource(R.drawable.bg5);
                break;
            case 6:
                backgroundView.setImageResource(R.drawable.bg6);
                break;
            case 7:
                backgroundView.setImageResource(R.drawable.bg7);
                break;
            case 8:
                backgroundView.setImageResource(R.drawable.bg8);
                break;
            case 9:
                backgroundView.setImageResource(R.drawable.bg9);
                break;
            case 10:
                backgroundView.setImageResource(R.drawable.bg10);
                break;
            case 11:
                backgroundView.setImageResource(R.drawable.bg11);
                break;
            case 12:
                backgroundView.setImageResource(R.drawable.bg12);
                break;
            case 13:
                backgroundView.setImageResource(R.drawable.bg13);
                break;
            default:
                backgroundView.setImageResource(R.drawable.bg1);
                break;
        }
        acceptButton = findViewById(R.id.btnAccept);
        acceptButton.setOnClickListener(new AcceptClickListener());
        rejectButton = findViewById(R.id.btnReject);
        rejectButton.setOnClickListener(new RejectClickListener());

        bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
        acceptButton.startAnimation(bounceAnimation);
        rejectButton.startAnimation(bounceAnimation);

        rejectText = findViewById(R.id.txt_reject);
        answerText = findViewById(R.id.txt_answer);
        boolean xmas = prefs.getBoolean("CHRISTMAS_Theme_ON", false);
        if (!xmas) {
            // Each theme pairs an accept icon with a reject icon; any number other than 2 to 5
            // uses the theme1 pair.
            switch (themeNo) {
                case 2:
                    acceptButton.setImageResource(R.drawable.theme2);
                    rejectButton
                            .setImageResource(R.drawable.theme2_2);
                    break;
                case 3:
                    acceptButton.setImageResource(R.drawable.theme3);
                    rejectButton
                            .setImageResource(R.drawable.theme3_3);
                    break;
                case 4:
                    acceptButton.setImageResource(R.drawable.theme4);
                    rejectButton
                            .setImageResource(R.drawable.theme4_4);
                    break;
                case 5:
                    acceptButton.setImageResource(R.drawable.theme5);
                    rejectButton
                            .setImageResource(R.drawable.theme5_5);
                    break;
                default:
                    acceptButton.setImageResource(R.drawable.theme1);
                    rejectButton
                            .setImageResource(R.drawable.theme1_1);
                    break;
            }

            // The labels are shown only when the Christmas flag is off; with it on, the icons and
            // labels stay as in the layout.
            rejectText.setVisibility(View.VISIBLE);
            answerText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the preview; no call is answered.
     */
    final class AcceptClickListener implements android.view.View.OnClickListener {
        public final void onClick(View v) {
            finish();
        }
    }

    /**
     * Closes the preview the same way the accept button does.
     */
    final class RejectClickListener implements android.view.View.OnClickListener {
        public final void onClick(View v) {
            finish();
        }
    }
}
