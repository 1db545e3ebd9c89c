/*
 * Shows five selectable call-screen themes, marks the one saved under THEME_NO, and saves a new
 * choice when the user taps a card. onCreate reads the shared preferences once, fills the preview
 * images, shows the indicator for the stored theme and attaches a listener to each card. Each card
 * listener calls saveTheme with its fixed number, which writes THEME_NO and closes the screen. The
 * back arrow and the system back key close it with RESULT_OK and change nothing.
 */
package com.ixlevex.autoearpickupcall.activites;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ixlevex.autoearpickupcall.R;

public class ThemeActivity extends AppCompatActivity {
    CardView cardTheme1;
    /**
     * Points at the most recently created instance, set in onCreate, so code holding no reference
     * to this screen can still reach it.
     */
    public static Activity activeInstance;
    /**
     * The views pair up by suffix: card N, selectIndicatorN, acceptImageN and rejectImageN all
     * belong to theme N, for N from 1 to 5.
     */
    CardView cardTheme2,cardTheme3,cardTheme4,cardTheme5;
    ImageView selectIndicator1,selectIndicator2,selectIndicator3,selectIndicator4,selectIndicator5;
    /**
     * Stored theme number; values 1 to 5 map to the five cards.
     */
    int themeNo;
    int backgroundImageNo;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    String videoPath;
    ImageView acceptImage1,acceptImage2,acceptImage3,acceptImage4,acceptImage5,rejectImage1,rejectImage2,rejectImage3,rejectImage4,rejectImage5;
    /**
     * Read from CHRISTMAS_Theme_ON; it decides whether the standard preview drawables replace the
     * layout's own images.
     */
    boolean christmasThemeOn;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        // Fullscreen hides the status bar while the previews are shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activeInstance=this;
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        acceptImage1=findViewById(R.id.img_accept1);
        acceptImage2=findViewById(R.id.img_accept2);
        acceptImage3=findViewById(R.id.img_accept3);
        acceptImage4=findViewById(R.id.img_accept4);
        acceptImage5=findViewById(R.id.img_accept5);
        rejectImage1=findViewById(R.id.img_reject1);
        rejectImage2=findViewById(R.id.img_reject2);
        rejectImage3=findViewById(R.id.img_reject3);
        rejectImage4=findViewById(R.id.img_reject4);
        rejectImage5=findViewById(R.id.img_reject5);

        // When the flag is false, each accept and reject preview gets its standard drawable. When
        // it is true, the images declared in the layout stay.
        christmasThemeOn=preferences.getBoolean("CHRISTMAS_Theme_ON",false);

        if(!christmasThemeOn) {
            acceptImage1.setImageResource(R.drawable.theme1);
            acceptImage2.setImageResource(R.drawable.theme2);
            acceptImage3.setImageResource(R.drawable.theme3);
            acceptImage4.setImageResource(R.drawable.theme4);
            acceptImage5.setImageResource(R.drawable.theme5);

            rejectImage1.setImageResource(R.drawable.theme1_1);
            rejectImage2.setImageResource(R.drawable.theme2_2);
            rejectImage3.setImageResource(R.drawable.theme3_3);
            rejectImage4.setImageResource(R.drawable.theme4_4);
            rejectImage5.setImageResource(R.drawable.theme5_5);
        }


        cardTheme1=findViewById(R.id.liner1);
        cardTheme2=findViewById(R.id.linear2);
        cardTheme3=findViewById(R.id.linear3);
        cardTheme4=findViewById(R.id.linear4);
        cardTheme5=findViewById(R.id.linear5);

        selectIndicator1=findViewById(R.id.theme_select1);
        selectIndicator2=findViewById(R.id.theme_select2);
        selectIndicator3=findViewById(R.id.theme_select3);
        selectIndicator4=findViewById(R.id.theme_select4);
        selectIndicator5=findViewById(R.id.theme_select5);
        // The default of 1 means a fresh install with nothing saved shows theme 1 as selected.
        themeNo=preferences.getInt("THEME_NO",1);
        videoPath=preferences.getString("VIDEO_PATH","");
        backgroundImageNo=preferences.getInt("BACKGROUNG_IMAGE_NO",1);
        // At most one indicator ends up visible. For example, THEME_NO 3 shows only
        // selectIndicator3 and hides the other four.
        switch (themeNo){
            case 1:
                selectIndicator1.setVisibility(View.VISIBLE);
                selectIndicator2.setVisibility(View.INVISIBLE);
                selectIndicator3.setVisibility(View.INVISIBLE);
                selectIndicator4.setVisibility(View.INVISIBLE);
                selectIndicator5.setVisibility(View.INVISIBLE);
                break;
            case 2:
                selectIndicator1.setVisibility(View.INVISIBLE);
                selectIndicator2.setVisibility(View.VISIBLE);
                selectIndicator3.setVisibility(View.INVISIBLE);
                selectIndicator4.setVisibility(View.INVISIBLE);
                selectIndicator5.setVisibility(View.INVISIBLE);
                break;
            case 3:
                selectIndicator1.setVisibility(View.INVISIBLE);
                selectIndicator2.setVisibility(View.INVISIBLE);
                selectIndicator3.setVisibility(View.VISIBLE);
                selectIndicator4.setVisibility(View.INVISIBLE);
                selectIndicator5.setVisibility(View.INVISIBLE);
                break;
            case 4:
                selectIndicator1.setVisibility(View.INVISIBLE);
                selectIndicator2.setVisibility(View.INVISIBLE);
                selectIndicator3.setVisibility(View.INVISIBLE);
                selectIndicator4.setVisibility(View.VISIBLE);
                selectIndicator5.setVisibility(View.INVISIBLE);
                break;
            case 5:
                selectIndicator1.setVisibility(View.INVISIBLE);
                selectIndicator2.setVisibility(View.INVISIBLE);
                selectIndicator3.setVisibility(View.INVISIBLE);
                selectIndicator4.setVisibility(View.INVISIBLE);
                selectIndicator5.setVisibility(View.VISIBLE);
                break;
            // Any stored number outside 1 to 5, such as 0 or 6, leaves every indicator hidden, so
            // no card looks selected.
            default:
                selectIndicator1.setVisibility(View.INVISIBLE);
                selectIndicator2.setVisibility(View.INVISIBLE);
                selectIndicator3.setVisibility(View.INVISIBLE);
                selectIndicator4.setVisibility(View.INVISIBLE);
                selectIndicator5.setVisibility(View.INVISIBLE);
                break;

        }


        // Each listener class hard-codes its own theme number, so card N always saves N.
        cardTheme1.setOnClickListener(new SelectTheme1Listener());
        cardTheme2.setOnClickListener(new SelectTheme2Listener());
        cardTheme3.setOnClickListener(new SelectTheme3Listener());
        cardTheme4.setOnClickListener(new SelectTheme4Listener());
        cardTheme5.setOnClickListener(new SelectTheme5Listener());
        backButton =findViewById(R.id.iv_back);
        // The back arrow reports RESULT_OK and closes without touching THEME_NO.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });


    }
    private ImageView backButton;


    /**
     * Tapping the first card stores theme 1, and saveTheme closes the screen.
     */
    final class SelectTheme1Listener implements View.OnClickListener {


        @Override
        public final void onClick(View v)
        {

            saveTheme(1);

        }


    }
  /**
   * Tapping the second card stores theme 2.
   */
  final class SelectTheme2Listener implements View.OnClickListener {


        @Override
        public final void onClick(View v)
        {
            saveTheme(2);


        }


    }
/**
 * Tapping the third card stores theme 3.
 */
final class SelectTheme3Listener implements View.OnClickListener {


    @Override
    public final void onClick(View v)
    {

        saveTheme(3);


    }


}
 /**
  * Tapping the fourth card stores theme 4.
  */
 final class SelectTheme4Listener implements View.OnClickListener {


        @Override
        public final void onClick(View v)
        {

            saveTheme(4);

        }

    }
 /**
  * Tapping the fifth card stores theme 5.
  */
 final class SelectTheme5Listener implements View.OnClickListener {


        @Override
        public final void onClick(View v)
        {

            saveTheme(5);


        }


    }

    /**
     * Stores the chosen number and closes the screen at once, so the indicators are not redrawn
     * here. The new choice shows the next time onCreate runs.
     */
    protected final void saveTheme(int themeNumber)
    {
        editor = preferences.edit();
        editor.putInt("THEME_NO",themeNumber);
        // commit writes synchronously, so the new THEME_NO is saved before finish. A screen that
        // reads it on resume sees the new value.
        editor.commit();
        finish();
    }

    /**
     * The system back key reports RESULT_OK like the back arrow, so the caller gets the same
     * result code either way.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
