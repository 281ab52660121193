/*
 * Sends the option picked in a list dialog as a parameter write. The tapped index becomes the
 * value byte, in the same 8-byte frame layout ActionClickListener fills with START. The frame is
 * sent ten times directly through the driver, followed by a toast asking for a refresh.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

import app.link.ConnectionManager;
import app.protocol.DeviceAddress;
import app.protocol.FrameType;
import app.util.Crc8;
import table.OutgoingFrame;

public final class CommandDialogListener implements DialogInterface.OnClickListener {
    public final int parameter;
    public final View view;

    public CommandDialogListener(int parameter, View view) {
        this.parameter = parameter;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int selection) {
        // selection is the item index, so item 2 writes value 2; the int parameter is truncated to
        // a byte.
        byte value = (byte) selection;
        DeviceAddress dest = DeviceAddress.RC_Transmitter_Module_Crossfire_Tx;
        DeviceAddress src = DeviceAddress.Remote_Control;
        byte[] payload = new byte[]{DeviceAddress.Flight_controller.val(), (byte) (2 + 4), FrameType.Parameter_Value_Write.val(), dest.val(), src.val(), (byte) parameter, value, 0};
        // checksum goes into the last byte
        payload[7] = (byte) Crc8.crc8(payload, 5);
        OutgoingFrame msg = new OutgoingFrame(payload);
        for (int i = 0; i < 10; i++) ConnectionManager.getInstance().send(msg, false, null);
        view.post(new FeedbackRunnable(1, view));
    }
}
