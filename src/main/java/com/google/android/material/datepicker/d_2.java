package com.google.android.material.datepicker;

import android.view.View;

import com.talberex.qgbftoy.dialog.SerialSelectDialog;

/**
 * Click listener of SerialSelectDialog's baud field (mode 1): opens the baud drop-down.
 */
public final class d_2 implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public d_2(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        ((SerialSelectDialog) target).baudEdit.showDropDown();
    }
}
