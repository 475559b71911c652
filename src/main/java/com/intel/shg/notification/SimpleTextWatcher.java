package com.intel.shg.notification;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * No-op TextWatcher, so listeners override only the callback they need.
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
