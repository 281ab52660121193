/*
 * Draws a battery icon whose inner fill rises with a level from 0 to 100. The outline comes from
 * an image resource that setCharging swaps and tints. onMeasure fixes the view to a 17:22 box and
 * derives the inset and corner radius from its size. onDraw paints the rounded fill rectangle
 * under the image using those values. While charging, the fill is skipped and a different icon is
 * shown.
 */
package com.talberex.qgbftoy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.talberex.qgbftoy.R;

public class BatteryView extends AppCompatImageView {
    public final Paint paint;
    public final RectF rect;
    public int infillColor;
    public int borderColor;
    /**
     * Scales the fill's margin: each side of the fill keeps (internalSpacing + 1) * inset pixels
     * of gap.
     */
    public float internalSpacing;
    /**
     * Base margin in pixels, 6% of the measured size; zero until onMeasure runs.
     */
    public float inset;
    public float cornerRadius;
    /**
     * Percentage used as the fraction of the available fill height that is painted.
     */
    public int batteryLevel;
    public boolean charging;

    public BatteryView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
        this.rect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
        this.inset = 0.0f;
        this.cornerRadius = 0.0f;
        this.infillColor = Color.WHITE;
        this.borderColor = Color.BLACK;
        this.batteryLevel = 0;
        this.charging = false;
        this.internalSpacing = 0.5f;
        if (attrs != null) {
            final TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BatteryView, 0, 0);
            try {
                this.charging = obtainStyledAttributes.getBoolean(R.styleable.BatteryView_bv_charging, false);
                this.borderColor = obtainStyledAttributes.getColor(R.styleable.BatteryView_bv_borderColor, Color.BLACK);
                this.infillColor = obtainStyledAttributes.getColor(R.styleable.BatteryView_bv_infillColor, Color.WHITE);
                this.batteryLevel = obtainStyledAttributes.getInteger(R.styleable.BatteryView_bv_percent, 0);
                this.internalSpacing = obtainStyledAttributes.getFloat(R.styleable.BatteryView_bv_internalSpacing, 0.5f);
            }
            finally {
                obtainStyledAttributes.recycle();
            }
        }
        // FIT_XY stretches the outline image over the whole view, so it lines up with the fill,
        // which is computed from the same width and height.
        super.setScaleType(ImageView.ScaleType.FIT_XY);
        super.setImageResource(R.drawable.ic_battery);
        // The paint color is taken once here, so a later change to infillColor does not recolor
        // the fill.
        this.paint.setColor(this.infillColor);
        this.paint.setAntiAlias(true);
        // Without this the view may skip onDraw and the fill would never be painted.
        this.setWillNotDraw(false);
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        if (!this.charging) {
            // Fill level drawn from the bottom inside the battery outline
            final float insetFactor = this.internalSpacing + 1.0f;
            final float fillWidth = this.getWidth() - 2.0f * insetFactor * this.inset;
            // Example: height 220, inset 6, spacing 0.5 gives insetFactor = 1.5, so
            // (220 - 5 * 6) * 50 / 100 = 95 px of fill at 50%.
            final float fillHeight = (this.getHeight() - (insetFactor * 2.0f + 2.0f) * this.inset) * this.batteryLevel / 100.0f;
            final float fillLeft = insetFactor * this.inset;
            // The top edge is chosen so the bar's bottom sits insetFactor * inset above the view's
            // bottom.
            final float fillTop = this.getHeight() - insetFactor * this.inset - fillHeight;
            this.rect.set(fillLeft, fillTop, fillLeft + fillWidth, fillHeight + fillTop);
            canvas.drawRoundRect(this.rect, this.cornerRadius, this.cornerRadius, this.paint);
        }
        // The image is drawn after the fill, so the outline sits on top of it.
        super.onDraw(canvas);
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Keeps a 17:22 width to height ratio
        final int min = Math.min(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        // With min = 220, the width is 170 and the height is 220.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec((int)(min * 17.0f / 22.0f), View.MeasureSpec.EXACTLY);
        // Only the spec sizes are read; the parent's measure modes are not consulted.
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(min, View.MeasureSpec.EXACTLY);
        // Example: min 220 gives an inset and a corner radius of 13.2 px.
        this.inset = min * 0.06f;
        this.cornerRadius = this.inset;
        super.onMeasure(widthSpec, heightSpec);
    }

    public void setBatteryLevel(final int level) {
        int clampedLevel;
        if (level < 0) {
            clampedLevel = 0;
        }
        else {
            // Example: 150 is stored as 100, and -5 as 0.
            clampedLevel = Math.min(level, 100);
        }
        this.batteryLevel = clampedLevel;
        this.invalidate();
    }

    public void setCharging(final boolean charging) {
        this.charging = charging;
        // Swapping the image is not enough on its own: the tint is reapplied as well, using the
        // fill color while charging and the border color otherwise.
        this.setImageResource(this.charging ? R.drawable.ic_charging : R.drawable.ic_battery);
        if (this.charging) {
            this.setColorFilter(this.infillColor);
        }
        else {
            this.setColorFilter(this.borderColor);
        }
        this.invalidate();
    }
}
