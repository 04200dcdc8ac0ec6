/*
 * Adapter over TextWatcher. The before and during callbacks do nothing, and afterTextChanged
 * passes the target with the final text to the subclass.
 */
package se.norsazo.duo.auth.view.customviews;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that hands on only the changed text, together with the view it watches.
 */
public abstract class TextChangedListener<T> implements TextWatcher {
    private final T target;

    public TextChangedListener(T target) {
        this.target = target;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        this.onTextChanged(target, s);
    }

    /**
     * Overloads TextWatcher's onTextChanged by signature and runs once per edit, after the change
     * is applied.
     */
    public abstract void onTextChanged(T target, Editable s);
}
