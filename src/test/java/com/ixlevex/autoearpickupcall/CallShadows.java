/*
 * Robolectric shadows that replace MediaController.dispatchMediaButtonEvent and
 * TelecomManager.endCall with recorders. They keep results in static fields that each test reads
 * and must reset itself. Both report success by returning true.
 */
package com.ixlevex.autoearpickupcall;

import android.media.session.MediaController;
import android.telecom.TelecomManager;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stock shadows record neither media-button presses nor ended calls: these record both.
 */
public final class CallShadows {
    /** "package:action" of each key event dispatched to a media session. */
    public static final List<String> keys = new CopyOnWriteArrayList<>();
    /**
     * A volatile field and a copy-on-write list are used because the code under test may dispatch
     * from a thread other than the test's.
     */
    public static volatile int endedCalls;

    @Implements(MediaController.class)
    public static class RecordingController extends ShadowMediaController {
        /**
         * The shadowed controller, read for the package name the test assigned to the session.
         */
        @RealObject
        MediaController real;

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            keys.add(real.getPackageName() + ":" + event.getAction());
            return true;
        }
    }

    @Implements(TelecomManager.class)
    public static class RecordingTelecom extends ShadowTelecomManager {
        @Implementation
        @Override
        public boolean endCall() {
            endedCalls++;
            return true;
        }
    }
}
