/*
 * Handles back presses on MainActivity: a visible log panel is hidden first; otherwise a press
 * more than 2 seconds after the last recorded one shows a toast and stores its time in
 * lastBackPressTime, and a press within those 2 seconds asks for confirmation before finishing.
 */
package com.talberex.app.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.talberex.qgbftoy.R;

public final class BackPressCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        // Passing true enables the callback as soon as it is registered.
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        // 如果消息显示
        if (activity.logPAContainer.getVisibility() == View.VISIBLE) {
            // 隐藏显示
            activity.logPAContainer.setVisibility(View.GONE);
        }
        // 如果2秒内没有点击
        else if (System.currentTimeMillis() - activity.lastBackPressTime > 2000) {
            Toast.makeText(activity, R.string.press_back_again_exit, Toast.LENGTH_SHORT).show();
            activity.lastBackPressTime = System.currentTimeMillis();
        } else {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.confirm_exit)
                    .setPositiveButton(R.string.confim, new ExitClickListener(this))
                    .setNegativeButton(R.string.cancel, new DialogClickListener(1))
                    .show();
        }
    }
}
