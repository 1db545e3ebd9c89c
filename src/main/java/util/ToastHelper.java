/*
 * Wraps Toast.makeText with LENGTH_SHORT; showStarted and showStopped pass their message to show
 * unchanged, so each caller supplies the full text.
 */
package util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts for the receiver and the settings screens.
 */
public final class ToastHelper {

    private ToastHelper() {
    }

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showStarted(Context context, String message) {
        show(context, message);
    }

    public static void showStopped(Context context, String message) {
        show(context, message);
    }
}
