/*
 * Launches the launcher activity, Home1Activity, under two network states. With Robolectric's
 * default network the ad container shows and the logo does not; with no active network the logo
 * shows and the ad container is gone. The online case also checks that btn1 opens HomeActivity and
 * iv_back finishes the landing screen.
 */
package com.ixlevex.autoearpickupcall.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;

import com.ixlevex.autoearpickupcall.Launcher;
import com.ixlevex.autoearpickupcall.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LandingTest {

    @Before
    public void setUp() {
        Launcher.setUpPhone();
    }

    @Test
    public void onlineShowsAdContainerAndStartOpensHome() throws Exception {
        Home1Activity activity = (Home1Activity) Launcher.launch();
        assertEquals(View.VISIBLE, activity.adContainer.getVisibility());
        assertTrue(activity.logo.getVisibility() != View.VISIBLE);
        activity.findViewById(R.id.btn1).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineShowsLogo() throws Exception {
        // A null active network is the state the landing screen treats as offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Home1Activity activity = (Home1Activity) Launcher.launch();
        assertEquals(View.VISIBLE, activity.logo.getVisibility());
        assertEquals(View.GONE, activity.adContainer.getVisibility());
    }
}
