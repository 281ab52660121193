package com.talberex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.talberex.app.activity.MainActivity;
import com.talberex.qgbftoy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The start (README: mvn -B -q test -Dtest=AppLauncher): the host's part only. The stand-in
 * module is attached as a USB device, MainActivity is started by the attach intent, a user moves
 * some controls and the module sends telemetry; it prints what the module received and what the
 * screen shows, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h400dp-land-mdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost(true).start();
        MainActivity activity = host.activity;
        // Gives the port time to open and frames time to flow before the first report.
        AppHost.run(1000);
        report("Started", host);

        activity.channel5.getTabAt(1).select();
        activity.channel6.setProgress(1639);
        activity.channel7.setProgress(0);
        activity.channel8.getTabAt(2).select();
        activity.channel9.getTabAt(0).select();
        ((SwitchMaterial) activity.channelContainer.getChildAt(0)).setChecked(true);
        AppHost.run(200);
        // x and y are view coordinates. The right stick goes to its right edge at the top, and the
        // left stick goes to its bottom at the left.
        drag(activity.rightJoystick, activity.rightJoystick.getWidth(), 0);
        drag(activity.leftJoystick, 0, activity.leftJoystick.getHeight());
        AppHost.run(500);
        report("After ch5 up, ch6 max, ch7 min, ch8 up, ch9 down, switch 11 on, right stick to the upper right, left stick to the lower left", host);

        host.module.sendPacketRate(40000, 0);
        AppHost.run(300);
        // Power index 3 is shown as 100 mW, and the two link quality values are 97 and 85.
        host.module.sendLinkStatistics(100, 98, 97, 10, 0, 5, 3, 90, 85, 8);
        host.module.sendBattery(168, 12, 850, 76);
        host.module.sendGps(473977000, 85456000, 1234, 9000, 1450, 12);
        // Angles are in radians × 10000. 5236 is a roll of 30 degrees and -15708 is a yaw of -90
        // degrees.
        host.module.sendAttitude(1000, 5236, -15708);
        host.module.sendFlightMode("ACRO");
        AppHost.run(500);
        report("After the module sent telemetry (250 Hz, LQ 97/85, 100 mW, battery 76%, 12 satellites, roll 30 deg, ACRO)", host);

        View root = activity.getWindow().getDecorView();
        // The class-level NATIVE graphics mode makes draw produce real pixels for the saved PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
        host.stop();
    }

    private static void drag(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The touch goes down at the centre and moves once to (x, y). No ACTION_UP is sent, so the
        // stick stays held where it was moved.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
    }

    private static void report(String title, AppHost host) {
        MainActivity a = host.activity;
        StringBuilder s = new StringBuilder("\n== ").append(title).append('\n');
        // 0x16 counts the RC frames, and channels() gives the values from the last one received.
        s.append("Module: ").append(host.module.received(0x16)).append(" RC frames received; channels 1-16: ")
                .append(Arrays.toString(host.module.channels())).append('\n');
        s.append("Screen:");
        for (int id : new int[]{R.id.tvPaketRate, R.id.tvLQUp, R.id.tvLQDown, R.id.tvPWRUp, R.id.tvSatellite,
                R.id.tvBatteryPercent, R.id.tvFlyMode}) {
            s.append("  ").append(((TextView) a.findViewById(id)).getText());
        }
        s.append("\n  ch5 tab ").append(a.channel5.getSelectedTabPosition()).append(", ch6 ").append(a.channel6.getProgress())
                .append(", ch7 ").append(a.channel7.getProgress()).append(", ch8 tab ").append(a.channel8.getSelectedTabPosition())
                .append(", ch9 tab ").append(a.channel9.getSelectedTabPosition()).append(", flight display roll ")
                .append(a.primaryDisplayFlightView.rollAngle).append('\n');
        ViewGroup switches = a.channelContainer;
        for (int i = 0; i < switches.getChildCount(); i++) {
            SwitchMaterial sw = (SwitchMaterial) switches.getChildAt(i);
            s.append("  ").append(sw.getText()).append(sw.isChecked() ? " on" : " off");
        }
        System.out.println(s);
    }
}
