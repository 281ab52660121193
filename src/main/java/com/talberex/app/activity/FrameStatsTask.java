/*
 * Runnable carrying one precomputed set of frame timing statistics; when run, it appends them as a
 * timestamped line to MainActivity's log text and scrolls the log view down.
 */
package com.talberex.app.activity;

import java.util.Date;
import java.util.Locale;

public final class FrameStatsTask implements Runnable {
    public final ActivityRef holder;
    public final long frameCount;
    public final float totalTime;
    public final float maxTime;
    public final float minTime;
    public final float avgTime;
    public final float withinOneMsPercent;
    public final float overTwoMsPercent;

    public FrameStatsTask(ActivityRef holder, long frameCount, float totalTime, float maxTime, float minTime, float avgTime, float withinOneMsPercent, float overTwoMsPercent) {
        this.holder = holder;
        this.frameCount = frameCount;
        this.totalTime = totalTime;
        this.maxTime = maxTime;
        this.minTime = minTime;
        this.avgTime = avgTime;
        this.withinOneMsPercent = withinOneMsPercent;
        this.overTwoMsPercent = overTwoMsPercent;
    }

    @Override
    public final void run() {
        MainActivity activity = holder.activity;
        // Locale.CHINA keeps a dot as the decimal separator, and %% prints a literal percent sign,
        // so 12.5 appears as "12.50%".
        activity.logPA.append(String.format(Locale.CHINA, "%s 帧数:%d 耗时:%.2fms 最大:%.2fms 最小：%.2fms 平均:%.2fms 1ms内:%.2f%% 2ms以上:%.2f%%\n",
                activity.timeFormat.format(new Date()), frameCount, totalTime, maxTime, minTime, avgTime, withinOneMsPercent, overTwoMsPercent));
        // Scrolling after the append keeps the newest line in view.
        activity.avLogPA.fullScroll(android.view.View.FOCUS_DOWN);
    }
}
