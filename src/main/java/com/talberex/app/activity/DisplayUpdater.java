package com.talberex.app.activity;

import android.view.View;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.Locale;

import app.link.TaskThread;
import frame.SyncFrame;
import table.ParamTable;
import telemetry.AttitudeFrame;
import telemetry.BatterySensorFrame;
import telemetry.FlightModeFrame;
import telemetry.GpsFrame;
import telemetry.LinkStatisticsFrame;

/**
 * UI update posted with runOnUiThread, selected by mode: 4 tells of a newer version (owner is the
 * TaskThread), 5-10 show sync rate, GPS, link statistics, attitude, battery and flight mode on
 * MainActivity (owner is its TelemetryFrameHandler), 11 shows the device information and 12 the
 * packet rate on TRSettingActivity.
 */
public final class DisplayUpdater implements Runnable {
    /**
     * A mode not listed in run matches no case and does nothing.
     */
    public final int mode;
    /**
     * The owner's type depends on mode; the wrong type throws ClassCastException in run.
     */
    public final Object owner;
    public final Object arg;

    public DisplayUpdater(int mode, Object owner, Object arg) {
        this.mode = mode;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 4 -> {
                // Mode 4 expects a TaskThread whose target is the MainActivity.
                MainActivity activity = (MainActivity) ((TaskThread) owner).target;
                Toast.makeText(activity, "发现新版本：" + arg, Toast.LENGTH_LONG).show();
            }
            case 5 -> {
                MainActivity activity = (MainActivity) ((TelemetryFrameHandler) owner).activity;
                // The rate is a period in units of 0.1 µs, e.g. 200000 gives 50Hz.
                activity.packetRateView.setText(String.format(Locale.CHINA, "PPS:%.0fHz", 1.0E7d / ((SyncFrame) arg).rate));
                // The sync progress bar is hidden once a sync frame has arrived.
                activity.pbSync.setVisibility(View.GONE);
            }
            case 6 -> {
                MainActivity activity = (MainActivity) ((TelemetryFrameHandler) owner).activity;
                GpsFrame gpsFrame = (GpsFrame) arg;
                activity.tvSatellite.setText(String.valueOf(gpsFrame.satellites));
                activity.primaryDisplayFlightView.speed = gpsFrame.speed;
                activity.primaryDisplayFlightView.altitude = gpsFrame.altitude;
                // invalidate makes the flight view redraw with the new speed and altitude.
                activity.primaryDisplayFlightView.invalidate();
            }
            case 7 -> {
                MainActivity activity = (MainActivity) ((TelemetryFrameHandler) owner).activity;
                LinkStatisticsFrame linkFrame = (LinkStatisticsFrame) arg;
                // %% prints a literal percent sign, e.g. 95 gives "LQ⬆：95%".
                activity.lqUpView.setText(String.format(Locale.CHINA, "LQ⬆：%d%%", linkFrame.upLinkQuality));
                activity.lqDownView.setText(String.format(Locale.CHINA, "LQ⬇：%d%%", linkFrame.downLinkQuality));
                activity.pwrUpView.setText(String.format(Locale.CHINA, "PWR⬆：%dmW", linkFrame.power));
            }
            case 8 -> {
                MainActivity activity = (MainActivity) ((TelemetryFrameHandler) owner).activity;
                AttitudeFrame attitudeFrame = (AttitudeFrame) arg;
                activity.primaryDisplayFlightView.rollAngle = attitudeFrame.roll;
                activity.primaryDisplayFlightView.heading = attitudeFrame.yaw;
                // Roll and yaw are redrawn together; no pitch is set here.
                activity.primaryDisplayFlightView.invalidate();
            }
            case 9 -> {
                MainActivity activity = (MainActivity) ((TelemetryFrameHandler) owner).activity;
                // One value drives both the battery icon and the percent text.
                int remaining = ((BatterySensorFrame) arg).remaining;
                activity.batteryView.setBatteryLevel(remaining);
                activity.tvBatteryPercent.setText(String.format(Locale.CHINA, "%d%%", remaining));
            }
            case 10 -> {
                MainActivity activity = (MainActivity) ((TelemetryFrameHandler) owner).activity;
                activity.tvFlyMode.setText(((FlightModeFrame) arg).mode);
            }
            case 11 -> {
                // Mode 11 is the only mode whose owner is the activity itself.
                TRSettingActivity activity = (TRSettingActivity) owner;
                ParamTable table = (ParamTable) arg;
                // Reads 13 bytes from offset as three big-endian ints and one byte; fewer bytes
                // than that throw.
                ByteBuffer buffer = ByteBuffer.wrap(table.extPayload, table.offset, 13);
                // The last byte is masked to 0-255, so values above 127 do not print as negative.
                activity.deviceInfoView.setText(String.format(Locale.CHINA, "%s  SN:%08X  HW:%08X  SW:%08X  参数:%d",
                        table.name, buffer.getInt(), buffer.getInt(), buffer.getInt(), buffer.get() & 0xff));
            }
            case 12 -> {
                // In mode 12 the arg is already formatted text.
                TRSettingActivity activity = (TRSettingActivity) ((TelemetryFrameHandler) owner).activity;
                activity.packetRateView.setText((String) arg);
            }
        }
    }
}
