/*
 * Drives a touch RC-transmitter screen: it reads two joysticks, tab selectors, sliders and six
 * switches into a pooled ChannelData frame and streams frames over a USB serial link. onCreate
 * restores the saved orientation, send rate and 16-entry channel config, and tags each control
 * with its CfgChannel so buildRcFrame knows which frame index to write. openUsbDevice asks for
 * permission or probes the device, swaps the driver held by the ConnectionManager singleton, and
 * on state 1 calls startSending to restart the LinkManager sender thread at sendRate. onPause
 * writes the current frame values back into the saved config, and onDestroy tears down the driver
 * and sender.
 */
package com.talberex.app.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.talberex.qgbftoy.R;
import com.talberex.qgbftoy.bean.CfgChannel;
import com.talberex.qgbftoy.bean.CfgSerail;
import com.talberex.qgbftoy.dialog.SerialSelectDialog;
import com.talberex.flightdisplay.util.SettingsSPUtils;
import com.talberex.qgbftoy.view.BatteryView;
import com.talberex.qgbftoy.view.JoystickView;
import com.talberex.qgbftoy.view.PrimaryDisplayFlightView;
import frame.ChannelData;
import app.link.BufferPool;
import app.link.ConnectionManager;
import app.link.ConnectionType;
import app.link.LinkManager;
import app.link.ManagerHolder;
import app.link.RcSenderThread;
import app.link.SerialPortDriver;
import app.link.TaskThread;
import app.link.UsbDriver;
import app.link.UsbScanDevice;
import ui.callbacks.UiUpdateTask;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity {


    private static final String TAG = "MainActivity";
    /**
     * The same action string goes into the permission PendingIntent in openUsbDevice and into the
     * receiver filter in onCreate, so the permission result reaches usbReceiver.
     */
    private static final String  ACTION_USB_PERMISSION ="com.talberex.qgbftoy.USB_PERMISSION" ;

    /**
     * Static and bound to the main looper, so refreshTask always runs on the UI thread; onCreate,
     * onResume and startSending all post it here.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public ViewGroup channelContainer;

    public JoystickView rightJoystick;
    public JoystickView leftJoystick;

    /**
     * onCreate overwrites this with the saved "sendRate12" value (20 on first run) before any
     * sending starts; startSending passes it to RcSenderThread.
     */
    public long sendRate = 5; // 发送频率（Hz）
    public long lastBackPressTime = 0;

    public UsbDevice usbDevice;
    public UsbManager usbManager;
    public ProgressBar pbSync;

    public View leftLayout;
    public View batteryLayout;
    public View satelliteLayout;
    public View rightLayout;
    public TabLayout channel5;
    public SeekBar channel6;
    public SeekBar channel7;
    public TabLayout channel8;
    public TabLayout channel9;
    public TextView tvBatteryPercent;
    public TextView packetRateView;
    public TextView tvSatellite;
    public BatteryView batteryView;
    public FrameLayout logPAContainer;
    public ScrollView avLogPA;
    public ImageView close;
    public PrimaryDisplayFlightView primaryDisplayFlightView;

    public TextView logPA;

    public int mode = 0;

    public SerialSelectDialog settingsDialog;

    /**
     * Handed to the LinkManager timer and to SerialPortDriver, so both can reach this activity.
     */
    public final ActivityRef settingsListener = new ActivityRef(this);

    /**
     * Added to the ConnectionManager listeners only after a port opens with state 1; the teardown
     * in openUsbDevice and onDestroy clears those listeners again.
     */
    public final TelemetryFrameHandler channelListener = new TelemetryFrameHandler(this, 2);


    public TextView lqUpView;
    public TextView lqDownView;
    public TextView pwrUpView;
    public TextView tvFlyMode;
    public final DelayedUpdater refreshTask = new DelayedUpdater(this, 0);

    /**
     * Registered in onCreate and unregistered first thing in onDestroy.
     */
    public final UsbReceiver usbReceiver = new UsbReceiver(this);


    /**
     * Needs onCreate to have run, because every control is read through the CfgChannel in its tag
     * and a missing tag throws. Controls are written in order, so if two tags share an index the
     * later control wins.
     */
    public final ChannelData buildRcFrame() {
        // 1. 从对象池获取ChannelData实例（复用，避免重复创建）
        float leftY = leftJoystick.getNormalizedY();
        float leftX = leftJoystick.getNormalizedX();
        final float rightX = rightJoystick.getNormalizedX();
        final float rightY = rightJoystick.getNormalizedY();

        // A pooled frame may still hold old values, which is why the whole array is zeroed next;
        // any index that no control writes is sent as 0.
        ChannelData channelData = (ChannelData) BufferPool.packetPool.poll();
        if (channelData == null) {
            channelData = new ChannelData(); // 池中无可用对象时，新建实例
        }

        // 2. 重置所有通道为0
        int[] channels = channelData.channels;
        Arrays.fill(channels, 0);

        // 3. 摇杆通道映射（归一化值映射到172~1811）
        channels[0] = (int) (rightX * 1639 + 172);
        channels[1] = (int) (rightY * 1639 + 172);
        channels[2] = (int) (leftY * 1639 + 172);
        channels[3] = (int) (leftX * 1639 + 172);

// 开关通道（172/1811）
        channels[channel5.getSelectedTabPosition() == 1 ? ((CfgChannel) channel5.getTag()).getIndex() : ((CfgChannel) channel5.getTag()).getIndex()] = channel5.getSelectedTabPosition() == 1 ? 1811 : 172;

// 滑块通道（6、7，进度加172）
        channels[((CfgChannel) channel6.getTag()).getIndex()] = channel6.getProgress() + 172;
        channels[((CfgChannel) channel7.getTag()).getIndex()] = channel7.getProgress() + 172;

// 通道8（0=172,1=992,2=1811）
        channels[((CfgChannel) channel8.getTag()).getIndex()] =
                channel8.getSelectedTabPosition() == 0 ? 172 : channel8.getSelectedTabPosition() == 2 ? 1811 : 992;

// 通道9（0=172,1=992,2=1811）
        channels[((CfgChannel) channel9.getTag()).getIndex()] =
                channel9.getSelectedTabPosition() == 0 ? 172 : channel9.getSelectedTabPosition() == 2 ? 1811 : 992;
// 自定义开关通道（子视图数量为6时，选中为1811，否则172）

        if (channelContainer.getChildCount() == 6) {
            for (int i = 0; i < 6; i++) {
                SwitchMaterial switchMaterial = (SwitchMaterial) channelContainer.getChildAt(i);
                channels[((CfgChannel) switchMaterial.getTag()).getIndex()] = switchMaterial.isChecked() ? 1811 :  172;
            }
        }
        return channelData;
    }

    // 启动心跳和通道数据发送
    public final void startSending() {
        mainHandler.post(refreshTask);
        if (ConnectionManager.getInstance().state == 1)

            runOnUiThread(() -> pbSync.setVisibility(View.GONE));
        LinkManager.getInstance().stop();
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        connectionManager.scheduler.remove(connectionManager.retryTask);
        connectionManager.scheduler.enqueue(connectionManager.retryTask, connectionManager.heartbeat, 0L);

        LinkManager linkManager = LinkManager.getInstance();
        long rate = sendRate;
        // Stopping first halts any earlier sender before a fresh RcSenderThread is built with the
        // current rate and started.
        linkManager.stop();
        linkManager.timer.activity = settingsListener;
        linkManager.running = true;
        (linkManager.thread = new RcSenderThread(linkManager, rate)).start();
        long intervalMs = 1000 / sendRate;
    }

    /**
     * Without permission this method only sends the request and returns, and the result arrives as
     * the ACTION_USB_PERMISSION broadcast. With permission, only a device the default usb-serial
     * prober recognizes is treated as SERIAL; a probe that throws is logged and reported as
     * unsupported.
     */
    public final void openUsbDevice(UsbDevice device) {
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (manager.hasPermission(device)) {
            Log.e(TAG, "已有权限");

            ConnectionType connType = null;
            try {
                UsbSerialProber prober = UsbSerialProber.getDefaultProber();
                UsbSerialDriver drv = prober.probeDevice(device);
                if (drv != null) {
                    connType = ConnectionType.SERIAL;
                    leftLayout.setVisibility(View.VISIBLE);
                    rightLayout.setVisibility(View.VISIBLE);
                    channel5.setVisibility(View.VISIBLE);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (connType != null) {
                usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                usbDevice = device;
                // getObject is cast and dereferenced without a null check; with nothing saved it
                // gives a config with default fields.
                CfgSerail cfgSerail = (CfgSerail) SettingsSPUtils.getObject("SerialCFG12", CfgSerail.class);
                // A negative saved baud rate falls back to 420000: a stored -1 gives 420000, while
                // 115200 is used as is.
                int baudrate = cfgSerail.getBand() < 0 ? 420000 : cfgSerail.getBand();
                ConnectionManager connectionManager = ConnectionManager.getInstance();
                UsbManager serialManager = usbManager;
                int state;
                if (connType == ConnectionType.CH347CHIP || connType == ConnectionType.SERIAL) {
                    // The earlier driver, if any, is closed before the new one replaces it.
                    connectionManager.listeners.clear();
                    connectionManager.scheduler.remove(connectionManager.retryTask);
                    connectionManager.scheduler.remove(connectionManager.sendTask);
                    UsbDriver driver = connectionManager.driver;
                    if (driver != null) {
                        try {
                            driver.close(device);
                        } catch (Exception ignored) {
                        }
                    }
                    if (connType == ConnectionType.CH347CHIP) {
                        connectionManager.driver = new UsbScanDevice(device, baudrate);
                    } else {
                        connectionManager.driver = new SerialPortDriver(serialManager, device, baudrate, settingsListener);
                    }
                    // The new driver gets a holder that wraps the manager, then open() returns the
                    // state that is also stored on the manager; 1 means open.
                    connectionManager.driver.setManager(new ManagerHolder(connectionManager));
                    state = connectionManager.driver.open();
                    connectionManager.state = state;
                } else {
                    // Sentinel for a connection type with no driver; it fails the check below and
                    // shows the open-failure toast.
                    state = -10000;
                }
                if (state == 1) {
                    // 成功：注册listener并启动发送
                    if (channelListener != null) {
                        ConnectionManager.getInstance().listeners.add(channelListener);
                    }
                    // Listener first, then sending, so frames that arrive once the link starts
                    // already have a handler.
                    startSending();
                    runOnUiThread(() -> pbSync.setVisibility(View.VISIBLE));
                } else {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "端口打开失败", Toast.LENGTH_LONG).show());
                }

            } else
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "端口不支持", Toast.LENGTH_LONG).show());
        } else {
            Intent intent = new Intent(ACTION_USB_PERMISSION);
            intent.putExtra(UsbManager.EXTRA_DEVICE, device);
            intent.setPackage(getPackageName());
            // The package is set on the intent, so the broadcast goes only to this app;
            // FLAG_IMMUTABLE keeps the extras fixed once handed to the system.
            PendingIntent pi = PendingIntent.getBroadcast(this, 9999, intent, PendingIntent.FLAG_IMMUTABLE);
            manager.requestPermission(device, pi);
        }
    }

    /**
     * Shows or hides the telemetry views together: flight display, satellite, battery and
     * flight-mode text.
     */
    public final void setTelemetricLayoutVisible(boolean isvisible) {
        primaryDisplayFlightView.setVisibility(isvisible ? View.VISIBLE : View.GONE);
        satelliteLayout.setVisibility(isvisible ? View.VISIBLE : View.GONE);
        batteryLayout.setVisibility(isvisible ? View.VISIBLE : View.GONE);

        tvFlyMode.setVisibility(isvisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //1.设置全屏
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //2.设置屏幕方向
        Integer orientation = (Integer) SettingsSPUtils.getObject("screenOrientation12", Integer.class);
        if (orientation == null) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            SettingsSPUtils.saveObject(orientation, "screenOrientation12");
        }
        setRequestedOrientation(orientation);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        // Pads the root view by the system-bar insets, since edge-to-edge lets content draw under
        // the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // A missing send rate defaults to 20 and is saved; the value is read before any connection
        // can start.
        Long rate = (Long) SettingsSPUtils.getObject("sendRate12", Long.class);
        if (rate == null) {
            rate = 20L;
            SettingsSPUtils.saveObject(rate, "sendRate12");
        }
        sendRate = rate;

        pbSync = (ProgressBar) findViewById(R.id.pbSync);

        leftLayout = findViewById(R.id.layLeft);
        rightLayout = findViewById(R.id.layRight);

        //电池信息
        batteryLayout = findViewById(R.id.batteryLayout);
        batteryView = (BatteryView) findViewById(R.id.batteryView);
        tvBatteryPercent = (TextView) findViewById(R.id.tvBatteryPercent);

        //卫星信息布局
        satelliteLayout = findViewById(R.id.lSatellite);
        tvSatellite = (TextView) findViewById(R.id.tvSatellite);
        TextView tvSatelliteLQ = (TextView) findViewById(R.id.tvSatelliteLQ);

        findViewById(R.id.lDisArm);
        tvFlyMode = (TextView) findViewById(R.id.tvFlyMode);
        //模拟仪表
        primaryDisplayFlightView = (PrimaryDisplayFlightView) findViewById(R.id.pdfView);
        packetRateView = (TextView) findViewById(R.id.tvPaketRate);
        lqUpView = (TextView) findViewById(R.id.tvLQUp);
        lqDownView = (TextView) findViewById(R.id.tvLQDown);
        pwrUpView = (TextView) findViewById(R.id.tvPWRUp);

        //日志
        logPAContainer = (FrameLayout) findViewById(R.id.logPAContainer);
        avLogPA = (ScrollView) findViewById(R.id.logPALayout);
        close = (ImageView) findViewById(R.id.ivLogClose);
        logPA = (TextView) findViewById(R.id.logPA);
        close.setOnClickListener(v -> logPAContainer.setVisibility(View.GONE));

        channelContainer = (ViewGroup) findViewById(R.id.channelContainer);
        rightJoystick = (JoystickView) findViewById(R.id.joyViewRight);
        leftJoystick = (JoystickView) findViewById(R.id.joyViewLeft);
        leftJoystick.setThrottle(true);
        rightJoystick.setThrottle(false);

        channel5 = (TabLayout) findViewById(R.id.channel5);
        channel6 = (SeekBar) findViewById(R.id.channel6);
        channel7 = (SeekBar) findViewById(R.id.channel7);

        channel8 = (TabLayout) findViewById(R.id.channel8);
        channel9 = (TabLayout) findViewById(R.id.channel9);


        // A TypeToken keeps the generic List<CfgChannel> type so the stored JSON can be read back
        // as that list.
        Type type = new TypeToken<List<CfgChannel>>() {
        }.getType();
        List<CfgChannel> cfgChannelList = (List<CfgChannel>) SettingsSPUtils.getChannelConfig(type);
        // Everything below reads entries 0 to 15 by position, so a missing list or one of any
        // other size is rebuilt with defaults and saved.
        if (cfgChannelList == null || cfgChannelList.size() != 16) {
            cfgChannelList = new ArrayList<>();

            for (int i = 0; i < 16; i++) {
                if (i < 4) {
                    cfgChannelList.add(new CfgChannel(i, "摇杆" + (i + 1), 992));
                } else if (i == 4) {
                    cfgChannelList.add(new CfgChannel(i, "解锁5", 172));
                } else if (i < 7) {
                    // Index 7 falls into the final else branch and is named "开关8". Indexes 5 and 6
                    // default to 992, the middle, in frame values as onPause saves them.
                    cfgChannelList.add(new CfgChannel(i, "旋钮" + (i + 1), 992));
                } else if (i == 8) {
                    cfgChannelList.add(new CfgChannel(i, "三段开关8", 992));
                } else if (i == 9) {
                    cfgChannelList.add(new CfgChannel(i, "三段开关9", 992));
                } else {
                    cfgChannelList.add(new CfgChannel(i, "开关" + (i + 1), 992));
                }
            }
            SettingsSPUtils.saveObject(cfgChannelList, "channelConfig12");
        }

        // Entries 0 and 1 go to the right stick and entries 3 and 2 to the left stick; posting the
        // tasks puts them on each view's message queue instead of running them now.
        CfgChannel cfgChannelThr = cfgChannelList.get(0);
        CfgChannel cfgChannelYaw = cfgChannelList.get(1);
        CfgChannel cfgChannelPitch = cfgChannelList.get(2);
        CfgChannel cfgChannelRoll = cfgChannelList.get(3);

        rightJoystick.post(new UiUpdateTask(rightJoystick, cfgChannelThr, cfgChannelYaw, 0));
        leftJoystick.post(new UiUpdateTask(leftJoystick, cfgChannelRoll, cfgChannelPitch, 0));

        // 设置默认选择位置
        CfgChannel cfgChannel5 = cfgChannelList.get(4);

        channel5.setTag(cfgChannel5);
        int tabIndex;
        // A saved 1811 selects tab 1 and 172 selects tab 0; any other value selects tab 0 now and
        // again after 2000 ms.
        if (cfgChannel5.getChannelVal() == 1811) {
            tabIndex = 1;
        } else {
            if (cfgChannel5.getChannelVal() != 172) {
                mainHandler.postDelayed(() -> channel5.getTabAt(0).select(), 2000);
            }
            tabIndex = 0;
        }
        channel5.getTabAt(tabIndex).select(); // 选择该标签

        CfgChannel cfgChannel6 = cfgChannelList.get(5);
        // The max matches the 1639 span used in buildRcFrame; a saved 992 gives progress 820,
        // which buildRcFrame turns back into 992.
        channel6.setMax(1639);
        channel6.setProgress(cfgChannel6.getChannelVal() - 172);
        channel6.setTag(cfgChannel6);

        CfgChannel cfgChannel7 = cfgChannelList.get(6);
        channel7.setMax(1639);
        channel7.setProgress(cfgChannel7.getChannelVal() - 172);
        channel7.setTag(cfgChannel7);

        // channel8 takes list entry 7 and channel9 takes entry 8, so each writes whatever index
        // those entries carry.
        CfgChannel cfgChannel8 = cfgChannelList.get(7);
        CfgChannel cfgChannel9 = cfgChannelList.get(8);

        channel8.setTag(cfgChannel8);
        // 1811 selects tab 2, 992 tab 1 and 172 tab 0; any other value falls back to the middle
        // tab 1.
        TabLayout.Tab tab8 = channel8.getTabAt(cfgChannel8.getChannelVal() == 1811 ? 2 : cfgChannel8.getChannelVal() == 992 ? 1 : cfgChannel8.getChannelVal() == 172 ? 0 : 1);//172,992,1811
        tab8.select();
        channel9.setTag(cfgChannel9);
        TabLayout.Tab tab9 = channel9.getTabAt(cfgChannel9.getChannelVal() == 1811 ? 2 : cfgChannel9.getChannelVal() == 992 ? 1 : cfgChannel9.getChannelVal() == 172 ? 0 : 1);//172,992,1811
        tab9.select();
        //其他通道
        for (int i = 10; i < 16; i++) {
            CfgChannel cfgChannel = cfgChannelList.get(i);
            View switchLayout = LayoutInflater.from(this).inflate(R.layout.item_channel, channelContainer, false);
            SwitchMaterial switchMaterial = (SwitchMaterial) switchLayout.findViewById(R.id.swBtn);
            switchMaterial.setTag(cfgChannel);
            switchMaterial.setText(cfgChannel.getName());
            switchMaterial.setChecked(cfgChannel.getChannelVal() == 1811);
            channelContainer.addView(switchLayout);
        }
        channelContainer.invalidate(); // 强制重绘
        findViewById(R.id.btnSetting).setOnClickListener(new MainClickListener(this, 1));
        //4.处理USB插入事件
        Intent intent = getIntent();
        // A launch from a USB attach carries the device in EXTRA_DEVICE and is opened at once; any
        // other launch shows the port-selection dialog.
        if (intent != null) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null) {
                Toast.makeText(MainActivity.this, "发现设备:" + device.getDeviceName(), Toast.LENGTH_LONG).show();
                openUsbDevice(device);
            } else {
                MainActivity.this.showSettingsDialog();
            }
        } else {
            MainActivity.this.showSettingsDialog();
        }
        getOnBackPressedDispatcher().addCallback(new BackPressCallback(this));

        //4.处理数据显示
        Long mode = (Long) SettingsSPUtils.getObject("rcMode12", Long.class);
        // A missing "rcMode12" counts as mode 0, which shows the telemetry views.
        setTelemetricLayoutVisible(mode == null || mode == 0);

        new TaskThread(this, 2).start();

        // 6.注册USB权限及插拔广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // 动态注册
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 需要明确指定接收器导出状态
            registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(usbReceiver, filter);
        }

        // 7.开启定时器
        mainHandler.removeCallbacks(refreshTask);
        mainHandler.postDelayed(refreshTask, 2000);

    }


    /**
     * The dialog is created once and reused, and show() is skipped while it is already visible, so
     * repeated calls never stack dialogs.
     */
    public final void showSettingsDialog() {

        if (settingsDialog == null) {
            settingsDialog = new SerialSelectDialog(this, new ActivityRef(this));
        }
        if (!settingsDialog.isShowing()) {
            settingsDialog.show();
        }
    }


    @Override
    public final void onDestroy() {
        unregisterReceiver(usbReceiver);
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        UsbDevice device = usbDevice;
        connectionManager.listeners.clear();
        connectionManager.scheduler.remove(connectionManager.retryTask);
        connectionManager.scheduler.remove(connectionManager.sendTask);
        UsbDriver driver = connectionManager.driver;
        if (driver != null) {
            try {
                driver.close(device);
            } catch (Exception ignored) {
            }
        }
        LinkManager.getInstance().stop();
        super.onDestroy();
    }


    @Override
    public final void onPause() {
        super.onPause();
        CfgSerail cfgSerail = (CfgSerail) SettingsSPUtils.getObject("SerialCFG12", CfgSerail.class);
        if (cfgSerail.isusePhysicalStick()) {
            Type type = new TypeToken<List<CfgChannel>>() {
            }.getType();
            ChannelData channelData = buildRcFrame();
            List<CfgChannel> cfgChannelList = (List<CfgChannel>) SettingsSPUtils.getChannelConfig(type);
            for (CfgChannel cfgChannel : cfgChannelList) {
                int index = cfgChannel.getIndex();
                cfgChannel.setChannelVal(channelData.channels[index]);
            }
            SettingsSPUtils.saveObject(cfgChannelList, "channelConfig12");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        mainHandler.post(refreshTask);
        if (ConnectionManager.getInstance().state == 1)
            runOnUiThread(() -> pbSync.setVisibility(View.GONE));

    }


}
