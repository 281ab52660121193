/*
 * Runnable that applies a prepared UI change when run, with kind choosing both the work and the
 * types of target, first and second. Kind 0 treats target as a JoystickView and first and second
 * as the X and Y CfgChannel, moving the knob to match their values. Any other kind treats target
 * as a TRSettingActivity and first and second as group and child lists, rebuilding its expandable
 * adapter. Passing the wrong types for a kind fails with ClassCastException.
 */
package ui.callbacks;

import android.view.KeyEvent;

import app.ui.RequestHolder;

import com.talberex.app.activity.TRSettingActivity;
import com.talberex.qgbftoy.adapter.MyExpandRVAdapter;
import com.talberex.qgbftoy.bean.CfgChannel;
import com.talberex.qgbftoy.view.JoystickView;

import java.util.ArrayList;
import java.util.List;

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
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            // Example: width 200 and pointRadius 20 give posX = 160 * xRatio + 20, so value 172
            // lands at 20 and 1811 at 180, keeping the knob inside the view.
            case 0 -> {
                JoystickView joystickView = (JoystickView) target;
                // 通道值 172..1811 映射到 0..1
                float xRatio = (((CfgChannel) first).getChannelVal() - 172.0F) / 1639.0F;
                float yRatio = (((CfgChannel) second).getChannelVal() - 172.0F) / 1639.0F;
                // Y is inverted, so ratio 1 puts the knob at pointRadius from the top edge; X runs
                // left to right, as getNormalizedX reads it back.
                joystickView.posX = (int)((joystickView.getWidth() - joystickView.pointRadius * 2.0F) * xRatio + joystickView.pointRadius);
                joystickView.posY = (int)((joystickView.getHeight() - 2.0F * joystickView.pointRadius) * (1.0f - yRatio) + joystickView.pointRadius);
                joystickView.invalidate();
            }

            // Replaces the adapter's groups, children, pending holders and visible items, then
            // refreshes the whole list once.
            default -> {
                TRSettingActivity tRSettingActivity = (TRSettingActivity) target;
                MyExpandRVAdapter myExpandRVAdapter = tRSettingActivity.adapter;
                ArrayList groups = (ArrayList) first;
                ArrayList children = (ArrayList) second;
                // An empty child list passes with any group count; otherwise the counts must
                // match, so 3 groups with 2 child lists throws while 3 groups with 0 passes.
                if (groups.size() != children.size() && children.size() != 0) {
                    throw new IllegalArgumentException("父长度与子长度不一致！");
                } else {
                    myExpandRVAdapter.groupList.clear();
                    myExpandRVAdapter.groupList.addAll(groups);
                    myExpandRVAdapter.dataList.clear();
                    myExpandRVAdapter.dataList.addAll(children);
                    myExpandRVAdapter.pendingList.clear();
                    int groupCount = groups.size();
                    boolean noChildren = children.size() == 0;
                    for (int i = 0; i < groupCount; i++) {
                        first = myExpandRVAdapter.groupList.get(i);
                        second = null;
                        List groupChildren;
                        // With no children, dataList is empty and indexing it would throw, so each
                        // group gets its own new empty list.
                        if (noChildren) {
                            groupChildren = new ArrayList();
                        } else {
                            groupChildren = (List) myExpandRVAdapter.dataList.get(i);
                        }
                        // Each group yields one holder built from 1, the group, null and its child
                        // list, in group order.
                        myExpandRVAdapter.pendingList.add(new RequestHolder(1, first, second, groupChildren));
                    }
                    // visibleItems is rebuilt from pendingList only after every holder exists.
                    myExpandRVAdapter.visibleItems.clear();
                    myExpandRVAdapter.visibleItems.addAll(myExpandRVAdapter.pendingList);
                    myExpandRVAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
