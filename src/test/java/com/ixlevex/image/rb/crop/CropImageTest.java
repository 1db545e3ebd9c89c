/*
 * Robolectric tests that launch the crop activity with an image path and a 3:5 aspect ratio, and
 * check that it finishes with a canceled result, both when the file is absent and when Cancel is
 * tapped on a real image. start builds the launch intent; tap finds a control by its visible text
 * and clicks it.
 */
package com.ixlevex.image.rb.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.ixlevex.autoearpickupcall.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest {

    private static CropImage start(String path) {
        Launcher.setUpPhone();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class)
                .putExtra("image-path", path).putExtra("aspectX", 3).putExtra("aspectY", 5);
        // setup() drives the activity through create, start and resume, so it is fully shown
        // before the test inspects it.
        return Robolectric.buildActivity(CropImage.class, intent).setup().get();
    }

    /** Taps the control showing the text. */
    public static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // When no view shows the text, get(0) throws and the test fails; when several match, only
        // the first is clicked.
        found.get(0).performClick();
    }

    @Test
    public void missingFileAndCancelReturnCanceled() throws Exception {
        // Nothing ever writes none.jpg, so the activity is handed a path to a file that does not
        // exist.
        CropImage missing = start(new File(RuntimeEnvironment.getApplication().getFilesDir(), "none.jpg").getPath());
        assertTrue(missing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).getResultCode());

        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "square.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Writes a blank 600x600 PNG, so the second launch gets a decodable image and reaches
            // the Cancel control.
            Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropImage cancelled = start(image.getPath());
        tap(cancelled, "Cancel");
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }
}
