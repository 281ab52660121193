/*
 * Animator end listener that redraws its PrimaryDisplayFlightView once the animation stops.
 */
package ui.callbacks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.talberex.qgbftoy.view.PrimaryDisplayFlightView;

public final class FlightAnimatorEndListener extends AnimatorListenerAdapter {
    public final PrimaryDisplayFlightView view;

    public FlightAnimatorEndListener(PrimaryDisplayFlightView view) {
        super();
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        // Forces one more draw after the default end handling has run.
        view.invalidate();
    }
}
