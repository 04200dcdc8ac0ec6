/*
 * Single-method callback that hands its implementer one boolean state value.
 */
package se.norsazo.duo.auth.view.customviews.form;

//
//
// IErrorStateChangedListener
//
//


public interface IErrorStateChangedListener {
    void onStateChanged(boolean state);
}
