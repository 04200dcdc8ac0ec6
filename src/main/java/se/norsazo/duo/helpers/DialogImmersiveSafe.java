/*
 * Builds and shows alert dialogs for a FragmentActivity host so that they carry the host window's
 * system UI visibility. The overridden create marks the dialog window as not focusable. The
 * overridden show, which the builder's own show reaches through create, then copies the host decor
 * view's system UI visibility onto the dialog and clears that flag. The window is therefore added
 * without taking focus, and becomes focusable only once it has the host's flags. Each helper
 * method sets up the shared builder state and ends in show.
 */
package se.norsazo.duo.helpers;

import android.content.DialogInterface;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import se.norsazo.duo.R;

import timber.log.Timber;

public class DialogImmersiveSafe extends AlertDialog.Builder {
    private static final String LOG_TAG = "DialogImmersiveSafe";
    /**
     * Host whose window supplies the system UI visibility copied in show, and whose inflater
     * builds the spinner view.
     */
    private FragmentActivity mHost;

    public DialogImmersiveSafe(FragmentActivity act) {
        super(act);
        mHost = act;
    }

    public AlertDialog showSpinner() {
        // The spinner is not cancelable, so back or an outside tap cannot close it; the caller
        // must dismiss the returned dialog.
        setCancelable(false);
        setView(mHost.getLayoutInflater().inflate(R.layout.tiny_preloader_msg, null));
        return show();
    }

    public void showAlertDialog(String iTitle, String iMessage, String iPositiveButtonText) {
        setTitle(iTitle);
        setMessage(iMessage);
        setPositiveButton(iPositiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Settings persist on the same builder instance, so this drops a view, such as the spinner
        // layout, left by an earlier call.
        setView(null);
        show();
    }

    /**
     * Show alertDialog with no option to close in other ways the by clicking positive button.
     */
    public void showAlertDialogWithListener(String iTitle, String iMessage, String iPositiveButtonText, DialogInterface.OnClickListener listener) {
        setCancelable(false);
        setTitle(iTitle);
        setMessage(iMessage);
        setPositiveButton(iPositiveButtonText, listener);
        setView(null);
        show();
    }

    /**
     * Get positive action with callback and option to ignore call with cancel button.
     */
    public void showCanelableAlertDialogWithListener(String iTitle, String iMessage, String iPositiveButtonText, String iNegativeButtonText, DialogInterface.OnClickListener listener) {
        setCancelable(false);
        setNegativeButton(iNegativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }
        );
        setTitle(iTitle);
        setMessage(iMessage);
        setPositiveButton(iPositiveButtonText, listener);
        setView(null);
        show();
    }

    @Override
    public AlertDialog create() {
        Timber.tag(LOG_TAG).d("----------------- WINDOW -CREATE- WINDOW --------------------");
        AlertDialog dialog = super.create();
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        return dialog;
    }

    @Override
    public AlertDialog show() {
        Timber.tag(LOG_TAG).d("----------------- WINDOW -SHOW- WINDOW --------------------");
        AlertDialog dialog = super.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(mHost.getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        return dialog;
    }
}
