package com.talberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talberex.app.activity.MainActivity;
import com.talberex.app.activity.TRSettingActivity;
import com.talberex.flightdisplay.util.SettingsSPUtils;
import com.talberex.qgbftoy.R;
import com.talberex.qgbftoy.dialog.SerialSelectDialog;
import com.talberex.qgbftoy.dialog.SettingDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.link.TaskThread;

/** Jobs 5, 6, 7 and 10: the settings dialog, the log panel, back and the version check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Stays null in tests that use launch() alone, so tearDown only stops a host that was started.
     */
    private AppHost host;
    /**
     * Every activity built by launch() is kept here so tearDown can take it down.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @After
    public void tearDown() {
        if (host != null) host.stop();
        // Controllers go down in lifecycle order: pause, stop, then destroy.
        for (ActivityController<MainActivity> c : started) c.pause().stop().destroy();
        // Saved settings outlive the test: leave the defaults for the others.
        SettingsSPUtils.saveObject(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, "screenOrientation12");
        SettingsSPUtils.saveObject(0L, "rcMode12");
    }

    /** Started without the attach intent, as from the launcher. */
    private MainActivity launch() {
        // setup() takes the activity through create, start and resume, so its views and the port
        // dialog exist on return.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        return c.get();
    }

    private static SettingDialog openSettings(MainActivity activity) {
        activity.findViewById(R.id.btnSetting).performClick();
        // The cast fails the test if the gear button shows some other dialog last.
        SettingDialog dialog = (SettingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, so the next assertions see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsDialog() throws Exception {
        // Starting from 0 makes the first click on rcRB a real change to 1.
        SettingsSPUtils.saveObject(0L, "rcMode12");
        host = new AppHost(true).start();
        MainActivity activity = host.activity;
        SettingDialog dialog = openSettings(activity);
        assertEquals("(1.0)", ((TextView) dialog.findViewById(R.id.tvVersion)).getText().toString());
        TextView about = dialog.findViewById(R.id.tvAbout);
        assertTrue(about.getText().toString().contains("vendor.example"));
        assertTrue(about.getMovementMethod() instanceof LinkMovementMethod);

        click(dialog, R.id.rcRB);
        assertEquals(1L, SettingsSPUtils.getObject("rcMode12", Long.class));
        assertEquals(View.GONE, activity.findViewById(R.id.pdfView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.batteryLayout).getVisibility());
        click(dialog, R.id.rcRBWithData);
        assertEquals(0L, SettingsSPUtils.getObject("rcMode12", Long.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pdfView).getVisibility());

        // Choosing the port closes the settings dialog and leaves the port dialog showing on top.
        click(dialog, R.id.btnSerialSelect);
        assertFalse(dialog.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof SerialSelectDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        dialog = openSettings(activity);
        click(dialog, R.id.btnPAnalysis);
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, activity.logPAContainer.getVisibility());

        dialog = openSettings(activity);
        click(dialog, R.id.btnTRSetting);
        assertEquals(TRSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        dialog = openSettings(activity);
        click(dialog, R.id.btnClose);
        assertFalse(dialog.isShowing());
    }

    /** Each arrow saves its own orientation, and the next start applies the saved one. */
    @Test
    public void orientationArrowsAndNextStart() {
        SettingDialog dialog = openSettings(launch());
        // Pairs of arrow id and the orientation it saves. All four write the same key, so only the
        // last, reverse portrait, reaches the next start.
        int[][] arrows = {
                {R.id.ivRight, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {R.id.ivLeft, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
                {R.id.ivUp, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
                {R.id.ivDown, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT}};
        for (int[] arrow : arrows) {
            click(dialog, arrow[0]);
            assertEquals(arrow[1], (int) (Integer) SettingsSPUtils.getObject("screenOrientation12", Integer.class));
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, launch().getRequestedOrientation());
    }

    /** The port dialog shown at start, once closed, opens again from the settings dialog. */
    @Test
    public void portDialogReopensAfterStart() {
        MainActivity activity = launch();
        Dialog port = ShadowDialog.getLatestDialog();
        assertTrue(port instanceof SerialSelectDialog);
        // The assertion below checks this same object, so the settings button shows the dialog
        // from the start again rather than a new one.
        port.dismiss();
        click(openSettings(activity), R.id.btnSerialSelect);
        assertTrue(port.isShowing());
    }

    /** A saved RC-only mode hides the telemetry at start and is the mode the dialog shows. */
    @Test
    public void savedRcModeAtStartAndInDialog() {
        // Saved before launch so that the start reads it.
        SettingsSPUtils.saveObject(1L, "rcMode12");
        MainActivity activity = launch();
        assertEquals(View.GONE, activity.findViewById(R.id.lSatellite).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvFlyMode).getVisibility());
        SettingDialog dialog = openSettings(activity);
        assertEquals(R.id.rcRB, ((RadioGroup) dialog.findViewById(R.id.rcRG)).getCheckedRadioButtonId());
        assertEquals(1L, SettingsSPUtils.getObject("rcMode12", Long.class));
    }

    @Test
    public void logPanelFillsWithFrameTimingAndCloses() throws Exception {
        host = new AppHost(true).start();
        MainActivity activity = host.activity;
        click(openSettings(activity), R.id.btnPAnalysis);
        // Leaves the open panel time to add at least one line.
        AppHost.run(2500);
        String[] lines = activity.logPA.getText().toString().split("\n");
        assertTrue(lines.length >= 1);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "\\d\\d:\\d\\d:\\d\\d 帧数:(\\d+) 耗时:[\\d.]+ms 最大:([\\d.]+)ms 最小：([\\d.]+)ms 平均:[\\d.]+ms 1ms内:[\\d.]+% 2ms以上:[\\d.]+%")
                .matcher(lines[lines.length - 1]);
        assertTrue(lines[lines.length - 1], m.matches());
        // More than five frames have to be counted in the period.
        assertTrue(Integer.parseInt(m.group(1)) > 5);
        assertTrue(Float.parseFloat(m.group(2)) >= Float.parseFloat(m.group(3)));

        activity.findViewById(R.id.ivLogClose).performClick();
        assertEquals(View.GONE, activity.logPAContainer.getVisibility());
        // While the panel is hidden no lines are added.
        int length = activity.logPA.getText().length();
        AppHost.run(1500);
        assertEquals(length, activity.logPA.getText().length());
    }

    private static void back(MainActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backHidesLogThenToastsThenConfirms() {
        MainActivity activity = launch();
        click(openSettings(activity), R.id.btnPAnalysis);
        // With the log panel open, the first back only hides it and shows no toast.
        back(activity);
        assertEquals(View.GONE, activity.logPAContainer.getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());

        // With nothing open, one back toasts and a second within 2 s asks to confirm.
        back(activity);
        assertEquals(activity.getString(R.string.press_back_again_exit), ShadowToast.getTextOfLatestToast());
        back(activity);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals(activity.getString(R.string.confirm_exit), shadowOf(confirm).getMessage().toString());
        // The negative button dismisses the question and keeps the activity running.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertFalse(activity.isFinishing());

        back(activity);
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** A second press more than 2 s after the toast toasts again instead of asking. */
    @Test
    public void backAfterTwoSecondsToastsAgain() throws Exception {
        MainActivity activity = launch();
        back(activity);
        // A real sleep, just past the 2 s window after the first toast.
        Thread.sleep(2100);
        back(activity);
        assertEquals(2, ShadowToast.shownToastCount());
        // Null means no alert dialog was shown at all in this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Offline the version check started by the main screen ends without a crash or a notice. */
    @Test
    public void versionCheckFailsQuietlyOffline() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread instead of letting them end the run. The finally
        // block restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        PrintStream previousErr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Autoflush is on, so printed stack traces reach the buffer at once.
        System.setErr(new PrintStream(err, true));
        try {
            MainActivity activity = launch();
            // Without a device the only TaskThread holding the activity is the version check.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // The join is capped at 30 s so a fetch that never ends cannot hang the run.
                if (t instanceof TaskThread && ((TaskThread) t).target == activity) t.join(30000);
            }
            // Runs anything the thread posted to the main thread before checking for toasts and
            // dialogs.
            shadowOf(Looper.getMainLooper()).idle();
            // Its page fetch ran and failed, and the failure only went to the log.
            assertTrue(err.toString().contains("org.jsoup"));
            assertTrue(crashes.isEmpty());
            assertEquals(0, ShadowToast.shownToastCount());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertFalse(activity.isFinishing());
        } finally {
            System.setErr(previousErr);
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
