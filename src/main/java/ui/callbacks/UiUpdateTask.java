package ui.callbacks;

import android.view.KeyEvent;

import app.ui.RequestHolder;

import com.talberex.app.activity.TRSettingActivity;
import com.talberex.qgbftoy.adapter.MyExpandRVAdapter;
import com.talberex.qgbftoy.bean.CfgChannel;
import com.talberex.qgbftoy.view.JoystickView;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one of two UI updates chosen by kind: 0 places a joystick knob from two channel values, any
 * other value refills the settings list adapter.
 */
public final class UiUpdateTask implements Runnable {
    public final KeyEvent.Callback target;
    public final Object first;
    public final Object second;
    public final int kind;

    public UiUpdateTask(KeyEvent.Callback target, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        Object callback = this.second;
        Object obj = this.first;
        switch (kind) {
            case 0 -> {
                JoystickView joystickView = (JoystickView) target;
                // 通道值 172..1811 映射到 0..1
                float xRatio = (((CfgChannel) obj).getChannelVal() - 172.0F) / 1639.0F;
                float yRatio = (((CfgChannel) callback).getChannelVal() - 172.0F) / 1639.0F;
                // Y is inverted, so ratio 1 puts the knob at pointRadius from the top edge; X runs
                // left to right, as getNormalizedX reads it back.
                joystickView.posX = (int)((joystickView.getWidth() - joystickView.pointRadius * 2.0F) * xRatio + joystickView.pointRadius);
                joystickView.posY = (int)((joystickView.getHeight() - 2.0F * joystickView.pointRadius) * (1.0f - yRatio) + joystickView.pointRadius);
                joystickView.invalidate();
            }

            default -> {
                TRSettingActivity tRSettingActivity = (TRSettingActivity) target;
                MyExpandRVAdapter myExpandRVAdapter = tRSettingActivity.adapter;
                ArrayList arrayList = (ArrayList) obj;
                ArrayList arrayList2 = (ArrayList) second;
                // An empty child list is allowed and means every group gets an empty child list;
                // otherwise the sizes must match.
                if (arrayList.size() != arrayList2.size() && arrayList2.size() != 0) {
                    throw new IllegalArgumentException("父长度与子长度不一致！");
                } else {
                    myExpandRVAdapter.groupList.clear();
                    myExpandRVAdapter.groupList.addAll(arrayList);
                    myExpandRVAdapter.dataList.clear();
                    myExpandRVAdapter.dataList.addAll(arrayList2);
                    myExpandRVAdapter.pendingList.clear();
                    int size2 = arrayList.size();
                    boolean flag = arrayList2.size() == 0;
                    // Loops over the group count, so with a non-empty child list each group pairs
                    // with the child list at the same index.
                    for (int i = 0; i < size2; i++) {
                        obj = myExpandRVAdapter.groupList.get(i);
                        callback = null;
                        List arrayList3;
                        if (flag) {
                            arrayList3 = new ArrayList();
                        } else {
                            arrayList3 = (List) myExpandRVAdapter.dataList.get(i);
                        }
                        myExpandRVAdapter.pendingList.add(new RequestHolder(1, obj, callback, arrayList3));
                    }
                    // visibleItems is rebuilt from pendingList only after every holder has been
                    // created.
                    myExpandRVAdapter.visibleItems.clear();
                    myExpandRVAdapter.visibleItems.addAll(myExpandRVAdapter.pendingList);
                    myExpandRVAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
