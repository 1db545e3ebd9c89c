/*
 * Holds the steps other tests reuse. launch finds the entry activity through the package manager
 * rather than by class. The start test runs setUpPhone and launch, then prints the visible view
 * tree: one line per view with its class, resource entry name and text, indented two spaces per
 * level.
 */
package com.ixlevex.autoearpickupcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host as a phone's launcher would and prints what the screen shows.
 * Run with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** A phone without Play services refuses the advertising-id bind the ad SDK asks for. */
    public static void setUpPhone() {
        Application app = RuntimeEnvironment.getApplication();
        // declareActionUnbindable makes bindService with this action return false.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    /** Resolves the manifest's MAIN/LAUNCHER activity and starts it. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        // The intent handed to the activity names its class explicitly, as a launcher's start
        // would.
        main.setClassName(app, info.activityInfo.name);
        // setup() drives the activity through create, start, resume and visible before it is
        // returned.
        return (Activity) Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup().get();
    }

    @Test
    public void start() throws Exception {
        setUpPhone();
        Activity activity = launch();
        System.out.println("Started " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id print no id part; TextView subclasses such as buttons also print
        // their text.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
