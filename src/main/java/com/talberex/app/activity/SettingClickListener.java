/*
 * Click listener for the settings screen: mode 0, set on the back icon, finishes
 * TRSettingActivity; any other mode, set on the refresh button, reruns requestSettings.
 */
package com.talberex.app.activity;

import android.view.View;

// 发射机参数设置点击监听
public final class SettingClickListener implements View.OnClickListener {
    public final int mode;
    public final TRSettingActivity activity;

    public SettingClickListener(TRSettingActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0 -> {
                activity.finish();
            }
            default -> {
                activity.requestSettings();
            }
        }
    }
}
