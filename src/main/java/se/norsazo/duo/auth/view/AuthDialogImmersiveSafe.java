/*
 * Builds and shows alert and spinner dialogs over a host activity, giving each dialog the same
 * system UI visibility as the host. create() marks the window not focusable, and show() copies the
 * host decor view's visibility flags onto the dialog before clearing that flag, so the dialog
 * takes on the host's immersive layout before it can take focus. The builder is meant to be
 * reused: each show method sets its title, message and buttons on it and then calls show().
 */
package se.norsazo.duo.auth.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import se.norsazo.duo.R;

import timber.log.Timber;

public class AuthDialogImmersiveSafe extends AlertDialog.Builder {

    private static final String LOG_TAG = "AuthDialogImmersiveSafe";
    private Activity mHost;

    public AuthDialogImmersiveSafe(Activity act) {
        super(act);
        mHost = act;
    }

    public AuthDialogImmersiveSafe(Activity act, int theme) {
        super(act, android.R.style.Theme_Material_Light_Dialog_NoActionBar);

        mHost = act;
    }

    public AlertDialog showSpinner(){

        // Not cancelable, so neither back nor an outside tap dismisses the spinner; the caller
        // must dismiss the returned dialog.
        setCancelable(false);
        View msgLayout = mHost.getLayoutInflater().inflate(R.layout.tiny_preloader_msg, null);

        setView(msgLayout);

        return show();
    }

    public void showAlertDialog(String title, String message, String positiveBtnTxt){

        setTitle(title);
        setMessage(message);
        Timber.tag(LOG_TAG).d("showAlertDialog : title = " +title+" : message = "+message);

        // The listener does nothing because an AlertDialog dismisses itself on a button press, so
        // this button only closes the dialog.
        setPositiveButton(positiveBtnTxt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });


        // Clears any spinner layout set by an earlier showSpinner on this reused builder, so the
        // message is shown instead.
        setView(null);

        show();
    }

    public void showAlertDialog(String title, String message, String positiveBtnTxt, DialogInterface.OnClickListener dl){

        setCancelable(false);
        setTitle(title);
        setMessage(message);
        setPositiveButton(positiveBtnTxt, dl);


        setView(null);

        show();
    }

    public void showAlertDialog(String title, String message, String positiveBtnText, String negativeBtnText, DialogInterface.OnClickListener dl){
        setCancelable(false);

        setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });


        setTitle(title);
        setMessage(message);
        setPositiveButton(positiveBtnText, dl);

        setView(null);

        show();
    }

    @Override public AlertDialog create() {
        Timber.tag(LOG_TAG).d("----------------- WINDOW -CREATE- WINDOW --------------------");

        // The builder's show() calls create(), so the not-focusable flag is already set when the
        // window is first added.
        AlertDialog dialog = super.create();

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        return dialog;
    }

    @Override public AlertDialog show() {
        Timber.tag(LOG_TAG).d("----------------- WINDOW -SHOW- WINDOW --------------------");

        AlertDialog dialog = super.show();

        // Runs after super.show() has added the window, so the host's flags apply and hidden
        // system bars stay hidden; only afterwards is the not-focusable flag cleared so the dialog
        // can take input.
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                mHost.getWindow().getDecorView().getSystemUiVisibility());

        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        return dialog;
    }

    /**
     * Drops only the host reference, so a dialog already on screen stays there, and this builder
     * must not be shown again, since showSpinner and show() read mHost.
     */
    public void destroy() {
        if ( mHost != null)
        {
            mHost = null;
        }
    }
}
