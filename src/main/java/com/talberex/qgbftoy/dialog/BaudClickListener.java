package com.talberex.qgbftoy.dialog;

import android.view.View;

/**
 * Click listener of SerialSelectDialog's baud field (mode 1): opens the baud drop-down.
 */
public final class BaudClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public BaudClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * Target must be a SerialSelectDialog, or the click throws ClassCastException.
     */
    @Override
    public final void onClick(View v) {
        ((SerialSelectDialog) target).baudEdit.showDropDown();
    }
}
