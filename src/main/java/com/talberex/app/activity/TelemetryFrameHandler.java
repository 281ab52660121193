/*
 * Receives decoded link frames and sends them to one of three screens, chosen by the mode given at
 * construction. Mode 0 waits for a parameter-information frame, stops the connection's send task,
 * unregisters itself, reads the parameter count and starts a parameter request through the
 * settings screen's response listener. Mode 1 turns sync frames into a packet-rate text and
 * link-statistics frames into quality and power texts for TRSettingActivity. Any other mode
 * restarts MainActivity's refresh timer on each packet, tracks the sync rate, and decodes GPS,
 * link, attitude, battery and flight-mode frames into DisplayUpdater runnables. Screen changes are
 * handed to the activity through runOnUiThread.
 */
package com.talberex.app.activity;

import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.link.ConnectionManager;
import app.link.PacketCallback;
import com.talberex.flightdisplay.util.SettingsSPUtils;
import frame.Frame;
import frame.SyncFrame;
import table.OutgoingFrame;
import table.ParamTable;
import telemetry.AttitudeFrame;
import telemetry.BatterySensorFrame;
import telemetry.FlightModeFrame;
import telemetry.GpsFrame;
import telemetry.LinkStatisticsFrame;
import app.protocol.DeviceAddress;
import app.protocol.FrameType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public final class TelemetryFrameHandler extends PacketCallback {
    /**
     * Branch selector: 0 is the parameter-information path, 1 the TRSettingActivity telemetry
     * path, and any other value the MainActivity path.
     */
    public final int mode;
    /**
     * Cast to TRSettingActivity in modes 0 and 1 and to MainActivity otherwise, so building the
     * handler with the wrong activity type throws ClassCastException on the first packet that
     * reaches a cast.
     */
    public final AppCompatActivity activity;

    public TelemetryFrameHandler(AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Entry point for each received frame; the mode test comes first, and a frame type that a
     * branch does not handle falls through with no effect.
     */
    @Override
    public final void onPacket(Frame paramFrame) {
        // Passed as an argument to OutgoingFrame.build in the mode 0 branch and never changed
        // from zero.
        byte firstField = 0;
        if (mode != 0) {
            if (mode != 1) {
                Handler handler;
                MainActivity mainActivity;
                // Removing the pending refresh task before posting it again keeps only the latest
                // 2000 ms delay, so the task runs only after 2000 ms pass with no packet reaching
                // this point; this happens before the byte check, so short frames also delay it.
                handler = MainActivity.mainHandler;
                mainActivity = (MainActivity) activity;
                handler.removeCallbacks(mainActivity.refreshTask);
                handler.postDelayed(mainActivity.refreshTask, 2000);
                // Frames shorter than 4 bytes stop here, after the timer has already been reset.
                if (!hasFrameBytes(paramFrame)) {
                    return;
                }
                if (paramFrame.getType() == FrameType.Remote_Related_Frames) {
                    SyncFrame syncFrame;
                    syncFrame = new SyncFrame(paramFrame.raw);
                    // The sync rate is divided down before comparison; for example a rate of
                    // 200000 gives 20, and a later frame with 200500 also gives 20, so only
                    // changes of at least 10000 can restart sending.
                    long newRate = syncFrame.rate / 10000;
                    if (mainActivity.sendRate != newRate) {
                        mainActivity.sendRate = newRate;
                        // The new rate is persisted under the same key the mode 1 path uses, then
                        // sending is restarted at that rate.
                        SettingsSPUtils.saveObject(mainActivity.sendRate, "sendRate12");
                        mainActivity.startSending();
                    }
                    // The display update runs for every sync frame, whether or not the rate
                    // changed.
                    mainActivity.runOnUiThread(new DisplayUpdater(
                            5, this, syncFrame));
                    return;
                }
                // Every listed type goes into one shared body that then tests the type again;
                // types not listed here skip the switch and the method returns without effect.
                switch (paramFrame.getType()) {
                    case GPS:
                    case GPS_Time:
                    case GPS_Extended:
                    case Variometer_Sensor:
                    case Battery_Sensor:
                    case Barometric_Altitude_Vertical_Speed:
                    case Airspeed:
                    case Heartbeat:
                    case RPM:
                    case TEMP:
                    case Voltages:
                    case Discontinued:
                    case VTX_Telemetry:
                    case Link_Statistics:
                    case RC_Channels_Packed_Payload:
                    case Subset_RC_Channels_Packed:
                    case RC_Channels_Packed_11_bits:
                    case Link_Statistics_RX:
                    case Link_Statistics_TX:
                    case Attitude:
                    case MAVLink_FC:
                    case Flight_Mode:
                    case ESP_NOW_Messages:
                    case Reserved:
                        if (paramFrame.getType() == FrameType.GPS) {
                            GpsFrame gpsFrame = new GpsFrame(paramFrame.raw);
                            // The decode reads 15 bytes (two ints, three shorts and one byte), so
                            // shorter payloads are dropped before any read.
                            if (gpsFrame.payload == null || gpsFrame.payload.length < 15) {
                                return;
                            }
                            ByteBuffer wrap = ByteBuffer.wrap(gpsFrame.payload).order(ByteOrder.BIG_ENDIAN);
                            wrap.getInt();
                            wrap.getInt();
                            // Speed is a signed short divided by 100 with integer truncation, so
                            // 2599 becomes 25 and -150 becomes -1.
                            gpsFrame.speed = wrap.getShort() / 100;
                            wrap.getShort();
                            // Altitude is stored with an offset of 1000, so a raw 1100 gives 100
                            // and a raw 900 gives -100.
                            gpsFrame.altitude = wrap.getShort() - 1000;
                            // Masking with 0xff reads the satellite count as unsigned, 0 to 255.
                            gpsFrame.satellites = wrap.get() & 0xff;
                            mainActivity.runOnUiThread(new DisplayUpdater(6, this, gpsFrame));
                        } else if (paramFrame.getType() == FrameType.Link_Statistics) {
                            LinkStatisticsFrame linkStatisticsFrame = new LinkStatisticsFrame(paramFrame);
                            mainActivity.runOnUiThread(new DisplayUpdater(7, this, linkStatisticsFrame));
                        } else if (paramFrame.getType() == FrameType.Attitude) {
                            AttitudeFrame attitudeFrame = new AttitudeFrame(paramFrame);
                            mainActivity.runOnUiThread(new DisplayUpdater(8, this, attitudeFrame));
                        } else if (paramFrame.getType() == FrameType.Battery_Sensor) {
                            BatterySensorFrame batterySensorFrame = new BatterySensorFrame(paramFrame.raw);
                            // The reads below use exactly 8 bytes: two shorts, three skipped bytes
                            // and the remaining byte.
                            if (batterySensorFrame.payload == null || batterySensorFrame.payload.length < 8) {
                                return;
                            }
                            ByteBuffer wrap = ByteBuffer.wrap(batterySensorFrame.payload).order(ByteOrder.BIG_ENDIAN);
                            wrap.getShort();
                            wrap.getShort();
                            wrap.get();
                            wrap.get();
                            wrap.get();
                            // The eighth payload byte, read unsigned, so 0xC8 gives 200 and not
                            // -56.
                            batterySensorFrame.remaining = wrap.get() & 0xff;

                            mainActivity.runOnUiThread(new DisplayUpdater(9, this, batterySensorFrame));
                        } else if (paramFrame.getType() == FrameType.GPS_Time) {
                            // Copies raw bytes from index 3 up to the one before last; for example
                            // a 12-byte frame gives an 8-byte payload, and hasFrameBytes
                            // guarantees the array size is never negative.
                            byte [] payload0 = paramFrame.raw;
                            byte A = payload0[0];
                            byte B = payload0[1];
                            byte C = payload0[2];
                            byte D = payload0[payload0.length-1];
                            byte [] payload = new byte[payload0.length - 4];
                            System.arraycopy(payload0, 3, payload, 0, payload.length);
                        } else if (paramFrame.getType() == FrameType.GPS_Extended) {
                            byte [] payload0 = paramFrame.raw;
                            byte A = payload0[0];
                            byte B = payload0[1];
                            byte C = payload0[2];
                            byte D = payload0[payload0.length-1];
                            byte [] payload = new byte[payload0.length - 4];
                            System.arraycopy(payload0, 3, payload, 0, payload.length);
                        } else if (paramFrame.getType() == FrameType.Variometer_Sensor) {
                            byte [] payload0 = paramFrame.raw;
                            byte A = payload0[0];
                            byte B = payload0[1];
                            byte C = payload0[2];
                            byte D = payload0[payload0.length-1];
                            byte [] payload = new byte[payload0.length - 4];
                            System.arraycopy(payload0, 3, payload, 0, payload.length);
                        } else if (paramFrame.getType() == FrameType.Barometric_Altitude_Vertical_Speed) {
                        } else if (paramFrame.getType() == FrameType.Airspeed) {
                            byte [] payload0 = paramFrame.raw;
                            byte A = payload0[0];
                            byte B = payload0[1];
                            byte C = payload0[2];
                            byte D = payload0[payload0.length-1];
                            byte [] payload = new byte[payload0.length - 4];
                            System.arraycopy(payload0, 3, payload, 0, payload.length);
                        } else if (paramFrame.getType() == FrameType.Heartbeat) {
                            byte [] payload0 = paramFrame.raw;
                            byte A = payload0[0];
                            byte B = payload0[1];
                            byte C = payload0[2];
                            byte D = payload0[payload0.length-1];
                            byte [] payload = new byte[payload0.length - 4];
                            System.arraycopy(payload0, 3, payload, 0, payload.length);
                        } else if (paramFrame.getType() == FrameType.RPM) {
                            byte [] payload0 = paramFrame.raw;
                            byte A = payload0[0];
                            byte B = payload0[1];
                            byte C = payload0[2];
                            byte D = payload0[payload0.length-1];
                            byte [] payload = new byte[payload0.length - 4];
                            System.arraycopy(payload0, 3, payload, 0, payload.length);
                        } else if (paramFrame.getType() == FrameType.TEMP) {
                            byte [] payload0 = paramFrame.raw;
                            byte A = payload0[0];
                            byte B = payload0[1];
                            byte C = payload0[2];
                            byte D = payload0[payload0.length-1];
                            byte [] payload = new byte[payload0.length - 4];
                            System.arraycopy(payload0, 3, payload, 0, payload.length);
                        } else if (paramFrame.getType() == FrameType.Voltages) {
                            byte [] payload0 = paramFrame.raw;
                            byte A = payload0[0];
                            byte B = payload0[1];
                            byte C = payload0[2];
                            byte D = payload0[payload0.length-1];
                            byte [] payload = new byte[payload0.length - 4];
                            System.arraycopy(payload0, 3, payload, 0, payload.length);
                        } else if (paramFrame.getType() == FrameType.Discontinued) {
                            byte [] payload0 = paramFrame.raw;
                            byte A = payload0[0];
                            byte B = payload0[1];
                            byte C = payload0[2];
                            byte D = payload0[payload0.length-1];
                            byte [] payload = new byte[payload0.length - 4];
                            System.arraycopy(payload0, 3, payload, 0, payload.length);
                        } else if (paramFrame.getType() == FrameType.VTX_Telemetry) {
                            byte [] payload0 = paramFrame.raw;
                            byte A = payload0[0];
                            byte B = payload0[1];
                            byte C = payload0[2];
                            byte D = payload0[payload0.length-1];
                            byte [] payload = new byte[payload0.length - 4];
                            System.arraycopy(payload0, 3, payload, 0, payload.length);
                        } else if (paramFrame.getType() == FrameType.RC_Channels_Packed_Payload) {
                            byte [] payload0 = paramFrame.raw;
                            byte A = payload0[0];
                            byte B = payload0[1];
                            byte C = payload0[2];
                            byte D = payload0[payload0.length-1];
                            byte [] payload = new byte[payload0.length - 4];
                            System.arraycopy(payload0, 3, payload, 0, payload.length);
                        } else if (paramFrame.getType() == FrameType.Subset_RC_Channels_Packed) {
                            byte [] payload0 = paramFrame.raw;
                            byte A = payload0[0];
                            byte B = payload0[1];
                            byte C = payload0[2];
                            byte D = payload0[payload0.length-1];
                            byte [] payload = new byte[payload0.length - 4];
                            System.arraycopy(payload0, 3, payload, 0, payload.length);
                        } else if (paramFrame.getType() == FrameType.RC_Channels_Packed_11_bits) {
                            byte [] payload0 = paramFrame.raw;
                            byte A = payload0[0];
                            byte B = payload0[1];
                            byte C = payload0[2];
                            byte D = payload0[payload0.length-1];
                            byte [] payload = new byte[payload0.length - 4];
                            System.arraycopy(payload0, 3, payload, 0, payload.length);
                        } else if (paramFrame.getType() == FrameType.Link_Statistics_RX) {
                            byte [] payload0 = paramFrame.raw;
                            byte A = payload0[0];
                            byte B = payload0[1];
                            byte C = payload0[2];
                            byte D = payload0[payload0.length-1];
                            byte [] payload = new byte[payload0.length - 4];
                            System.arraycopy(payload0, 3, payload, 0, payload.length);
                        } else if (paramFrame.getType() == FrameType.Link_Statistics_TX) {
                            byte [] payload0 = paramFrame.raw;
                            byte A = payload0[0];
                            byte B = payload0[1];
                            byte C = payload0[2];
                            byte D = payload0[payload0.length-1];
                            byte [] payload = new byte[payload0.length - 4];
                            System.arraycopy(payload0, 3, payload, 0, payload.length);
                        } else if (paramFrame.getType() == FrameType.MAVLink_FC) {
                            byte [] payload0 = paramFrame.raw;
                            byte A = payload0[0];
                            byte B = payload0[1];
                            byte C = payload0[2];
                            byte D = payload0[payload0.length-1];
                            byte [] payload = new byte[payload0.length - 4];
                            System.arraycopy(payload0, 3, payload, 0, payload.length);
                            // The reads below use 9 bytes: a short, a byte, an int and two bytes.
                            if (payload.length >= 9) {
                                ByteBuffer wrap = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
                                int uavType = wrap.getShort();
                                int batteryType = wrap.get();
                                int bleHardware = wrap.getInt();
                                int simulationMode = wrap.get();
                                int safetyBits = wrap.get();
                            }
                        } else if (paramFrame.getType() == FrameType.Flight_Mode) {
                            FlightModeFrame flightModeFrame = new FlightModeFrame(paramFrame);
                            mainActivity.runOnUiThread(new DisplayUpdater(10, this, flightModeFrame));
                        } else if (paramFrame.getType() == FrameType.ESP_NOW_Messages) {
                            byte [] payload0 = paramFrame.raw;
                            byte A = payload0[0];
                            byte B = payload0[1];
                            byte C = payload0[2];
                            byte D = payload0[payload0.length-1];
                            byte [] payload = new byte[payload0.length - 4];
                            System.arraycopy(payload0, 3, payload, 0, payload.length);
                        } else if (paramFrame.getType() == FrameType.Reserved) {
                            byte [] payload0 = paramFrame.raw;
                            byte A = payload0[0];
                            byte B = payload0[1];
                            byte C = payload0[2];
                            byte D = payload0[payload0.length-1];
                            byte [] payload = new byte[payload0.length - 4];
                            System.arraycopy(payload0, 3, payload, 0, payload.length);
                        }
                        // Every listed type returns here after its branch, whether or not anything
                        // was posted to the screen.
                        return;
                }
            } else {
                // The cast comes before the byte check, so a wrong activity type fails even for
                // short frames.
                TRSettingActivity tRSettingActivity = (TRSettingActivity) activity;
                if (!hasFrameBytes(paramFrame)) {
                    return;
                }
                if (paramFrame.getType() == FrameType.Remote_Related_Frames) {
                    SyncFrame syncFrame = new SyncFrame(paramFrame.raw);
                    // newRate uses the same divide by 10000 as the MainActivity path, so the two
                    // screens compare rates in the same units.
                    long newRate = syncFrame.rate / 10000;
                    if (tRSettingActivity.sendRate != newRate) {
                        tRSettingActivity.sendRate = newRate;
                        // The UI update is queued before the new rate is saved; only a change in
                        // the divided rate reaches this block.
                        tRSettingActivity.runOnUiThread(new DelayedUpdater(this, 6));
                        SettingsSPUtils.saveObject(tRSettingActivity.sendRate, "sendRate12");
                        // The logged frequency uses the same 1 / (rate / 1e7) formula as the PPS
                        // text below.
                        Log.i("TRSettingActivity", String.format("\u540c\u6b65\u5e27\uff01 \u5305\u901f\u7387\u53d1\u751f\u6539\u53d8\uff0c\u65b0\u901f\u7387\uff1a %.0fHz", 1.0/(syncFrame.rate/1e7d)));
                    }
                    // For example a rate of 200000 gives 200000 / 1e7 = 0.02, so the text shows
                    // 50Hz; Locale.CHINA fixes number formatting whatever the device locale.
                    String pps = String.format(Locale.CHINA, "PPS：%.0fHz", 1.0/(syncFrame.rate/1e7d));
                    tRSettingActivity.runOnUiThread(new DisplayUpdater(12, this, pps));
                } else if (paramFrame.getType() == FrameType.Link_Statistics) { //链路状态
                    byte [] payload0 = paramFrame.raw;
                    byte A = payload0[0]; //短地址
                    byte B = payload0[1]; //帧长度
                    byte C = payload0[2]; //帧类型
                    byte D = payload0[payload0.length-1]; //crc校验码
                    // Drops the three header bytes and the trailing byte, so a 14-byte frame gives
                    // exactly the 10 payload bytes read below.
                    byte [] payload = new byte[payload0.length - 4];
                    System.arraycopy(payload0, 3, payload, 0, payload.length);
                    // Ten single-byte fields are read in order, so a shorter payload would
                    // underflow the buffer.
                    if (payload.length < 10) {
                        return;
                    }
                    // Lookup table from the power byte to the milliwatt value shown; the index is
                    // the raw byte, not the milliwatt value.
                    int[] POWER_VALUES = {0, 10, 25, 100, 500, 1000, 2000, 250, 50};
                    ByteBuffer wrap = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
                    int rssi1 = wrap.get() & 0xff;
                    int rssi2 = wrap.get() & 0xff;
                    int upLinkQuality = wrap.get() & 0xff;
                    int snr1 = wrap.get() & 0xff;
                    int activeAntenna = wrap.get() & 0xff;
                    int rfProfile = wrap.get() & 0xff;
                    int pwr = wrap.get() & 0xff;
                    // An index past the table gives 0; for example pwr 3 gives 100 mW, pwr 7 gives
                    // 250 mW, and pwr 9 or more gives 0.
                    int power = (pwr < POWER_VALUES.length) ? POWER_VALUES[pwr] : 0;
                    int downLinkRSSI = wrap.get() & 0xff;
                    int downLinkQuality = wrap.get() & 0xff;
                    int downLinkSNR = wrap.get() & 0xff;
                    // Only the uplink quality, downlink quality and power values are displayed;
                    // the other fields are read only to advance the buffer.
                    String upLQ = String.format(Locale.CHINA, "LQ⬆：%d%%", upLinkQuality);
                    String downLQ = String.format(Locale.CHINA, "LQ⬇：%d%%", downLinkQuality);
                    String pwrUp = String.format(Locale.CHINA, "PWR⬆：%dmW", power);
                    // All three texts go to the screen in one runnable so they update together
                    // with the time stamp.
                    tRSettingActivity.runOnUiThread(new StatusTextUpdater(this, upLQ, downLQ, pwrUp));
                }
            }
        } else {
            // Mode 0 ignores every frame type except parameter device information.
            if (paramFrame.getType() == FrameType.Parameter_Device_Information) {
                if (!hasFrameBytes(paramFrame)) {
                    return;
                }
                // When a manager is set, its connection manager's send task is removed from that
                // scheduler so the request stops repeating once a reply has arrived.
                if (manager != null) {
                    ConnectionManager connectionManager = manager.manager;
                    connectionManager.scheduler.remove(connectionManager.sendTask);
                }
                // The handler unregisters itself before the table is parsed, so even a malformed
                // table ends this listener's work and later packets never reach it.
                ConnectionManager.getInstance().listeners.remove(this);
                ParamTable paramTable = new ParamTable(paramFrame.raw);
                // The parameter count lives at offset + 12, so the check needs that index inside
                // extPayload; for example with offset 5 a 18-byte array passes (index 17) and a
                // 17-byte array returns.
                if (paramTable.extPayload == null || paramTable.offset < 0
                        || paramTable.offset + 12 >= paramTable.extPayload.length) {
                    return;
                }
                // Read unsigned, so the count ranges from 0 to 255.
                int paramCount = paramTable.extPayload[paramTable.offset + 12] & 0xFF;
                TRSettingActivity tRSettingActivity = (TRSettingActivity) activity;
                // The progress dialog's maximum is set to the parameter count so progress can be
                // measured against it.
                tRSettingActivity.progressDialog.setMax(paramCount);
                tRSettingActivity.runOnUiThread(
                        new DisplayUpdater(11, tRSettingActivity, paramTable));
                // The request frame is built with firstField, which stays 0 on this path.
                OutgoingFrame outFrame = OutgoingFrame.build(
                        DeviceAddress.RC_Transmitter_Module_Crossfire_Tx, DeviceAddress.Remote_Control, firstField, 0);
                // The shared response listener is reset before sending: it gets the new table,
                // starts again at index 0 and drops entries kept from an earlier run, so replies
                // to this request are not mixed with older ones.
                SettingsResponseListener responseListener = tRSettingActivity.responseListener;
                responseListener.settings = paramTable;
                responseListener.requestIndex = 0;
                responseListener.paramsByIndex.clear();
                // The listener passed here receives the replies, not this handler, which has
                // already unregistered.
                ConnectionManager.getInstance().send(outFrame, true, responseListener);
            }
        }
    }

    /**
     * Four bytes is the smallest frame that has the three leading bytes and the trailing byte that
     * the payload copies strip, so length - 4 is never negative after this check.
     */
    private static boolean hasFrameBytes(Frame frame) {
        return frame.raw != null && frame.raw.length >= 4;
    }
}
