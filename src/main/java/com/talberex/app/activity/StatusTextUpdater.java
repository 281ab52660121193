/*
 * Runnable that writes the current clock time, the uplink and downlink link-quality texts and the
 * power text into a TRSettingActivity's views, then hides its sync progress bar.
 */
package com.talberex.app.activity;

import android.view.View;

import java.util.Date;

public final class StatusTextUpdater implements Runnable {
    public final String upLinkQualityText;
    public final TelemetryFrameHandler owner;
    public final String downLinkQualityText;
    public final String powerText;

    public StatusTextUpdater(TelemetryFrameHandler owner, String upLinkQualityText, String downLinkQualityText, String powerText) {
        this.owner = owner;
        this.upLinkQualityText = upLinkQualityText;
        this.downLinkQualityText = downLinkQualityText;
        this.powerText = powerText;
    }

    /**
     * Run through runOnUiThread by TelemetryFrameHandler; the cast means the owner must wrap a
     * TRSettingActivity, and the time shown is taken when run executes, not when the packet
     * arrived.
     */
    @Override
    public final void run() {
        TRSettingActivity tRSettingActivity = (TRSettingActivity) owner.activity;
        tRSettingActivity.updateTimeView.setText(tRSettingActivity.timeFormat.format(new Date()));
        tRSettingActivity.lqUpView.setText(upLinkQualityText);
        tRSettingActivity.lqDownView.setText(downLinkQualityText);
        tRSettingActivity.pwrUpView.setText(this.powerText);
        tRSettingActivity.syncProgressBar.setVisibility(View.INVISIBLE);
    }
}
