/*
 * Collects the transmitter's parameter menu entry by entry. Each Parameter_Settings_Entry reply
 * cancels the pending resend and is stored by its index in paramsByIndex, with later chunks going
 * into the first entry's pages. It then triggers the next step: another chunk of the same index,
 * the next index, or, once the last index has arrived, grouping and display. requestIndex carries
 * the chunk number between replies and resets to 0 for each new index.
 */
package com.talberex.app.activity;

import android.util.Log;
import android.util.Pair;

import frame.Frame;
import app.link.ConnectionManager;
import app.link.PacketCallback;
import table.OutgoingFrame;
import table.ParamEntry;
import app.protocol.DeviceAddress;
import app.protocol.FrameType;
import app.protocol.ParameterType;
import ui.callbacks.UiUpdateTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// 参数菜单响应监听
public final class SettingsResponseListener extends PacketCallback {
    public final TRSettingActivity activity;
    /**
     * TreeMap keeps keys ascending, so both logging and grouping walk the indexes in order.
     */
    public final TreeMap<Integer, ParamEntry> paramsByIndex = new TreeMap<>();
    public int requestIndex = 0;

    public SettingsResponseListener(TRSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPacket(Frame frame) {
        if (frame.getType() == FrameType.Parameter_Settings_Entry) {
            // 收到响应后取消等待中的发送任务
            if (manager != null) {
                ConnectionManager connectionManager = manager.manager;
                connectionManager.scheduler.remove(connectionManager.sendTask);
            }
            ParamEntry entry = new ParamEntry(frame.raw);
            byte[] payload = entry.extPayload;
            // Byte 0 of the payload is the entry index, and byte 1 is the count of chunks still to
            // follow.
            byte index = payload[0];

            ParamEntry paramEntry = paramsByIndex.get((int) index);
            if (paramEntry != null) {
                // A later chunk of a known index is stored under its own chunk number, counted
                // from the chunks left in the first reply, beside the first entry. A repeated first
                // chunk (the reply to a resent request) is not stored again.
                int chunk = paramEntry.extPayload[1] - payload[1];
                // Example: the first reply has 2 left, so later replies with 1 and 0 left land in
                // pages 1 and 2.
                if (chunk > 0) paramEntry.pages.put(chunk, payload);
            } else {
                paramsByIndex.put((int) index, entry);
            }

            activity.progressDialog.setProgress(index);

            // With chunks still pending, the same index is requested again with the next chunk
            // number.
            if (payload[1] > 0) {
                OutgoingFrame request = OutgoingFrame.build(DeviceAddress.RC_Transmitter_Module_Crossfire_Tx, DeviceAddress.Remote_Control, index, ++requestIndex);
                ConnectionManager.getInstance().send(request, true, this);
            } else if (index >= settings.extPayload[settings.offset + 12]) {
                final ConnectionManager connectionManager = ConnectionManager.getInstance();
                connectionManager.listeners.remove(this);
                activity.progressDialog.dismiss();

                for (Map.Entry<Integer, ParamEntry> newEntry : paramsByIndex.entrySet()) {
                    Log.i("TRSettingActivity", "index:" + newEntry.getKey() + ", " + newEntry.getValue());
                }

                // Headers are top-level text-like entries whose parent byte 2 is 0. Each header
                // gets a child list of text-like entries whose parent byte matches its index, so
                // other types never appear.
                List<Pair<Integer, ParamEntry>> headers = new ArrayList<>();
                List<List<Pair<Integer, ParamEntry>>> children = new ArrayList<>();
                for (Map.Entry<Integer, ParamEntry> newEntry : paramsByIndex.entrySet()) {
                    ParamEntry value = newEntry.getValue();
                    // 当前参数是文本、信息、字符串、文件夹、命令类型
                    if (TRSettingActivity.isTextType(ParameterType.valueOf(value.extPayload[3]))) {
                        byte[] parentPayload = value.extPayload;
                        if (parentPayload[2] == 0) {
                            List<Pair<Integer, ParamEntry>> groupChildren = new ArrayList<>();
                            // 从头遍历寻找子节点
                            for (Map.Entry<Integer, ParamEntry> childEntry : paramsByIndex.entrySet()) {
                                ParamEntry entryValue = childEntry.getValue();
                                // 当前参数是文本、信息、字符串、文件夹、命令类型且父ID == 当前参数的ID
                                if (TRSettingActivity.isTextType(ParameterType.valueOf(entryValue.extPayload[3]))) {
                                    byte[] extPayload = entryValue.extPayload;
                                    byte parent = extPayload[2];
                                    if (parent != 0 && parent == parentPayload[0]) {
                                        groupChildren.add(Pair.create((int) extPayload[0], entryValue));
                                    }
                                }
                            }

                            // 子节点添加到分组中
                            children.add(groupChildren);
                            // 总结子节点数量并写入Header中
                            value.childCount = groupChildren.size();
                            // Header order follows the TreeMap's index order, and children at
                            // position i belong to the header at position i.
                            headers.add(Pair.create(newEntry.getKey(), value));
                        }
                    }
                }
                // UiUpdateTask mode 1 receives both lists on the UI thread for display.
                activity.runOnUiThread(new UiUpdateTask(activity, headers, children, 1));
            } else {
                // Moving on to the next index restarts chunk numbering at 0.
                requestIndex = 0;
                OutgoingFrame request = OutgoingFrame.build(DeviceAddress.RC_Transmitter_Module_Crossfire_Tx, DeviceAddress.Remote_Control, index + 1, requestIndex);
                ConnectionManager.getInstance().send(request, true, this);
            }
        }
    }
}
