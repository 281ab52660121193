package com.talberex.app.activity;

import android.view.View;

/**
 * Runnable selected by mode: 0 resets the MainActivity link readouts to zero, 1 steps the settings
 * sync bar, 5 (settings screen opened) and 6 (packet rate changed, target is its
 * TelemetryFrameHandler) show the bar from zero and start stepping it. Mode 4, posted on every RC
 * frame, does nothing.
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
                activity.lqUpView.setText("LQ⬆：0%");
                activity.lqDownView.setText("LQ⬇：0%");
                activity.pwrUpView.setText("PWR⬆：0mW");
                activity.packetRateView.setText("PPS:0Hz");
                activity.batteryView.setBatteryLevel(0);
                activity.tvBatteryPercent.setText("0%");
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
            case 5, 6 -> {
                TRSettingActivity activity = (TRSettingActivity) (mode == 5 ? target : ((TelemetryFrameHandler) target).activity);
                activity.syncProgressBar.setProgress(0);
                activity.syncProgressBar.setVisibility(View.VISIBLE);
                // Removing first keeps a single stepping loop, now at the current sendRate.
                activity.syncProgressBar.removeCallbacks(activity.refreshTask);
                activity.syncProgressBar.post(activity.refreshTask);
            }
        }
    }
}
