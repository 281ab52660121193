/*
 * Handles clicks for the parameter list and the serial selection dialog. For a command, it builds
 * an 8-byte Parameter_Value_Write frame from the entry's parameter number, sends it ten times
 * straight through the driver, and posts a confirmation toast. For a serial choice, it reads the
 * checked USB device and the baud text from the dialog and checks both. It then saves the config,
 * opens the device and closes the dialog.
 */
package app.ui;

import app.link.ConnectionManager;
import param.CommandEntry;
import app.protocol.DeviceAddress;
import app.protocol.FrameType;
import app.util.Crc8;
import table.OutgoingFrame;
import table.ParamEntry;

import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.talberex.qgbftoy.adapter.MyExpandRVAdapter;
import com.talberex.qgbftoy.bean.CfgSerail;
import com.talberex.qgbftoy.dialog.SerialSelectDialog;
import com.talberex.flightdisplay.util.SettingsSPUtils;

/**
 * One click handler for two unrelated actions, chosen by the action code: 0 sends a parameter
 * command, anything else applies a serial port selection.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;
    public final Object data;

    public ActionClickListener(MyExpandRVAdapter adapter, ParamEntry holder, CommandEntry info) {
        this.action = 0;
        this.target = adapter;
        this.data = holder;
    }

    public ActionClickListener(int action, Object target, Object data) {
        this.action = action;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                ParamEntry holder = (ParamEntry) this.data;
                // The first byte of the entry's extended payload is used as the parameter number.
                byte par = holder.extPayload[0];
                DeviceAddress dest = DeviceAddress.RC_Transmitter_Module_Crossfire_Tx;
                DeviceAddress src = DeviceAddress.Remote_Control;
                // Frame layout: destination, length, type, extended dest and src, parameter, the
                // command step START that runs the command, crc.
                byte[] payload = new byte[]{DeviceAddress.Flight_controller.val(), (byte) (2 + 4), FrameType.Parameter_Value_Write.val(), dest.val(), src.val(), par, app.protocol.CommandStep.START.getVal(), 0};
                // checksum goes into the last byte
                payload[7] = (byte) Crc8.crc8(payload, 5);
                final OutgoingFrame msg = new OutgoingFrame(payload);
                // cb is null, so each of the ten sends goes straight to driver.send with no
                // listener or scheduler; length byte 6 gives 6 + 2 = 8 bytes, matching the array.
                for (int i = 0; i < 10; i++) ConnectionManager.getInstance().send(msg, false, null);
                // view.post shows the toast on the UI thread after the sends return.
                view.post(new FeedbackRunnable(0, view));
                break;
            }
            default: {
                CfgSerail entity = (CfgSerail) this.data;
                SerialSelectDialog dialog = (SerialSelectDialog) this.target;
                UsbDevice dev = null;
                int count = dialog.serialGroup.getChildCount();
                // Each child of serialGroup is cast to RadioButton, and the first checked one's
                // tag must be a UsbDevice.
                for (int i = 0; i < count; i++) {
                    RadioButton radio = (RadioButton) dialog.serialGroup.getChildAt(i);
                    if (radio.isChecked()) {
                        dev = (UsbDevice) radio.getTag();
                        break;
                    }
                }
                if (dev == null) {
                    Toast.makeText(dialog.getContext(), "请选择一个USB设备！", Toast.LENGTH_SHORT).show();
                } else {
                    String baudStr = dialog.baudEdit.getText().toString().trim();
                    // Empty or non-numeric baud text shows a toast and returns, leaving the dialog
                    // open and nothing saved.
                    if (baudStr.isEmpty()) {
                        Toast.makeText(dialog.getContext(), "请选择一个通信频率！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        entity.setBand(Integer.parseInt(baudStr));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(dialog.getContext(), "请输入正确的通信频率！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The config is stored under key SerialCFG12 before the device is opened.
                    SettingsSPUtils.saveObject(entity, "SerialCFG12");
                    dialog.presenter.activity.openUsbDevice(dev);
                    dialog.dismiss();
                }
                break;
            }
        }
    }
}
