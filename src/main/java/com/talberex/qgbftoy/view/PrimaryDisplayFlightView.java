/*
 * Draws a flight instrument face: a scaled plane bitmap in the centre, an upper arc with ticks and
 * triangle markers, a ladder of labelled horizontal lines driven by heading, and speed and
 * altitude tapes on either side. onLayout computes all geometry from the view size and posts a
 * redraw. That geometry includes the centre, dp-based lengths, tape rectangles and marker paths.
 * onDraw then combines it with the public fields speed, altitude, heading and rollAngle, so layout
 * must run before the first draw, because planeBitmap is only created there. The arc, its ticks,
 * the top marker and the ladder are drawn after rotating the canvas by rollAngle about the centre.
 * The plane, dot, bottom marker and tapes stay unrotated.
 */
package com.talberex.qgbftoy.view;

import ui.callbacks.FlightAnimatorEndListener;
import ui.callbacks.FlightAnimatorListener;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.talberex.qgbftoy.R;
import com.talberex.flightdisplay.util.DensityUtil;
import com.talberex.flightdisplay.util.DrawableUtils;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;

public class PrimaryDisplayFlightView extends View {

    public final Matrix planeMatrix = new Matrix();
    public int centerX;
    public int centerY;
    public final Matrix textMatrix = new Matrix();
    public Paint linePaint;
    public final int accentColor = Color.parseColor("#04FB06");
    public final int dimColor = Color.parseColor("#33777777");
    public Paint textPaint;
    public Paint secondaryPaint;
    /**
     * Amount added to a y coordinate so that the vertical middle of the text's glyph box lands on
     * that y; computed once in init from textPaint's metrics.
     */
    public float textOffset;
    public final RectF arcBounds = new RectF();
    public int longTickHalfLength;
    public int shortTickHalfLength;
    public float minorArcScale;
    public float majorArcScale;
    public final Path headingMarkerPath = new Path();
    /**
     * Static, so it is shared by every instance and filled only by the first init; it holds 72
     * values from -175 to 180 in steps of 5 and is walked as a circular list for ladder labels,
     * with 180 also standing for -180.
     */
    public static final ArrayList headingValues = new ArrayList<>();
    public Context context;
    public float heading;
    public float headingSpacing;
    /**
     * Scale for one dp as returned by DensityUtil, set in onLayout and multiplied into the fixed
     * tape offsets in onDraw.
     */
    public float density;
    public float arrowWidth;
    public final Path rollMarkerPath = new Path();
    public float rollAngle;
    public final Path speedPointerPath = new Path();
    public float speed;
    public float speedLabelWidth;
    public int speedMinorTickLength;
    public int speedMajorTickLength;
    public final RectF speedTapeBounds = new RectF();
    public float speedSpacing;
    public int speedSubTickLength;
    public final Path altitudePointerPath = new Path();
    public float altitude;
    public float altitudeLabelWidth;
    public int altitudeMinorTickLength;
    public int altitudeMajorTickLength;
    public int altitudeSubTickLength;
    public final RectF altitudeTapeBounds = new RectF();
    public float altitudeSpacing;
    public float dotRadius;
    public Bitmap planeBitmap;
    public Paint dotPaint;

    public PrimaryDisplayFlightView(Context context) {
        super(context);
        init(context);  // 初始化方法
    }
    public PrimaryDisplayFlightView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public PrimaryDisplayFlightView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    /**
     * Called by every constructor; it only prepares paints, text measures and the label list,
     * because sizes that depend on the view's dimensions are unknown until onLayout.
     */
    public final void init(Context context) {
        this.context = context;

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(accentColor);
        linePaint.setStrokeWidth(DensityUtil.dpToPxInt(this.context, 1));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(accentColor);
        textPaint.setTextSize(DensityUtil.dpToPxInt(context, 10));
        textPaint.setTextAlign(Paint.Align.CENTER);

        secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        secondaryPaint.setStyle(Paint.Style.FILL);
        secondaryPaint.setColor(dimColor);
        secondaryPaint.setTextSize(DensityUtil.dpToPxInt(context, 10));
        secondaryPaint.setTextAlign(Paint.Align.CENTER);

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // With, for example, top = -10 and bottom = 3, this gives 13/2 - 3 = 3.5, so drawing at y
        // + 3.5 centres the text vertically on y.
        textOffset = ((fontMetrics.bottom - fontMetrics.top) / 2) - fontMetrics.bottom;

        // Text is centre-aligned, so these widths are used in onDraw to shift the tape titles by
        // half their width and line them up with the tape bars.
        speedLabelWidth = textPaint.measureText("Speed");
        altitudeLabelWidth = textPaint.measureText("Altitude");

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(Color.WHITE);

        // 静态列表只填充一次
        if (PrimaryDisplayFlightView.headingValues.isEmpty()) {
            for (int i = -175; i <= 180; i += 5) {
                PrimaryDisplayFlightView.headingValues.add(i);
            }
        }

        // The three animators are grouped into one set that plays them together for 10 ms; each
        // update listener is given this view and an index 0, 1 or 2, and the set gets an end
        // listener.
        ValueAnimator headingAnimator = new ValueAnimator();
        ValueAnimator speedAnimator = new ValueAnimator();
        ValueAnimator altitudeAnimator = new ValueAnimator();
        AnimatorSet animatorSet = new AnimatorSet();
        headingAnimator.addUpdateListener(new FlightAnimatorListener(this, 0));
        speedAnimator.addUpdateListener(new FlightAnimatorListener(this, 1));
        altitudeAnimator.addUpdateListener(new FlightAnimatorListener(this, 2));

        animatorSet.setDuration(10);
        animatorSet.playTogether(headingAnimator, speedAnimator, altitudeAnimator);
        animatorSet.addListener(new FlightAnimatorEndListener(this));
    }

    /**
     * Relies on onLayout having run: planeBitmap, the paths, tape bounds and spacings are all
     * filled there, and planeBitmap is null before that.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制飞机轮廓
        canvas.drawBitmap(planeBitmap, this.planeMatrix, this.linePaint);

        // 绘制指示指标
        canvas.drawCircle(this.centerX, this.centerY - dotRadius, dotRadius, dotPaint);
        // Together with the dot just above the centre, this upward-pointing triangle under the top
        // of the arc is drawn before the canvas rotation, so it stays fixed while the arc turns
        // with roll; textPaint is used because its style is FILL.
        canvas.drawPath(this.rollMarkerPath, textPaint);

        // 绘制速度指标
        if (this.speed < 0) this.speed = 0;
        // Negative speed was clamped to zero just above, and the clamp writes back into the field,
        // so later reads also see zero.
        RectF speedRect = this.speedTapeBounds;
        // Because text is centre-aligned, subtracting half the label width places the word's right
        // edge 8 dp in from the tape's right side, over the bar.
        canvas.drawText("Speed", speedRect.right - (this.speedLabelWidth / 2) - 8 * density, speedRect.top - this.textOffset, this.textPaint);
        // 速度条
        float speedBarLeft = speedRect.right - 8 * density;
        // The bar stops 2 dp short of the tape's top and bottom edges.
        canvas.drawLine(speedBarLeft, speedRect.top + 2 * density, speedBarLeft, speedRect.bottom - 2 * density, this.linePaint);
        // 速度指针
        canvas.drawPath(this.speedPointerPath, this.linePaint);
        // 速度刻度
        int baseSpeedValue = ((int) Math.ceil(this.speed) / 5) * 5;
        // Example: speed 12.3 gives ceil 13, 13/5 = 2, base 10, offset 0.46; the 10 tick is drawn
        // 0.46 spacings below centre and the 15 tick 0.54 above, so the centre pointer reads 12.3.
        float speedOffset = (this.speed - baseSpeedValue) / 5;
        // speedSpacing is the pixel distance between ticks 5 units apart, so the fractional offset
        // is scaled by it; larger values are drawn higher because tickY subtracts.
        float speedYOffset = this.centerY + speedOffset * this.speedSpacing;
        float speedInterval = this.speedSpacing / 5;
        for (float i = -5 * speedInterval; i < 5 * speedInterval; i++) {
            float tickY = speedYOffset - i * speedInterval;
            boolean visibleSubTick = (baseSpeedValue + i > 0) && (tickY < speedRect.bottom) && (tickY > speedRect.top);
            if (visibleSubTick) {
                canvas.drawLine(speedBarLeft - this.speedSubTickLength, tickY, speedBarLeft, tickY, this.linePaint);
            }
        }
        // Eleven main ticks at 5-unit steps centred on the base value; negative values and ticks
        // outside the tape's vertical bounds are skipped.
        for (int i = -5; i <= 5; i++) {
            float tickY = speedYOffset - i * this.speedSpacing;
            int speedValue = baseSpeedValue + i * 5;
            boolean visibleMainTick = (speedValue >= 0) && (tickY < speedRect.bottom) && (tickY > speedRect.top);
            if (visibleMainTick) {
                // Multiples of 10 get the long tick and odd multiples of 5 the short one; every
                // visible main tick is labelled.
                float tickLength = (speedValue % 2 == 0) ? this.speedMajorTickLength : this.speedMinorTickLength;
                canvas.drawLine(speedBarLeft - tickLength, tickY, speedBarLeft, tickY, this.linePaint);
                String speedLabel = String.valueOf(speedValue);
                float textWidth = textPaint.measureText(speedLabel);
                // Centre-aligned text drawn one text width left of the long tick's end leaves half
                // a width of gap between the label's right edge and the tick.
                canvas.drawText(speedLabel, speedBarLeft - this.speedMajorTickLength - textWidth, tickY + this.textOffset, textPaint);
            }
        }

        // 绘制高度指标
        if (this.altitude < 0) this.altitude = 0;
        // Altitude mirrors the speed tape on the right side: the bar sits 8 dp in from the left
        // edge, ticks grow rightwards, and the title is left-aligned by adding half its width.
        RectF altitudeRect = this.altitudeTapeBounds;
        canvas.drawText("Altitude", altitudeRect.left + (this.altitudeLabelWidth / 2) + 8 * density, altitudeRect.top - this.textOffset, this.textPaint);
        // 高度条
        float altitudeBarLeft = altitudeRect.left + 8 * density;
        canvas.drawLine(altitudeBarLeft, altitudeRect.top + 2 * density, altitudeBarLeft, altitudeRect.bottom - 2 * density, this.linePaint);
        // 高度指针
        canvas.drawPath(this.altitudePointerPath, this.linePaint);
        // 高度刻度
        int baseAltitudeValue = ((int) Math.ceil(this.altitude) / 5) * 5;
        // Same rounding as speed: altitude 47.2 gives ceil 48, base 45, offset 0.44, so the 45
        // tick sits 0.44 altitudeSpacing below centre.
        float altitudeOffset = (this.altitude - baseAltitudeValue) / 5;
        float altitudeYOffset = this.centerY + altitudeOffset * this.altitudeSpacing;
        float altitudeInterval = this.altitudeSpacing / 5;
        for (float i = -5 * altitudeInterval; i < 5 * altitudeInterval; i++) {
            float tickY = altitudeYOffset - i * altitudeInterval;
            // Sub-ticks use the same stepping as the speed tape, with altitudeSpacing / 5 between
            // lines.
            boolean visibleSubTick = (baseAltitudeValue + i > 0) && (tickY < altitudeRect.bottom) && (tickY > altitudeRect.top);
            if (visibleSubTick) {
                canvas.drawLine(altitudeBarLeft, tickY, altitudeBarLeft + this.altitudeSubTickLength, tickY, this.linePaint);
            }
        }
        for (int i = -5; i <= 5; i++) {
            float tickY = altitudeYOffset - i * this.altitudeSpacing;
            int altitudeValue = baseAltitudeValue + i * 5;
            boolean visibleMainTick = (altitudeValue >= 0) && (tickY < altitudeRect.bottom) && (tickY > altitudeRect.top);
            if (visibleMainTick) {
                // Odd multiples of 5 get the short tick and no label; only multiples of 10 are
                // labelled.
                float tickLength = (altitudeValue % 2 == 0) ? this.altitudeMajorTickLength : this.altitudeMinorTickLength;
                canvas.drawLine(altitudeBarLeft, tickY, altitudeBarLeft + tickLength, tickY, this.linePaint);
                if (altitudeValue % 2 == 0) {
                    String altitudeLabel = String.valueOf(altitudeValue);
                    float textWidth = textPaint.measureText(altitudeLabel);
                    // Label centre sits one text width right of the long tick's end, mirroring the
                    // speed labels.
                    canvas.drawText(altitudeLabel, altitudeBarLeft + this.altitudeMajorTickLength + textWidth, tickY + this.textOffset, textPaint);
                }
            }
        }

        // 从这里开始按横滚角旋转
        canvas.rotate(this.rollAngle, centerX, this.centerY);

        // 绘制航向刻度
        canvas.drawArc(arcBounds, -150, 120, false, linePaint);
        // The canvas rotation just above is never undone and applies to everything after it; the
        // arc spans -150 to -30 degrees, centred on -90 at the top. The loop draws 25 ticks 5
        // degrees apart over that span.
        for (int i = 0; i <= 24; i++) {
            double angle = Math.toRadians(-150 + i * 5);
            // x and y are offsets of the tick's start point on the arc, using its horizontal and
            // vertical radii, which are equal here.
            double x = Math.cos(angle) * (arcBounds.width() / 2);
            double y = Math.sin(angle) * (arcBounds.height() / 2);

            float endX, endY;
            if (i % 2 == 0 && i != 12) {  // 偶数刻度画长线，正中的除外
                // The end point scales the arc point outward; with majorArcScale = 1 + 15 dp /
                // radius, a long tick reaches 15 dp beyond the arc, and a short one 7 dp.
                endX = (float) (centerX + (majorArcScale * x));
                endY = (float) (centerY + (majorArcScale * y));
            } else {
                endX = (float) (centerX + (minorArcScale * x));
                endY = (float) (centerY + (minorArcScale * y));
            }
            canvas.drawLine((float) (centerX + x), (float) (centerY + y), endX, endY, linePaint);
        }
        // Drawn after rotation, so this downward-pointing top marker turns with roll while the
        // fixed marker below it does not, and their offset shows the roll angle.
        canvas.drawPath(this.headingMarkerPath, linePaint);

        // 绘制偏航角刻度线
        float headingFloor = (float) Math.floor(this.heading);
        // Integer division truncates toward zero: heading 12.6 gives 12, then base 10, while -7.3
        // floors to -8 and then gives base -5, offset -2.3.
        int baseHeadingValue = ((int) headingFloor / 5) * 5;
        float headingOffset = this.heading - baseHeadingValue;
        float headingYOffset = this.centerY + headingOffset * this.headingSpacing;
        // Checked before the remap below; both -180 and 180 are even, so the result is the same
        // either way.
        boolean mainLine = (baseHeadingValue % 2 == 0);
        // The label list has no -180, so that base is looked up as 180.
        if (baseHeadingValue == -180) baseHeadingValue = 180;
        // indexOf gives -1 when the base is not in the list, that is outside -180 to 180.
        int middleValueIndex = headingValues.indexOf(baseHeadingValue);
        // The deque is a field reused every frame and cleared here, so no labels carry over
        // between draws.
        LinkedBlockingDeque<String> labelDeque = this.headingLabels;
        labelDeque.clear();
        labelDeque.add(String.valueOf(baseHeadingValue));
        // Two neighbours are added on each side, wrapping at the list ends: a base of 180 at index
        // 71 yields 170, 175, 180, -175, -170.
        for (int i = 0, prevIndex = middleValueIndex, nextIndex = middleValueIndex; i < 2; i++) {
            prevIndex--;
            if (prevIndex < 0) prevIndex = headingValues.size() - 1;
            nextIndex++;
            if (nextIndex >= headingValues.size()) nextIndex = 0;
            labelDeque.addFirst(String.valueOf(headingValues.get(prevIndex)));
            labelDeque.addLast(String.valueOf(headingValues.get(nextIndex)));
        }
        String[] labels = new String[labelDeque.size()];
        labels = labelDeque.toArray(labels);
        // labels runs from lowest at index 0 to highest at index 4, so higher values are drawn
        // above centre. Multiples of 10 always get the long line: when the base is one, lines at
        // plus or minus 10 are also long; otherwise the lines at plus or minus 5 are.
        if (mainLine) {
            // 绘制主刻度
            this.drawTickLabel(canvas, headingYOffset - (this.headingSpacing * 10), labels[4], this.longTickHalfLength);
            this.drawTickLabel(canvas, headingYOffset - (this.headingSpacing * 5), labels[3], this.shortTickHalfLength);
            this.drawTickLabel(canvas, headingYOffset, labels[2], this.longTickHalfLength);
            this.drawTickLabel(canvas, headingYOffset + (this.headingSpacing * 5), labels[1], this.shortTickHalfLength);
            this.drawTickLabel(canvas, headingYOffset + (this.headingSpacing * 10), labels[0], this.longTickHalfLength);
        } else {
            // 绘制次刻度
            this.drawTickLabel(canvas, headingYOffset - (this.headingSpacing * 10), labels[4], this.shortTickHalfLength);
            this.drawTickLabel(canvas, headingYOffset - (this.headingSpacing * 5), labels[3], this.longTickHalfLength);
            this.drawTickLabel(canvas, headingYOffset, labels[2], this.shortTickHalfLength);
            this.drawTickLabel(canvas, headingYOffset + (this.headingSpacing * 5), labels[1], this.longTickHalfLength);
            this.drawTickLabel(canvas, headingYOffset + (this.headingSpacing * 10), labels[0], this.shortTickHalfLength);
        }
    }

    /**
     * Recomputes all geometry on every layout pass, including reloading the plane drawable, and
     * ends by posting a redraw.
     */
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = right - left;
        int height = bottom - top;
        centerX = width / 2;
        centerY = height / 2;

        // 初始化常量
        density = DensityUtil.dpToPx(context, 1);
        // 准备飞机的位图
        Drawable planeDrawable = AppCompatResources.getDrawable(context, R.mipmap.ic_plane);
        // The bitmap takes the drawable's intrinsic size, which the matrix below depends on.
        planeBitmap = DrawableUtils.toBitmap(planeDrawable, planeDrawable.getIntrinsicWidth(), planeDrawable.getIntrinsicHeight());
        // 准备变换矩阵
        planeMatrix.reset();
        // 将飞机图片移到视图中央
        planeMatrix.setTranslate(centerX - (planeBitmap.getWidth() / 2f), centerY - (planeBitmap.getHeight() / 2f));
        // 缩小图标
        planeMatrix.postScale(0.45f, 0.45f, centerX, centerY);

        longTickHalfLength = DensityUtil.dpToPxInt(context, 32);
        shortTickHalfLength = DensityUtil.dpToPxInt(context, 22);
        // Pixels per unit on the ladder; the arc radius below is derived from it.
        headingSpacing = DensityUtil.dpToPxInt(context, 6);
        speedMajorTickLength = DensityUtil.dpToPxInt(context, 6);
        speedMinorTickLength = DensityUtil.dpToPxInt(context, 3);
        speedSubTickLength = DensityUtil.dpToPxInt(context, 2);
        altitudeMajorTickLength = DensityUtil.dpToPxInt(context, 6);
        altitudeMinorTickLength = DensityUtil.dpToPxInt(context, 3);
        altitudeSubTickLength = DensityUtil.dpToPxInt(context, 2);
        dotRadius = DensityUtil.dpToPxInt(context, 2);

        // The radius is 15 units of ladder spacing, 90 dp; the tapes use the same height so the
        // arc, ladder and tapes line up vertically.
        float arcLen = headingSpacing * 15;
        arcBounds.set(centerX - arcLen, centerY - arcLen, centerX + arcLen, centerY + arcLen);
        // Dividing the tick length by the radius turns it into a scale factor for the arc point;
        // for a radius of 270 px and 45 px for 15 dp, this gives 1 + 45/270 ≈ 1.17.
        majorArcScale = 1 + (DensityUtil.dpToPxInt(context, 15) / (arcBounds.width() / 2));
        minorArcScale = 1 + (DensityUtil.dpToPxInt(context, 7) / (arcBounds.width() / 2));

        // 生成路径
        double headingAngle = Math.toRadians(-90);
        // At -90 degrees headingX is about 0 and headingY equals minus the radius, which is the
        // top of the arc.
        double headingX = (arcBounds.width() / 2) * Math.cos(headingAngle);
        double headingY = (arcBounds.height() / 2) * Math.sin(headingAngle);
        float arrowLength = DensityUtil.dpToPx(context, 8);
        arrowWidth = DensityUtil.dpToPx(context, 9.24f);
        headingMarkerPath.reset();
        // The tip is 8 dp above the arc and the base 16 dp above, with a 9.24 dp base; that makes
        // an equilateral triangle pointing down at the arc.
        headingMarkerPath.moveTo((float) (centerX + headingX), (float) (centerY + headingY - arrowLength));
        headingMarkerPath.lineTo((float) (centerX + headingX + (arrowWidth / 2)), (float) (centerY + headingY - (arrowLength * 2)));
        headingMarkerPath.lineTo((float) (centerX + headingX - (arrowWidth / 2)), (float) (centerY + headingY - (arrowLength * 2)));
        headingMarkerPath.close();

        float markerHalfHypotenuse = DensityUtil.dpToPx(context, 8);
        float markerWidth = DensityUtil.dpToPx(context, 9.24f);
        rollMarkerPath.reset();
        // Same triangle mirrored below the arc top, pointing up; this one is drawn unrotated in
        // onDraw.
        rollMarkerPath.moveTo((float) (centerX + headingX), (float) (centerY + headingY + markerHalfHypotenuse));
        rollMarkerPath.lineTo((float) (centerX + headingX + (markerWidth / 2)), (float) (centerY + headingY + (markerHalfHypotenuse * 2)));
        rollMarkerPath.lineTo((float) (centerX + headingX - (markerWidth / 2)), (float) (centerY + headingY + (markerHalfHypotenuse * 2)));
        rollMarkerPath.close();

        float speedTapeWidth = DensityUtil.dpToPx(context, 42);
        // The speed tape is 42 dp wide and ends 22 dp left of the arc's bounding box; the altitude
        // tape is placed symmetrically on the right.
        float speedRectRight = centerX - arcLen - DensityUtil.dpToPx(context, 22);
        speedTapeBounds.set(speedRectRight - speedTapeWidth, centerY - arcLen, speedRectRight, centerY + arcLen);

        float altitudeRectLeft = centerX + arcLen + DensityUtil.dpToPx(context, 22);
        altitudeTapeBounds.set(altitudeRectLeft, centerY - arcLen, altitudeRectLeft + speedTapeWidth, centerY + arcLen);

        // Tape spacings are pixels per 5 units: 40 dp for speed and 20 dp for altitude.
        speedSpacing = DensityUtil.dpToPxInt(context, 40);
        altitudeSpacing = DensityUtil.dpToPxInt(context, 20);

        // 速度条上指向当前速度的三角形
        speedPointerPath.reset();
        // The tip lies on the bar, 8 dp in from the right edge, at the vertical middle, which is
        // centerY; the base is 2 dp from the edge and 6.92 dp tall, giving an equilateral triangle
        // pointing left.
        speedPointerPath.moveTo(speedTapeBounds.right - (6 * density) - (2 * density), speedTapeBounds.top + (speedTapeBounds.height() / 2));
        speedPointerPath.lineTo(speedTapeBounds.right - (2 * density), speedTapeBounds.top + (speedTapeBounds.height() / 2) + (6.92f * density / 2));
        speedPointerPath.lineTo(speedTapeBounds.right - (2 * density), speedTapeBounds.top + (speedTapeBounds.height() / 2) - (6.92f * density / 2));
        speedPointerPath.close();

        // 高度条上指向当前高度的三角形
        altitudePointerPath.reset();
        // Mirror of the speed pointer, with the tip on the altitude bar and pointing right.
        altitudePointerPath.moveTo(altitudeTapeBounds.left + (6 * density) + (2 * density), altitudeTapeBounds.top + (altitudeTapeBounds.height() / 2));
        altitudePointerPath.lineTo(altitudeTapeBounds.left + (2 * density), altitudeTapeBounds.top + (altitudeTapeBounds.height() / 2) + (6.92f * density / 2));
        altitudePointerPath.lineTo(altitudeTapeBounds.left + (2 * density), altitudeTapeBounds.top + (altitudeTapeBounds.height() / 2) - (6.92f * density / 2));
        altitudePointerPath.close();

        // Schedules invalidate on the view's message queue, so a draw follows each layout with the
        // new geometry.
        post(invalidateTask);
    }
    /**
     * Draws one ladder line centred horizontally and its value at both ends; it is called while
     * the canvas is rotated by rollAngle.
     */
    public final void drawTickLabel(Canvas canvas, float yOffset, String value, int halfLength) {
        float lineLeftX = centerX - halfLength;
        float lineRightX = centerX + halfLength;

        canvas.drawLine(lineLeftX, yOffset, lineRightX, yOffset, linePaint);

        float textWidth = textPaint.measureText(value);
        textMatrix.reset();
        // Rotating the text by -rollAngle cancels the canvas rotation, so the digits stay upright
        // on screen while their position follows the rotated line.
        textMatrix.setRotate(-rollAngle);
        // Centre-aligned text is placed one text width outside the line end and vertically centred
        // via textOffset.
        textMatrix.postTranslate(lineLeftX - textWidth, yOffset + textOffset);

        canvas.save();
        canvas.concat(textMatrix);
        canvas.drawText(value, 0, 0, textPaint);
        canvas.restore();
        // This save pairs with the final restore, so the second label's matrix does not leak into
        // later drawing.
        canvas.save();

        textMatrix.reset();
        textMatrix.setRotate(-rollAngle);
        textMatrix.postTranslate(lineRightX + textWidth, yOffset + textOffset);
        canvas.concat(textMatrix);
        canvas.drawText(value, 0, 0, textPaint);

        canvas.restore();
    }
    /**
     * A single reusable Runnable bound to this view, posted from onLayout.
     */
    public final Runnable invalidateTask = this::invalidate;
    /**
     * Scratch deque holding the five ladder labels for the current frame.
     */
    public final LinkedBlockingDeque<String> headingLabels = new LinkedBlockingDeque<>();
}
