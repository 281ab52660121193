/*
 * Measures each frame's latency from frameStartNanos to the report call. About once a second it
 * pushes the count, total, max, min, average and the fast and slow percentages, in milliseconds,
 * to the main activity and then starts a new window.
 */
package app.util;

import android.view.View;

import com.talberex.app.activity.ActivityRef;
import com.talberex.app.activity.DelayedUpdater;
import com.talberex.app.activity.FrameStatsTask;
import com.talberex.app.activity.MainActivity;

public class LatencyStats {
    public long frameCount = 0;
    public long maxNanos = 0;
    public long minNanos = Long.MAX_VALUE;
    public long totalNanos = 0;
    public long fastCount = 0;
    public long slowCount = 0;
    
    public long lastReportNanos;
    public long frameStartNanos;
    public ActivityRef activity;

    public final void report() {
        if (activity != null) {
            // Posted on every call while an activity is attached, before the latency is taken.
            activity.activity.runOnUiThread(new DelayedUpdater(activity, 4));
            
            // 记录当前帧的结束时间
            long frameEndNanos = System.nanoTime();
            // Measured from frameStartNanos, which report never sets itself.
            long frameLatency = frameEndNanos - frameStartNanos;
            
            // 更新统计数据
            minNanos = Math.min(minNanos, frameLatency);
            maxNanos = Math.max(maxNanos, frameLatency);
            frameCount++;
            totalNanos += frameLatency;
            
            // 记录快帧和拖帧
            if (frameLatency < 1_000_000) {
                fastCount++;
            } else if (frameLatency > 2_000_000) {
                slowCount++;
            }
            
            // 每秒报告一次
            if (frameEndNanos - lastReportNanos > 1_000_000_000) {
                lastReportNanos = frameEndNanos;
                
                // 计算统计数据
                float total = totalNanos / 1000000f;
                float max = maxNanos / 1000000f;
                float min = minNanos / 1000000f;
                // frameCount is at least 1 here because it was just incremented; for example, 30
                // frames totalling 45,000,000 ns give a total of 45 ms and an average of 1.5 ms,
                // and 12 fast frames give 40%.
                float avg = totalNanos / 1000000f / frameCount;
                float fastPercent = fastCount * 100.0f / frameCount;
                float slowPercent = slowCount * 100.0f / frameCount;
                
                // 更新到UI
                ActivityRef ref = activity;
                MainActivity main = ref.activity;
                View logContainer = main.logPAContainer;
                // Statistics are posted only while the log container and the window are visible,
                // but the reset below runs either way.
                if (logContainer != null && logContainer.getVisibility() == View.VISIBLE
                        && main.getWindow().getDecorView().getVisibility() == View.VISIBLE) {
                    main.runOnUiThread(new FrameStatsTask(ref, frameCount, total, max, min, avg, fastPercent, slowPercent));
                }
                
                // 重置统计数据
                maxNanos = 0;
                // MAX_VALUE lets the next window's first latency become its minimum.
                minNanos = Long.MAX_VALUE;
                frameCount = 0;
                totalNanos = 0;
                fastCount = 0;
                slowCount = 0;
            }
        }
    }
}
