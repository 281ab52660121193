package com.talberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View.MeasureSpec;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talberex.app.activity.MainActivity;
import com.talberex.flightdisplay.util.SettingsSPUtils;
import com.talberex.qgbftoy.R;

import app.link.ConnectionManager;
import app.link.LinkManager;
import app.link.SerialPortDriver;
import stubs.module.StandInModule;

/** Telemetry from the module, framed by the app's parser, shown on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    private AppHost host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // 20 ms between RC frames, so that a sync frame of another rate is a change.
        SettingsSPUtils.saveObject(20L, "sendRate12");
        host = new AppHost(true).start();
        activity = host.activity;
        // Lets the link settle before each test sends its frames.
        AppHost.run(300);
    }

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static byte[] flightMode(String mode) {
        // Type 0x21 carries the mode name as ASCII ending in NUL.
        return StandInModule.frame(0x21, (mode + "\0").getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] battery(int percent) {
        // Only the last payload byte varies here: the percent.
        return StandInModule.frame(0x08, new byte[]{0, 120, 0, 5, 0, 5, (byte) 220, (byte) percent});
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write(byte[], int, int) declares no IOException, unlike write(byte[]).
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    @Test
    public void linkStatisticsShowLqAndPower() throws Exception {
        // Power index 3 is 100 mW.
        host.module.sendLinkStatistics(-60, -62, 87, 9, 0, 5, 3, -70, 64, 7);
        AppHost.run(300);
        assertEquals("LQ⬆：87%", text(R.id.tvLQUp));
        assertEquals("LQ⬇：64%", text(R.id.tvLQDown));
        assertEquals("PWR⬆：100mW", text(R.id.tvPWRUp));
    }

    @Test
    public void syncFrameSetsPacketRateAndSendInterval() throws Exception {
        // 100000 × 0.1 µs = 10 ms: 100 Hz.
        host.module.sendPacketRate(100000, 0);
        AppHost.run(300);
        assertEquals("PPS:100Hz", text(R.id.tvPaketRate));
        // Both the activity's rate and the sender thread's interval follow the sync frame.
        assertEquals(10, activity.sendRate);
        assertEquals(10, LinkManager.getInstance().thread.intervalMs);
    }

    @Test
    public void batteryShowsPercentAndGauge() throws Exception {
        host.module.sendBattery(168, 25, 1300, 73);
        AppHost.run(300);
        assertEquals("73%", text(R.id.tvBatteryPercent));
        assertEquals(73, activity.batteryView.batteryLevel);
        // The gauge keeps 17:22 within the size it is given.
        activity.batteryView.measure(MeasureSpec.makeMeasureSpec(220, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        assertEquals(170, activity.batteryView.getMeasuredWidth());
        assertEquals(220, activity.batteryView.getMeasuredHeight());
    }

    @Test
    public void gpsShowsSatellitesSpeedAndAltitude() throws Exception {
        // The test expects 1234 to give speed 12 and 1150 to give altitude 1150 − 1000 = 150.
        host.module.sendGps(473977420, 85455940, 1234, 9000, 1150, 11);
        AppHost.run(300);
        assertEquals("11", text(R.id.tvSatellite));
        // Speed in hundredths, altitude offset by 1000 m.
        assertEquals(12, activity.primaryDisplayFlightView.speed, 0);
        assertEquals(150, activity.primaryDisplayFlightView.altitude, 0);
    }

    @Test
    public void attitudeTurnsTheFlightDisplay() throws Exception {
        // Roll 0.5236 rad = 30°, yaw -0.7854 rad = -45°.
        host.module.sendAttitude(1000, 5236, -7854);
        AppHost.run(300);
        assertEquals(30, activity.primaryDisplayFlightView.rollAngle, 0.01);
        assertEquals(-45, activity.primaryDisplayFlightView.heading, 0.01);
    }

    @Test
    public void flightModeShowsItsName() throws Exception {
        host.module.sendFlightMode("ACRO");
        AppHost.run(300);
        assertEquals("ACRO", text(R.id.tvFlyMode));
    }

    @Test
    public void readoutsResetTwoSecondsAfterTheLastFrame() throws Exception {
        host.module.sendLinkStatistics(0, 0, 95, 0, 0, 0, 2, 0, 90, 0);
        host.module.sendBattery(168, 25, 1300, 60);
        // 1500 ms is still inside the 2 s reset.
        AppHost.run(1500);
        // Any frame re-arms the reset.
        host.module.sendFlightMode("ANGL");
        // 3000 ms after the first frames but only 1500 after the last, so the values stay.
        AppHost.run(1500);
        assertEquals("LQ⬆：95%", text(R.id.tvLQUp));
        assertEquals("60%", text(R.id.tvBatteryPercent));
        // Now 2500 ms after the last frame, past the 2 s reset.
        AppHost.run(1000);
        assertEquals("LQ⬆：0%", text(R.id.tvLQUp));
        assertEquals("LQ⬇：0%", text(R.id.tvLQDown));
        assertEquals("PWR⬆：0mW", text(R.id.tvPWRUp));
        assertEquals("PPS:0Hz", text(R.id.tvPaketRate));
        assertEquals("0%", text(R.id.tvBatteryPercent));
        assertEquals(0, activity.batteryView.batteryLevel);
    }

    /** The app's own parser, fed as its read thread feeds it (the module sends one byte per read). */
    private static void read(byte[] bytes) {
        ((SerialPortDriver) ConnectionManager.getInstance().driver).parser.feed(bytes);
    }

    @Test
    public void parserDropsBadCrcAndResyncsOverJunk() throws Exception {
        byte[] bad = battery(99);
        // Flipping bits in the last byte, the CRC, makes the parser drop the frame, so the battery
        // stays at 0.
        bad[bad.length - 1] ^= 0x5A;
        // A valid address with a short length, one with a negative length, then plain junk.
        byte[] junk = {(byte) 0xEE, 0x03, 0x55, (byte) 0xFF, 0x01};
        read(concat(bad, junk, flightMode("ANGL")));
        AppHost.run(100);
        assertEquals("ANGL", text(R.id.tvFlyMode));
        assertEquals(0, activity.batteryView.batteryLevel);
    }

    @Test
    public void parserJoinsSplitFramesAndTakesSeveralFromOneRead() throws Exception {
        byte[] mode = flightMode("HORI");
        // Only the first five bytes: the frame is not complete yet, so nothing may be shown.
        read(Arrays.copyOfRange(mode, 0, 5));
        AppHost.run(100);
        assertNotEquals("HORI", text(R.id.tvFlyMode));
        read(Arrays.copyOfRange(mode, 5, mode.length));
        AppHost.run(100);
        assertEquals("HORI", text(R.id.tvFlyMode));
        byte[] link = StandInModule.frame(0x14, new byte[]{0, 0, 77, 0, 0, 0, 1, 0, 66, 0});
        // Three whole frames in one read: each of them must be taken.
        read(concat(link, battery(42), flightMode("MANU")));
        AppHost.run(100);
        assertEquals("LQ⬆：77%", text(R.id.tvLQUp));
        assertEquals("42%", text(R.id.tvBatteryPercent));
        assertEquals("MANU", text(R.id.tvFlyMode));
    }
}
