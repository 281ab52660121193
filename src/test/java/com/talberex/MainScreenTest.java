package com.talberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.reflect.TypeToken;
import com.talberex.app.activity.MainActivity;
import com.talberex.flightdisplay.util.SettingsSPUtils;
import com.talberex.qgbftoy.bean.CfgChannel;
import com.talberex.qgbftoy.bean.CfgSerail;
import com.talberex.qgbftoy.dialog.SerialSelectDialog;
import com.talberex.qgbftoy.view.JoystickView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.link.ConnectionManager;
import app.link.LinkManager;
import app.link.SerialPortDriver;

/** The main screen and the RC link: start, port dialog, permission and frames, attach/detach, onPause. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class MainScreenTest {
    /**
     * Channels 1 to 16 after a fresh start: channel 10 is 0, and switches 11 to 16 sit at 172.
     * Values are compared within ±10.
     */
    private static final int[] DEFAULTS = {992, 992, 992, 992, 172, 992, 992, 992, 992, 0, 172, 172, 172, 172, 172, 172};
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void setUp() {
        // Saved settings are reset before each test, and state is set to 0, because
        // ConnectionManager is a single instance that outlives one test.
        SettingsSPUtils.saveObject(new CfgSerail(false, 420000), "SerialCFG12");
        SettingsSPUtils.saveObject(20L, "sendRate12");
        // Removing the channel config makes the app write its default config again on start.
        SettingsSPUtils.sharedPreferences.edit().remove("channelConfig12").commit();
        SettingsSPUtils.saveObject(0, "screenOrientation12");
        ConnectionManager.getInstance().state = 0;
    }

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    private MainActivity startWithoutDevice() {
        // Starting with no intent means no device was attached, so the port dialog is shown.
        host.controller = Robolectric.buildActivity(MainActivity.class).setup();
        return host.activity = host.controller.get();
    }

    private static List<CfgChannel> savedChannels() {
        return (List<CfgChannel>) SettingsSPUtils.getChannelConfig(new TypeToken<List<CfgChannel>>() {}.getType());
    }

    private static void assertChannels(int[] expected, int[] actual) {
        assertNotNull(actual);
        // Allows a gap of 10 either way, so rounding in the stick and slider mapping does not fail
        // the check.
        for (int i = 0; i < 16; i++) assertEquals("channel " + (i + 1) + " of " + Arrays.toString(actual), expected[i], actual[i], 10);
    }

    /** Touches a joystick at the given fractions of its size (0..1, left/top = 0). */
    private static void touch(View stick, int action, float fx, float fy) {
        // Positions are fractions of the view size. For example (1, 0) is the top right corner.
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fx * stick.getWidth(), fy * stick.getHeight(), 0));
    }

    /** Job 1: the control screen with the six switch rows, the default config saved, the port dialog. */
    @Test
    public void startShowsControlScreenAndPortDialog() {
        SettingsSPUtils.saveObject(1, "screenOrientation12");
        host = new AppHost(true);
        MainActivity a = startWithoutDevice();
        assertEquals(1, a.getRequestedOrientation());
        assertTrue(a.settingsDialog.isShowing());
        assertEquals(2, a.channel5.getTabCount());
        assertEquals(3, a.channel8.getTabCount());
        assertEquals(3, a.channel9.getTabCount());
        assertEquals(6, a.channelContainer.getChildCount());
        for (int i = 0; i < 6; i++) {
            SwitchMaterial sw = (SwitchMaterial) a.channelContainer.getChildAt(i);
            assertEquals("开关" + (i + 11), sw.getText().toString());
        }
        List<CfgChannel> saved = savedChannels();
        assertEquals(16, saved.size());
        // Each saved entry holds its own channel index, 0 to 15, in order.
        for (int i = 0; i < 16; i++) assertEquals(i, saved.get(i).getIndex());
        assertChannels(DEFAULTS, a.buildRcFrame().channels);
    }

    /** Job 2: the dialog lists the device, shows the saved baud, opens its list, checks OK's input. */
    @Test
    public void portDialogChecksInputThenSavesAndOpens() throws Exception {
        SettingsSPUtils.saveObject(new CfgSerail(false, 921600), "SerialCFG12");
        host = new AppHost(true);
        SerialSelectDialog dialog = startWithoutDevice().settingsDialog;
        assertEquals(1, dialog.serialGroup.getChildCount());
        RadioButton radio = (RadioButton) dialog.serialGroup.getChildAt(0);
        assertEquals("USB serial", radio.getText().toString());
        assertEquals("921600", dialog.baudEdit.getText().toString());
        dialog.baudEdit.performClick();
        assertTrue(dialog.baudEdit.isPopupShowing());
        View ok = dialog.findViewById(com.talberex.qgbftoy.R.id.btnOK);
        ok.performClick();
        // Each input check gives its own toast, in this order: no device, blank rate, then a rate
        // that is not a number. The port stays shut until a valid rate is given.
        assertEquals("请选择一个USB设备！", ShadowToast.getTextOfLatestToast());
        radio.performClick();
        dialog.baudEdit.setText(" ");
        ok.performClick();
        assertEquals("请选择一个通信频率！", ShadowToast.getTextOfLatestToast());
        dialog.baudEdit.setText("fast");
        ok.performClick();
        assertEquals("请输入正确的通信频率！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ConnectionManager.getInstance().state);
        dialog.baudEdit.setText("416666");
        ok.performClick();
        assertEquals(416666, ((CfgSerail) SettingsSPUtils.getObject("SerialCFG12", CfgSerail.class)).getBand());
        assertFalse(dialog.isShowing());
        assertEquals(1, ConnectionManager.getInstance().state);
        host.startModule();
        AppHost.run(300);
        // Frames only reach the module once it is started on the opened port.
        assertTrue(host.module.received(0x16) > 0);
    }

    /**
     * Job 3: without permission the app asks for it and opens the port once the grant comes back;
     * then each control changes its own channel, and only that one, in the frames the module gets.
     */
    @Test
    public void grantedPortSendsEachControlOnItsOwnChannel() throws Exception {
        host = new AppHost(false);
        host.controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, host.device)).setup();
        MainActivity a = host.activity = host.controller.get();
        // FLAG_NO_CREATE returns null unless the app already made this request, so a non-null
        // request shows the app asked for permission.
        PendingIntent request = PendingIntent.getBroadcast(app, 9999, new Intent("com.talberex.qgbftoy.USB_PERMISSION")
                .setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        assertNotNull(request);
        // A refusal comes back too: the port stays shut.
        request.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ConnectionManager.getInstance().state);
        // Grants permission, then sends the same reply again, which now opens the port.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(host.device, true);
        request.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ConnectionManager.getInstance().state);
        host.startModule();
        AppHost.run(300);
        // At most one frame per 20 ms send interval.
        int before = host.module.received(0x16);
        long start = System.nanoTime();
        AppHost.run(400);
        int frames = host.module.received(0x16) - before;
        // Allows 2 frames of slack over one per 20 ms of the time that really passed.
        assertTrue(frames + " frames", frames > 0 && frames <= (System.nanoTime() - start) / 20_000_000 + 2);
        assertTrue(host.module.received(0x0B) > 0);
        int[] expected = DEFAULTS.clone();
        assertChannels(expected, host.module.channels());

        // Right stick to the bottom right, left stick to the top left.
        touch(a.rightJoystick, MotionEvent.ACTION_DOWN, 1, 1);
        touch(a.leftJoystick, MotionEvent.ACTION_DOWN, 0, 0);
        // Sticks span 172 to 1811 with 992 at the centre. Bottom right sets channels 1 and 2, and
        // top left sets channels 3 and 4.
        expected[0] = 1811;
        expected[1] = 172;
        expected[2] = 1811;
        expected[3] = 172;
        AppHost.run(200);
        assertChannels(expected, host.module.channels());
        // Let go: the right stick centres, the left (throttle) stick keeps its height.
        touch(a.rightJoystick, MotionEvent.ACTION_UP, 1, 1);
        touch(a.leftJoystick, MotionEvent.ACTION_UP, 0, 0);
        expected[0] = expected[1] = expected[3] = 992;
        AppHost.run(200);
        assertChannels(expected, host.module.channels());

        a.channel5.getTabAt(1).view.performClick();
        a.channel6.setProgress(100);
        a.channel7.setProgress(1500);
        a.channel8.getTabAt(0).view.performClick();
        a.channel9.getTabAt(2).view.performClick();
        // Slider progress is offset by 172, so 100 gives 272 and 1500 gives 1672. Tabs give 172,
        // 992 or 1811.
        expected[4] = 1811;
        expected[5] = 272;
        expected[6] = 1672;
        expected[7] = 172;
        expected[8] = 1811;
        AppHost.run(200);
        assertChannels(expected, host.module.channels());
        for (int i = 0; i < 6; i++) {
            // Channels are checked after each click, so a click that moves any other channel
            // fails.
            a.channelContainer.getChildAt(i).performClick();
            expected[10 + i] = 1811;
            AppHost.run(150);
            assertChannels(expected, host.module.channels());
        }
    }

    /** A stick with an icon tint tints its icons only: the background of the next frame is not. */
    @Test
    public void stickTintLeavesTheBackgroundOfLaterFrames() {
        JoystickView stick = new JoystickView(app, Robolectric.buildAttributeSet()
                .addAttribute(com.talberex.qgbftoy.R.attr.jv_iconColor, "#FF0000").build());
        // The same bitmap serves as background and point, so only the paint passed in tells the
        // two draws apart.
        stick.backgroundBitmap = stick.pointBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        List<ColorFilter> filters = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                filters.add(paint.getColorFilter());
            }
        };
        stick.onDraw(canvas);
        stick.onDraw(canvas);
        // The background comes before the point in each draw. A null on the second background
        // shows the tint did not stay on the shared paint.
        assertEquals(Arrays.asList(null, stick.colorFilter, null, stick.colorFilter), filters);
    }

    /** Job 8: detach closes the port, attach opens it again; closing the activity stops the sender. */
    @Test
    public void detachClosesAttachReopensAndCloseStopsSender() throws Exception {
        host = new AppHost(true).start();
        AppHost.run(300);
        SerialPortDriver first = (SerialPortDriver) ConnectionManager.getInstance().driver;
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, host.device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ConnectionManager.getInstance().state);
        // The port of the driver in use before the detach is now closed.
        assertFalse(first.serialPort.isOpen());
        // With the module stopped, the frame count has to stay the same.
        host.module.stop();
        int sent = host.module.received(0x16);
        AppHost.run(200);
        assertEquals(sent, host.module.received(0x16));

        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, host.device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ConnectionManager.getInstance().state);
        host.startModule();
        AppHost.run(300);
        assertTrue(host.module.received(0x16) > sent);

        // The sender thread is taken before the activity closes, so it can still be joined
        // afterwards.
        Thread sender = LinkManager.getInstance().thread;
        host.controller.pause().stop().destroy();
        host.controller = null;
        sender.join(1000);
        assertFalse(sender.isAlive());
        assertFalse(((SerialPortDriver) ConnectionManager.getInstance().driver).serialPort.isOpen());
    }

    /**
     * Job 9: with a physical stick, onPause keeps the channel values, and the next start restores
     * every control to them.
     */
    @Test
    public void pauseKeepsChannelValuesForTheNextStart() {
        CfgSerail cfg = new CfgSerail(false, 420000);
        cfg.setusePhysicalStick(true);
        SettingsSPUtils.saveObject(cfg, "SerialCFG12");
        host = new AppHost(true);
        MainActivity a = startWithoutDevice();
        // No ACTION_UP is sent, so the right stick stays at the top right: channels 1 and 2 at
        // 1811.
        touch(a.rightJoystick, MotionEvent.ACTION_DOWN, 1, 0);
        a.channel5.getTabAt(1).view.performClick();
        a.channel6.setProgress(100);
        a.channel8.getTabAt(2).view.performClick();
        a.channelContainer.getChildAt(3).performClick();
        // Child 3 is switch 14, so channel 14 is 1811.
        int[] expected = {1811, 1811, 992, 992, 1811, 272, 992, 1811, 992, 0, 172, 172, 172, 1811, 172, 172};
        // onPause is what writes the channel values to the saved config.
        host.controller.pause();
        int[] kept = new int[16];
        for (CfgChannel c : savedChannels()) kept[c.getIndex()] = c.getChannelVal();
        assertChannels(expected, kept);
        host.controller.stop().destroy();

        // A new activity reads the saved config, so its frame has to match the kept values.
        MainActivity again = startWithoutDevice();
        assertChannels(expected, again.buildRcFrame().channels);
    }
}
