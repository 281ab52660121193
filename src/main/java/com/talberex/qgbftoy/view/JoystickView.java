/*
 * A touch joystick view that draws a background, four edge icons and a knob from drawables given
 * in XML attributes. onLayout turns the drawables into bitmaps sized by the view and the icon
 * ratio, then recenters the knob. onTouchEvent moves the knob under the finger, within a rectangle
 * inset by the knob's radius. onDraw paints everything at the stored positions. getNormalizedX and
 * getNormalizedY turn the knob position into values from 0 to 1 for callers. In throttle mode the
 * vertical value stays where it was released.
 */
package com.talberex.qgbftoy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talberex.qgbftoy.R;
import com.talberex.flightdisplay.util.DrawableUtils;

public class JoystickView extends View {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Any of these drawables may be null; its bitmap is then never built or drawn.
     */
    public final Drawable pointImage;
    public final Drawable backgroundImage;
    public final Drawable topImage;
    public final Drawable bottomImage;
    public final Drawable leftImage;
    public final Drawable rightImage;
    /**
     * Scale applied to the intrinsic size of the knob and of the four edge icons; the background
     * ignores it and fills the view.
     */
    public final float iconRatio;
    /**
     * Gap in pixels between each edge icon and its view edge.
     */
    public final float iconMarginOut;
    /**
     * Null when the icon color attribute is white, which leaves the icons and the knob untinted.
     */
    public final LightingColorFilter colorFilter;
    public final Paint paint;
    public Bitmap backgroundBitmap;
    public Bitmap pointBitmap;
    public Bitmap topBitmap;
    public Bitmap bottomBitmap;
    public Bitmap leftBitmap;
    public Bitmap rightBitmap;
    /**
     * Size recorded in onLayout; onDraw and the touch clamping position things by it.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Knob center in view pixels, set by onLayout and onTouchEvent.
     */
    public int posX;
    public int posY;
    /**
     * Rest position of the knob, half of the view size on each axis.
     */
    public int centerX;
    public int centerY;
    /**
     * Half of the larger side of each edge icon's bitmap, used to center that icon on the view's
     * middle line.
     */
    public int topHalfSize;
    public int bottomHalfSize;
    public int leftHalfSize;
    public int rightHalfSize;
    /**
     * Half of the knob bitmap's larger side. It keeps the knob inside the view and narrows the
     * normalized range.
     */
    public float pointRadius;
    /**
     * When true, a release recenters only X and leaves Y where the finger let go.
     */
    public boolean mThrottle;

    public JoystickView(final Context context) {
        this(context, null);
    }

    /**
     * defStyleAttr is ignored; attributes are read with no default style.
     */
    public JoystickView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        this(context, attrs);
    }

    public JoystickView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.posX = 0;
        this.posY = 0;
        this.centerX = 0;
        this.centerY = 0;
        this.mThrottle = false;
        final TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.JoystickView, 0, 0);
        try {
            this.pointImage = obtainStyledAttributes.getDrawable(R.styleable.JoystickView_jv_point_img);
            this.backgroundImage = obtainStyledAttributes.getDrawable(R.styleable.JoystickView_jv_bg_img);
            this.topImage = obtainStyledAttributes.getDrawable(R.styleable.JoystickView_jv_bg_top_img);
            this.bottomImage = obtainStyledAttributes.getDrawable(R.styleable.JoystickView_jv_bg_bottom_img);
            this.leftImage = obtainStyledAttributes.getDrawable(R.styleable.JoystickView_jv_bg_left_img);
            this.rightImage = obtainStyledAttributes.getDrawable(R.styleable.JoystickView_jv_bg_right_img);
            this.iconRatio = obtainStyledAttributes.getFloat(R.styleable.JoystickView_jv_iconRatio, 1.0f);
            final int color = obtainStyledAttributes.getColor(R.styleable.JoystickView_jv_iconColor, Color.WHITE);
            // getDimensionPixelSize rounds the size to whole pixels before it is stored as a
            // float.
            this.iconMarginOut = obtainStyledAttributes.getDimensionPixelSize(R.styleable.JoystickView_jv_iconMarginOut, 0);
            // White doubles as "no tint", so white cannot be chosen as an explicit tint.
            // LightingColorFilter(color, 0) multiplies each channel by the color.
            if (color != Color.WHITE) {
                this.colorFilter = new LightingColorFilter(color, 0);
            }
            else
                this.colorFilter = null;
        }
        finally {
            obtainStyledAttributes.recycle();
        }
        (this.paint = new Paint()).setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Maps posX from the knob's reachable span, pointRadius to width minus pointRadius, onto 0 to
     * 1. Example: width 200, radius 20 and posX 100 give 80 / 160 = 0.5. Before layout the width
     * is 0, so the center value 0.5 is returned rather than dividing by zero.
     */
    public float getNormalizedX() {
        float normalized;
        if (this.getWidth() == 0) {
            normalized = 0.5f;
        }
        else {
            normalized = constrainToRangeZeroOne((this.posX - this.pointRadius) / (this.getWidth() - this.pointRadius * 2.0f));
        }
        return normalized;
    }

    /**
     * Works like getNormalizedX but flipped, so the top of the travel gives 1 and the bottom gives
     * 0. Example: height 200, radius 20 and posY 20 give 1 - 0 / 160 = 1.
     */
    public float getNormalizedY() {
        float normalized;
        if (this.getHeight() == 0) {
            normalized = 0.5f;
        }
        else {
            normalized = constrainToRangeZeroOne(1.0f - (this.posY - this.pointRadius) / (this.getHeight() - this.pointRadius * 2.0f));
        }
        return normalized;
    }

    /**
     * Values below 0 become 0 and values above 1 become 1, so a position outside the knob's span
     * still gives an in-range result.
     */
    private float constrainToRangeZeroOne(final float value) {
        float constrained;
        if (value < 0.0f) {
            constrained = 0.0f;
        }
        else if (value > 1.0f) {
            constrained = 1.0f;
        }
        else {
            constrained = value;
        }
        return constrained;
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        // The icons' tint from the last frame is cleared so the background is drawn untinted.
        this.paint.setColorFilter(null);
        if (this.backgroundBitmap != null) {
            canvas.drawBitmap(this.backgroundBitmap, 0.0f, 0.0f, this.paint);
        }
        if (this.topBitmap != null) {
            // Once set, the filter stays on the paint for the rest of this frame, the knob
            // included; only the background is drawn before it.
            if (this.colorFilter != null) {
                this.paint.setColorFilter(this.colorFilter);
            }
            // The x position subtracts half of the bitmap's larger side from the middle; the icon
            // sits iconMarginOut below the top edge.
            canvas.drawBitmap(this.topBitmap, this.viewWidth / 2.0f - this.topHalfSize, this.iconMarginOut, this.paint);
        }
        if (this.bottomBitmap != null) {
            if (this.colorFilter != null) {
                this.paint.setColorFilter(this.colorFilter);
            }
            // The icon's top is its own height plus the margin above the bottom edge.
            canvas.drawBitmap(this.bottomBitmap, this.viewWidth / 2.0f - this.bottomHalfSize, this.viewHeight - this.bottomBitmap.getHeight() - this.iconMarginOut, this.paint);
        }
        if (this.leftBitmap != null) {
            if (this.colorFilter != null) {
                this.paint.setColorFilter(this.colorFilter);
            }
            canvas.drawBitmap(this.leftBitmap, this.iconMarginOut, this.viewHeight / 2.0f - this.leftHalfSize, this.paint);
        }
        if (this.rightBitmap != null) {
            if (this.colorFilter != null) {
                this.paint.setColorFilter(this.colorFilter);
            }
            // The icon is placed its own width plus the margin left of the right edge.
            canvas.drawBitmap(this.rightBitmap, this.viewWidth - this.rightBitmap.getWidth() - this.iconMarginOut, this.viewHeight / 2.0f - this.rightHalfSize, this.paint);
        }
        if (this.pointBitmap != null) {
            if (this.colorFilter != null) {
                this.paint.setColorFilter(this.colorFilter);
            }
            // The bitmap's corner is offset by pointRadius up and to the left, so the knob is
            // centered on posX, posY.
            canvas.drawBitmap(this.pointBitmap, this.posX - this.pointRadius, this.posY - this.pointRadius, this.paint);
        }
    }

    @Override
    public final void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a pass that changes the size recenters the stick and rescales the images; any other
        // pass (a neighbour's text changing) keeps the knob where the user holds it.
        if (!changed) return;
        this.viewWidth = right - left;
        this.viewHeight = bottom - top;
        // Puts the knob in the middle; centerX and centerY also anchor the clamping in
        // onTouchEvent.
        this.posX = (this.centerX = this.viewWidth / 2);
        this.posY = (this.centerY = this.viewHeight / 2);
        final float iconRatio = this.iconRatio;
        if (this.pointImage != null) {
            this.pointBitmap = DrawableUtils.toBitmapScaled(this.pointImage, iconRatio);
            // pointRadius has to be set before touches arrive, because clamping and normalizing
            // both subtract it.
            this.pointRadius = Math.max(this.pointBitmap.getWidth(), this.pointBitmap.getHeight()) / 2.0f;
        }
        if (this.backgroundImage != null) {
            // The background is stretched to the full view size rather than scaled by iconRatio.
            this.backgroundBitmap = DrawableUtils.toBitmap(this.backgroundImage, this.viewWidth, this.viewHeight);
            Math.max(this.backgroundBitmap.getWidth(), this.backgroundBitmap.getHeight());
        }
        if (this.topImage != null) {
            this.topBitmap = DrawableUtils.toBitmapScaled(this.topImage, iconRatio);
            this.topHalfSize = Math.max(this.topBitmap.getWidth(), this.topBitmap.getHeight()) / 2;
        }
        if (this.bottomImage != null) {
            this.bottomBitmap = DrawableUtils.toBitmapScaled(this.bottomImage, iconRatio);
            this.bottomHalfSize = Math.max(this.bottomBitmap.getWidth(), this.bottomBitmap.getHeight()) / 2;
        }
        if (this.leftImage != null) {
            this.leftBitmap = DrawableUtils.toBitmapScaled(this.leftImage, iconRatio);
            this.leftHalfSize = Math.max(this.leftBitmap.getWidth(), this.leftBitmap.getHeight()) / 2;
        }
        if (this.rightImage != null) {
            this.rightBitmap = DrawableUtils.toBitmapScaled(this.rightImage, iconRatio);
            this.rightHalfSize = Math.max(this.rightBitmap.getWidth(), this.rightBitmap.getHeight()) / 2;
        }
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent motionEvent) {
        // Touch coordinates are truncated to whole pixels.
        int posX = (int)motionEvent.getX();
        int posY = (int)motionEvent.getY();
        // Every other action, such as a down or a move, puts the knob under the finger before
        // clamping.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // On release the stick recenters; in throttle mode only horizontally
            if (this.mThrottle) {
                // posY keeps the release point, so in throttle mode the vertical value holds.
                posX = this.centerX;
            }
            else {
                posX = this.centerX;
                posY = this.centerY;
            }
        }
        // Each axis is clamped on its own, so the knob travels within a rectangle, not a circle.
        // Example: width 200, radius 20 gives maxOffsetX = 80, so x = 190 with center 100 becomes
        // 180.
        final double offsetX = Math.abs(posX - this.centerX);
        final double offsetY = Math.abs(posY - this.centerY);
        final float maxOffsetX = this.viewWidth / 2.0f - this.pointRadius;
        if (offsetX > maxOffsetX) {
            // Shrinks the offset to exactly maxOffsetX and keeps its sign, so the knob stops at
            // the edge of its travel on the finger's side.
            posX = (int)((posX - this.centerX) * maxOffsetX / offsetX + this.centerX);
        }
        final float maxOffsetY = this.viewHeight / 2.0f - this.pointRadius;
        if (offsetY > maxOffsetY) {
            // Example: height 300 and radius 20 give maxOffsetY 130, so y = 0 with center 150
            // becomes -150 * 130 / 150 + 150 = 20.
            posY = (int)((posY - this.centerY) * maxOffsetY / offsetY + this.centerY);
        }
        this.posX = posX;
        this.posY = posY;
        this.invalidate();
        // Returning true claims the gesture, so the view keeps getting the move and up events that
        // follow the down.
        return true;
    }

    public void setThrottle(final boolean mThrottle) {
        // Takes effect at the next release; the knob's current position is left unchanged.
        this.mThrottle = mThrottle;
    }
}
