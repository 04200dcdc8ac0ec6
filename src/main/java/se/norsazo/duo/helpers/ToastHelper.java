/*
 * Shows a message as a long-duration toast through the application context, so no Activity is
 * needed.
 */
package se.norsazo.duo.helpers;

import android.widget.Toast;

import se.norsazo.duo.DuoApp;

/**
 * Shows short messages as a toast.
 */
public class ToastHelper {
    public static void showToast(String message) {
        Toast.makeText(DuoApp.getContext(), message, Toast.LENGTH_LONG).show();
    }
}
