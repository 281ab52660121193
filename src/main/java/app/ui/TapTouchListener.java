/*
 * Turns a tap detected on a row into a toggle of that row's group in the expandable adapter, then
 * fires the view's click.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talberex.qgbftoy.adapter.ExpandableRecyclerViewAdapter;

public final class TapTouchListener implements View.OnTouchListener {
    public final ExpandableRecyclerViewAdapter adapter;
    public final GestureDetector detector;
    public final RecyclerView.ViewHolder holder;

    public TapTouchListener(ExpandableRecyclerViewAdapter adapter, GestureDetector detector,
                            RecyclerView.ViewHolder holder) {
        this.adapter = adapter;
        this.detector = detector;
        this.holder = holder;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        try {
            // onTouchEvent returns true when the detector's listener handles the event, such as a
            // tap.
            if (detector.onTouchEvent(motionEvent)) {
                adapter.toggleGroup(holder.getAdapterPosition());
                view.performClick();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every touch is consumed, so the view gets clicks only through performClick; exceptions
        // are printed and consumed too.
        return true;
    }
}
