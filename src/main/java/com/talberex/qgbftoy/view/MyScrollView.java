/*
 * A ScrollView whose height can be capped by a maxHeight attribute. It grows with its content up
 * to that size and scrolls its content beyond it.
 */
package com.talberex.qgbftoy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.talberex.qgbftoy.R;

public class MyScrollView extends ScrollView
{
    /**
     * Cap in pixels. A value of 0 means no cap; it is the default and the value the one-argument
     * constructor leaves.
     */
    public int maxHeight;

    public MyScrollView(final Context context) {
        super(context);
    }

    public MyScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, R.styleable.MyScrollView);
        // getLayoutDimension also accepts match_parent and wrap_content. These come back negative,
        // so the positive check in onMeasure ignores them.
        this.maxHeight = obtainStyledAttributes.getLayoutDimension(R.styleable.MyScrollView_maxHeight, this.maxHeight);
        obtainStyledAttributes.recycle();
    }

    public MyScrollView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, R.styleable.MyScrollView);
        this.maxHeight = obtainStyledAttributes.getLayoutDimension(R.styleable.MyScrollView_maxHeight, this.maxHeight);
        obtainStyledAttributes.recycle();
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
        final int maxHeight = this.maxHeight;
        // With no positive cap, the parent's height spec is passed through unchanged.
        if (maxHeight > 0) {
            // This replaces the parent's height spec
            // entirely, so the view can be at most maxHeight tall even if the parent allows more.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
