/*
 * Click listener for MainActivity views: mode 0 hides the log panel, and any other mode opens a
 * SettingDialog built from the activity and a new ActivityRef wrapping it.
 */
package com.talberex.app.activity;

import android.view.View;

import com.talberex.qgbftoy.dialog.SettingDialog;

public final class MainClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public MainClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0 -> {
                activity.logPAContainer.setVisibility(android.view.View.GONE);
            }
            default -> {
                new SettingDialog(activity, new ActivityRef(activity)).show();
            }
        }
    }
}
