package com.talberex.qgbftoy.dialog;

import android.view.View;

/**
 * Focus listener of SerialSelectDialog's baud field (mode 1): opens the baud drop-down when the
 * field gains focus.
 */
public final class BaudFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final Object target;

    public BaudFocusListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // Losing focus does nothing; the target must be a SerialSelectDialog, or the cast throws.
        if (hasFocus) ((SerialSelectDialog) target).baudEdit.showDropDown();
    }
}
