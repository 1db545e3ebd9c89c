/*
 * Checks Call_Service's static notification list. While PhoneStateBroadcastReceiver.callInProgress
 * is true, each posted notification is appended, and the first post, starting from null, must
 * create the list. A post outside a call leaves the list empty rather than null.
 */
package com.ixlevex.autoearpickupcall.Service;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.ixlevex.autoearpickupcall.Launcher;
import com.ixlevex.autoearpickupcall.receiver.PhoneStateBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Call_ServiceTest {

    @Test
    public void keepsNotificationsDuringCallAndResetsOutside() {
        Launcher.setUpPhone();
        Call_Service service = Robolectric.setupService(Call_Service.class);
        StatusBarNotification posted = new StatusBarNotification("p", "p", 1, null, 0, 0,
                new Notification(), Process.myUserHandle(), null, 0);
        // Both statics are shared by every test in the process, so they are set explicitly before
        // posting.
        Call_Service.notifications = null;
        PhoneStateBroadcastReceiver.callInProgress = true;
        service.onNotificationPosted(posted);
        service.onNotificationPosted(posted);
        assertEquals(2, Call_Service.notifications.size());
        PhoneStateBroadcastReceiver.callInProgress = false;
        service.onNotificationPosted(posted);
        assertEquals(0, Call_Service.notifications.size());
    }
}
