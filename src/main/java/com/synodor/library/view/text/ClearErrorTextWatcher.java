/*
 * Serves as the TextWatcher on the EditText inside a TextInputLayout; only onTextChanged acts, and
 * the other two callbacks are empty.
 */
package com.synodor.library.view.text;

import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

/**
 * Clears the error a TextInputLayout shows as soon as its text is edited.
 */
public class ClearErrorTextWatcher implements TextWatcher {
    private final TextInputLayout layout;

    public ClearErrorTextWatcher(TextInputLayout layout) {
        this.layout = layout;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The check skips setError on keystrokes while no error is shown; an empty string hides
        // the message.
        if (!TextUtils.isEmpty(layout.getError())) {
            layout.setError("");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
