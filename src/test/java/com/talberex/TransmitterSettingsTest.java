package com.talberex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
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

import app.link.LinkManager;
import app.protocol.CommandStep;
import com.talberex.app.activity.TRSettingActivity;
import com.talberex.flightdisplay.util.SettingsSPUtils;
import com.talberex.qgbftoy.R;
import com.talberex.qgbftoy.adapter.MyExpandRVAdapter;
import param.BaseEntry;
import param.CommandEntry;
import param.FolderEntry;
import param.InfoEntry;
import param.StringEntry;
import param.TextSelectionEntry;
import stubs.module.StandInModule;
import table.ParamEntry;

/** The transmitter settings screen, opened from the gear's dialog, against the stand-in module. */
@RunWith(RobolectricTestRunner.class)
public class TransmitterSettingsTest {
    private AppHost host;
    private ActivityController<TRSettingActivity> screen;

    @After
    public void tearDown() {
        // The first test destroys the screen itself, so it is only destroyed here if it is still
        // alive.
        if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        if (host != null) host.stop();
    }

    private void startApp() throws Exception {
        // 4 ms, the interval that a 250 Hz sync frame gives, so that sync frames restart nothing.
        SettingsSPUtils.saveObject(4L, "sendRate12");
        host = new AppHost(true).start();
        AppHost.run(200);
    }

    /** Gear, then "TX settings": the screen the dialog starts. */
    private TRSettingActivity openScreen() {
        host.activity.findViewById(R.id.btnSetting).performClick();
        // No idle is needed: the start intent is recorded as soon as the button is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnTRSetting).performClick();
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        // Robolectric only records the started activity, so the test builds it from that intent.
        screen = Robolectric.buildActivity(TRSettingActivity.class, intent).setup();
        return screen.get();
    }

    private static void awaitLoad(TRSettingActivity tr) throws InterruptedException {
        // Polls in 100 ms steps for up to 5 s while the progress dialog shows, then one more step
        // for the list to update.
        for (int t = 0; t < 5000 && tr.progressDialog.isShowing(); t += 100) AppHost.run(100);
        AppHost.run(100);
    }

    private static String text(TRSettingActivity tr, int id) {
        return ((TextView) tr.findViewById(id)).getText().toString();
    }

    /** The rows shown, as "name=value". */
    private static List<String> rows(TRSettingActivity tr) {
        // Only rows attached to the list are read; rows scrolled out of view are not listed.
        RecyclerView list = tr.findViewById(R.id.rvCfgList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tvName)).getText() + "=" + ((TextView) row.findViewById(R.id.tvCurVal)).getText());
        }
        return rows;
    }

    private static View row(TRSettingActivity tr, String name) {
        RecyclerView list = tr.findViewById(R.id.rvCfgList);
        // The name is the whole "name=value" text. An unknown one gives index -1 and no row.
        return list.getChildAt(rows(tr).indexOf(name));
    }

    @Test
    public void openReadsAllParametersIntoAGroupedListAndBackResumesTheSender() throws Exception {
        startApp();
        TRSettingActivity tr = openScreen();
        // Opening the screen pauses the RC sender.
        assertTrue(LinkManager.getInstance().paused);
        // The load may finish while the screen starts: the dialog was shown and is gone.
        assertTrue(ShadowDialog.getShownDialogs().contains(tr.progressDialog));
        awaitLoad(tr);
        assertFalse(tr.progressDialog.isShowing());
        assertTrue(host.module.received(0x28) >= 1);
        // The module reports six parameters, which become the progress maximum.
        assertEquals("Stand-in TX  SN:00000001  HW:00010000  SW:00030201  参数:6", text(tr, R.id.tvDeviceInfo));
        assertEquals(6, tr.progressDialog.getMax());
        assertEquals(6, tr.progressDialog.getProgress());
        // Seven fields, "Packet Rate" in two chunks.
        assertTrue(host.module.received(0x2C) >= 8);
        assertTrue(((RecyclerView) tr.findViewById(R.id.rvCfgList)).getAdapter() instanceof MyExpandRVAdapter);
        assertEquals(List.of("Stand-in TX=", "Packet Rate=250Hz", "TX Power=", "Model Name=Model 1", "Version=3.2.1", "Bind="), rows(tr));

        // A tap on the folder shows its child below it.
        View folder = row(tr, "TX Power=");
        long t = SystemClock.uptimeMillis();
        // The folder is opened by a touch down and up 50 ms apart, not by performClick.
        folder.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        folder.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppHost.run(100);
        assertEquals(List.of("Stand-in TX=", "Packet Rate=250Hz", "TX Power=", "Max Power=100", "Model Name=Model 1", "Version=3.2.1", "Bind="), rows(tr));

        // The header, while the RC sender stays paused.
        int rcFrames = host.module.received(0x16);
        // 40000 × 0.1 µs = 4 ms, or 250 Hz: the interval saved in startApp, so nothing restarts.
        host.module.sendPacketRate(40000, 0);
        host.module.sendLinkStatistics(50, 60, 90, 10, 0, 2, 3, 70, 80, 5);
        AppHost.run(300);
        assertEquals("PPS：250Hz", text(tr, R.id.tvPaketRate));
        assertEquals("LQ⬆：90%", text(tr, R.id.tvLQUp));
        assertEquals("LQ⬇：80%", text(tr, R.id.tvLQDown));
        assertEquals("PWR⬆：100mW", text(tr, R.id.tvPWRUp));
        // No RC frames were sent while the screen was open.
        assertEquals(rcFrames, host.module.received(0x16));

        tr.findViewById(R.id.ic_back).performClick();
        assertTrue(tr.isFinishing());
        // Destroying the screen is what resumes the sender.
        screen.pause().stop().destroy();
        assertFalse(LinkManager.getInstance().paused);
        AppHost.run(300);
        assertTrue(host.module.received(0x16) > rcFrames);
    }

    @Test
    public void cancelStopsThePendingRequests() throws Exception {
        startApp();
        TRSettingActivity tr;
        // While the test holds the module's lock it answers nothing; meanwhile it claims eight
        // parameters where it has six, so field 7 is asked for again and again.
        synchronized (host.module) {
            tr = openScreen();
            ByteArrayOutputStream info = new ByteArrayOutputStream();
            info.write(new byte[]{(byte) 0xEA, (byte) 0xEE, 'X', 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 8, 0});
            host.module.sendRaw(StandInModule.frame(0x29, info.toByteArray()));
            AppHost.run(150);
        }
        // With the lock released the module answers, but field 7 never comes.
        AppHost.run(700);
        int asked = host.module.received(0x2C);
        AppHost.run(300);
        // The count still rises, so the missing field is being asked for again.
        assertTrue(host.module.received(0x2C) > asked);
        assertTrue(tr.progressDialog.isShowing());
        tr.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.run(150);
        assertFalse(tr.progressDialog.isShowing());
        asked = host.module.received(0x2C);
        AppHost.run(500);
        // After Cancel no further requests go out.
        assertEquals(asked, host.module.received(0x2C));
    }

    @Test
    public void pickingAnOptionWritesItAndRefreshShowsIt() throws Exception {
        startApp();
        TRSettingActivity tr = openScreen();
        awaitLoad(tr);
        row(tr, "Packet Rate=250Hz").performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(8, picker.getListView().getAdapter().getCount());
        assertEquals("100Hz", picker.getListView().getAdapter().getItem(2));
        shadowOf(picker).clickOnItem(2);
        AppHost.run(200);
        assertEquals("选项已发送，请刷新确认!", ShadowToast.getTextOfLatestToast());
        // The write carries field 1 and the picked option index 2.
        assertArrayEquals(new byte[]{1, 2}, host.module.writes().get(0));
        assertEquals(2, host.module.value(1));

        row(tr, "Bind=").performClick();
        AppHost.run(200);
        assertEquals("命令已发送!", ShadowToast.getTextOfLatestToast());
        List<byte[]> writes = host.module.writes();
        // A command is written as its field number and the START step.
        assertArrayEquals(new byte[]{6, CommandStep.START.getVal()}, writes.get(writes.size() - 1));
        assertEquals(CommandStep.START.getVal(), host.module.value(6));

        tr.findViewById(R.id.btnRefresh).performClick();
        assertTrue(tr.progressDialog.isShowing());
        awaitLoad(tr);
        assertTrue(rows(tr).toString(), rows(tr).contains("Packet Rate=100Hz"));
    }

    /** A 0x2B frame to the handset: field, chunks left, entry bytes (ints and strings, a string ending in NUL). */
    private static ParamEntry entry(int field, int chunksLeft, Object... data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xEA);
        out.write(0xEE);
        out.write(field);
        out.write(chunksLeft);
        for (Object o : data) {
            // Strings are written without a terminator, so callers add "\0" where one is needed.
            // Integers go out as one byte, their low 8 bits.
            if (o instanceof String) out.writeBytes(((String) o).getBytes(StandardCharsets.US_ASCII));
            else out.write((Integer) o);
        }
        return new ParamEntry(StandInModule.frame(0x2B, out.toByteArray()));
    }

    @Test
    public void chunksJoinInChunkOrderIntoASelection() {
        ParamEntry first = entry(1, 2, 0, 0x09, "Rate\0", "25Hz;50");
        // Chunks are added out of order (2 before 1). The join follows the chunk number, not the
        // order they were added.
        first.pages.put(2, entry(1, 0, "Hz\0", 9, 0, 2, 1, "Hz\0").extPayload);
        first.pages.put(1, entry(1, 1, "Hz;100").extPayload);
        TextSelectionEntry e = (TextSelectionEntry) first.getEntry();
        assertEquals("Rate", e.name);
        // "25Hz;50" + "Hz;100" + "Hz", joined across the three chunks.
        assertEquals("25Hz;50Hz;100Hz", e.options);
        assertEquals(List.of(9, 0, 2, 1), List.of((int) e.value, (int) e.min, (int) e.max, (int) e.defaults));
        assertEquals("Hz", e.unit);
        // A value past the options gives no label.
        assertEquals("", e.label);
        // Value 1 picks the second option.
        assertEquals("50Hz", ((TextSelectionEntry) entry(1, 0, 0, 0x09, "Rate\0", "25Hz;50Hz\0", 1, 0, 1, 0, "\0").getEntry()).label);
    }

    @Test
    public void eachEntryTypeParses() {
        StringEntry string = (StringEntry) entry(4, 0, 0, 0x0A, "Model\0", "M1\0", 16).getEntry();
        assertEquals(List.of("Model", "M1", 16), List.of(string.name, string.value, (int) string.maxLength));
        FolderEntry folder = (FolderEntry) entry(2, 0, 0, 0x0B, "Power\0", 3, 5, 0xFF, 7).getEntry();
        assertEquals("Power", folder.name);
        // The children list stops at 0xFF, so the 7 after it is not a child.
        assertEquals(List.of(3, 5), folder.listOfChildren);
        InfoEntry info = (InfoEntry) entry(5, 0, 2, 0x0C, "Version\0", "3.2.1\0").getEntry();
        assertEquals(List.of("Version", "3.2.1", (short) 2), List.of(info.name, info.info, info.parentFolder));
        CommandEntry command = (CommandEntry) entry(6, 0, 0, 0x0D, "Bind\0", 1, 200, "go\0").getEntry();
        // Status byte 1 parses as START.
        assertEquals(List.of("Bind", CommandStep.START, 200, "go"), List.of(command.name, command.status, (int) command.timeout, command.info));
        // A numeric type gives the base entry alone.
        assertEquals(BaseEntry.class, entry(7, 0, 0, 0x00, "Num\0", 5).getEntry().getClass());
        // The type's high bit marks a hidden entry: its type still parses, and each entry keeps its own flag.
        assertEquals(InfoEntry.class, entry(8, 0, 0, 0x8C, "Key\0", "x\0").getEntry().getClass());
        BaseEntry shown = entry(7, 0, 0, 0x00, "Num\0", 5).getEntry();
        BaseEntry hidden = entry(9, 0, 0, 0x80, "Num\0", 5).getEntry();
        assertTrue(shown.toString(), shown.toString().contains("dataTypeRaw=0, isHidden=false"));
        // Type byte 0x80 read as a signed byte is -128, and dataTypeRaw shows it unmasked.
        assertTrue(hidden.toString(), hidden.toString().contains("dataTypeRaw=-128, isHidden=true"));
    }
}
