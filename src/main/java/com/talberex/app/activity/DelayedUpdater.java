package com.talberex.app.activity;

import android.view.View;

/**
 * Runnable selected by mode: 0 resets the MainActivity link readouts to zero, 1 steps the settings
 * sync bar.
 */
public final class DelayedUpdater implements Runnable {
    public final int mode;
    public final Object target;

    public DelayedUpdater(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                MainActivity activity = (MainActivity) target;
                activity.lqUpText.setText("LQ⬆：0%");
                activity.lqDownText.setText("LQ⬇：0%");
                activity.pwrUpText.setText("PWR⬆：0mW");
                activity.packetRateText.setText("PPS:0Hz");
                activity.batteryView.setBatteryLevel(0);
                activity.batteryPercentText.setText("0%");
            }
            case 1 -> {
                TRSettingActivity activity = (TRSettingActivity) target;
                // Hiding the bar stops the loop, because the task only reposts itself while the
                // bar is visible.
                if (activity.syncProgressBar.getVisibility() == View.VISIBLE) {
                    activity.syncProgressBar.setProgress(activity.syncProgressBar.getProgress() + 1);
                    activity.syncProgressBar.postDelayed(activity.refreshTask, activity.sendRate);
                }
            }
            default -> {
                ((xcrash.g_2) target).c();
            }
        }
    }
}
