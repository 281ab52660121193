/*
 * Runnable performing one MainActivity UI step chosen by mode: 0 sets the activity's mode to 0 and
 * shows pbSync from zero; 1 reschedules refreshTask 2 seconds ahead on the shared mainHandler; 2
 * and 3 toast device open success or failure; any other value toasts an unsupported device.
 */
package com.talberex.app.activity;

import android.os.Handler;
import android.view.View;
import android.widget.Toast;

public final class MainUiTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public MainUiTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                activity.mode = 0;
                activity.pbSync.setProgress(0);
                activity.pbSync.setVisibility(View.VISIBLE);
            }
            case 1 -> {
                Handler mainHandler = MainActivity.mainHandler;
                // Removing first keeps one pending refresh, so repeated calls postpone it instead
                // of stacking.
                mainHandler.removeCallbacks(activity.refreshTask);
                mainHandler.postDelayed(activity.refreshTask, 2000L);
            }
            case 2 -> {
                Toast.makeText(activity, "设备打开成功！", Toast.LENGTH_LONG).show();
            }
            case 3 -> {
                Toast.makeText(activity, "设备打开失败！", Toast.LENGTH_LONG).show();
            }
            default -> {
                Toast.makeText(activity, "不支持的设备！", Toast.LENGTH_LONG).show();
            }
        }
    }
}
