/*
 * Settings screen for the transmitter module. onCreate binds the status views and the list, builds
 * a non-cancelable progress dialog, loads sendRate and registers configListener. It then starts
 * the sync bar, pauses LinkManager and sends a device ping; the refresh button sends the ping
 * again. The listener fields hold this activity and are attached to the shared ConnectionManager.
 * onDestroy detaches them and unpauses LinkManager, which otherwise stays paused after this screen
 * closes.
 */
package com.talberex.app.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.Crc8;
import com.talberex.qgbftoy.R;
import com.talberex.qgbftoy.adapter.MyExpandRVAdapter;
import com.talberex.flightdisplay.util.SettingsSPUtils;
import frame.BasicFrame;
import app.link.ConnectionManager;
import app.link.LinkManager;
import app.protocol.DeviceAddress;
import app.protocol.FrameType;
import app.protocol.ParameterType;

import java.text.SimpleDateFormat;

public class TRSettingActivity extends AppCompatActivity {
    public static final int DEFAULT_CODE = 0;
    public ProgressDialog progressDialog;
    public TextView deviceInfoView;
    public TextView updateTimeView;
    public TextView packetRateView;
    public TextView lqUpView;
    public TextView lqDownView;
    public TextView pwrUpView;

    public final MyExpandRVAdapter adapter = new MyExpandRVAdapter();
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public final SettingsResponseListener responseListener = new SettingsResponseListener(this);
    public final TelemetryFrameHandler statusListener = new TelemetryFrameHandler(this, 0);

    /**
     * Milliseconds between sync bar steps; refreshTask reposts itself at this delay while the bar
     * is visible.
     */
    public long sendRate;
    public final DelayedUpdater refreshTask = new DelayedUpdater(this, 1);
    public final TelemetryFrameHandler configListener = new TelemetryFrameHandler(this, 1);
    public ProgressBar syncProgressBar;

    public RecyclerView configList; // 参数列表

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_txrxsetting);

        // Pads the root view by the system bar insets, which EdgeToEdge otherwise lets content
        // draw under.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        deviceInfoView = findViewById(R.id.tvDeviceInfo);
        syncProgressBar = findViewById(R.id.pbSync);
        updateTimeView = findViewById(R.id.tvUpdateTime);

        packetRateView = findViewById(R.id.tvPaketRate);
        lqUpView = findViewById(R.id.tvLQUp);
        lqDownView = findViewById(R.id.tvLQDown);
        pwrUpView = findViewById(R.id.tvPWRUp);

        progressDialog = new ProgressDialog(TRSettingActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.msg_notice));
        // Cancel uses mode 2, which drops the pending send task from the ConnectionManager
        // scheduler before dismissing.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogClickListener(2));
        // With both cancel paths off, the dialog closes only through its button or through code
        // that dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        findViewById(R.id.ic_back).setOnClickListener(new SettingClickListener(this, 0));
        findViewById(R.id.btnRefresh).setOnClickListener(new SettingClickListener(this, 1));

        sendRate = (Long) SettingsSPUtils.getObject("sendRate12", Long.class);

        configList = findViewById(R.id.rvCfgList);
        configList.setLayoutManager(new LinearLayoutManager(this));
        configList.setAdapter(adapter);

        final ConnectionManager connectionManager = ConnectionManager.getInstance();
        if (configListener != null) {
            // configListener stays registered until onDestroy removes it.
            connectionManager.listeners.add(configListener);
        }

        // Mode 5 resets the sync bar to zero, shows it, and starts a single stepping loop of
        // refreshTask.
        TRSettingActivity.this.runOnUiThread(new DelayedUpdater(this, 5));
        // 暂停链接管理
        LinkManager linkManager = LinkManager.getInstance();
        // It stays paused until onDestroy sets it back to false.
        linkManager.paused = true;
        // 请求参数设置
        TRSettingActivity.this.requestSettings();
    }

    @Override
    public final void onDestroy() {
        // All listeners this screen could have left on the shared ConnectionManager are removed,
        // so none of them calls into the finished activity.
        LinkManager.getInstance().paused = false;
        ConnectionManager manager = ConnectionManager.getInstance();
        if (statusListener != null) {
            manager.listeners.remove(statusListener);
        }
        if (responseListener != null) {
            manager.listeners.remove(responseListener);
        }
        if (configListener != null) {
            manager.listeners.remove(configListener);
        }
        super.onDestroy();
    }

    /**
     * Shows the progress dialog at zero and sends a device ping frame, passing statusListener as
     * the reply callback; called from onCreate and from the refresh button.
     */
    public final void requestSettings() {
        progressDialog.show();
        progressDialog.setProgress(0);
        DeviceAddress targetAddr = DeviceAddress.Remote_Control;
        DeviceAddress senderAddr = DeviceAddress.RC_Transmitter_Module_Crossfire_Tx;
        byte[] payload = new byte[6];
        payload[0] = DeviceAddress.Flight_controller.val();
        // 4 counts the bytes after it: the type, the two addresses and the checksum.
        payload[1] = 4;
        payload[2] = FrameType.Parameter_Ping_Devices.val();
        payload[3] = senderAddr.val();
        payload[4] = targetAddr.val();
        // The checksum is filled in last, once the bytes it is computed from are in place.
        payload[5] = (byte) Crc8.crc8(payload, 3);
        ConnectionManager.getInstance().send(new BasicFrame(payload), true, statusListener);
    }

    // 发射机参数设置列表类型判断
    public static boolean isTextType(ParameterType type) {
        // Five types count as text-like: TEXT_SELECTION, INFO, STRING, FOLDER and COMMAND. Any
        // other value, null included, gives false.
        if (type == ParameterType.TEXT_SELECTION) return true;
        else if (type == ParameterType.INFO) return true;
        else if (type == ParameterType.STRING) return true;
        else if (type == ParameterType.FOLDER) return true;
        else return type == ParameterType.COMMAND;
    }

}
