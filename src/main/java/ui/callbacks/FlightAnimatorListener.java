/*
 * Update listener that copies an animator's current value into a field of a
 * PrimaryDisplayFlightView and redraws it, with kind choosing which field.
 */
package ui.callbacks;

import android.animation.ValueAnimator;

import com.talberex.qgbftoy.view.PrimaryDisplayFlightView;

public final class FlightAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final PrimaryDisplayFlightView view;
    public final int kind;

    public FlightAnimatorListener(PrimaryDisplayFlightView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // kind 0 drives heading and kind 1 drives rollAngle; the float cast needs the animator to
        // yield Float values, otherwise ClassCastException is thrown.
        switch (kind) {
            case 0:
                view.heading = (float) valueAnimator.getAnimatedValue();
                view.invalidate();
                break;

            case 1:
                view.rollAngle = (float) valueAnimator.getAnimatedValue();
                view.invalidate();
                break;

            default:
                // 动画值被读取但不再使用，仅重绘
                float value = (float) valueAnimator.getAnimatedValue();
                this.view.invalidate();
        }
    }
}
