/*
 * Dialog button listener chosen by mode: 0 and 1 only dismiss; any other mode, such as the
 * settings progress dialog's cancel button with mode 2, first removes the pending
 * ConnectionManager send task from its scheduler.
 */
package com.talberex.app.activity;

import android.content.DialogInterface;

import app.link.ConnectionManager;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    public DialogClickListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0, 1 -> {
                dialog.dismiss();
            }
            default -> {
                ConnectionManager connectionManager = ConnectionManager.getInstance();
                connectionManager.scheduler.remove(connectionManager.sendTask);
                dialog.dismiss();
            }
        }
    }
}
