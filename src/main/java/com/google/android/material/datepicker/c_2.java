package com.google.android.material.datepicker;

import android.view.View;

import com.talberex.qgbftoy.dialog.SerialSelectDialog;

/**
 * Focus listener of SerialSelectDialog's baud field (mode 1): opens the baud drop-down when the
 * field gains focus.
 */
public final class c_2 implements View.OnFocusChangeListener {
    public final int mode;
    public final Object target;

    public c_2(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) ((SerialSelectDialog) target).baudEdit.showDropDown();
    }
}
