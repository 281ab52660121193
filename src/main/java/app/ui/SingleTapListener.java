/*
 * Marks single taps as handled, so GestureDetector.onTouchEvent returns true for them.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        return true;
    }
}
