/*
 * Positive button of the exit confirmation dialog; finishes the MainActivity that the given
 * BackPressCallback handles.
 */
package com.talberex.app.activity;

import android.content.DialogInterface;

public final class ExitClickListener implements DialogInterface.OnClickListener {
    public final BackPressCallback callback;

    public ExitClickListener(BackPressCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        callback.activity.finish();
    }
}
