/*
 * Extends ScrollTouchListener with tap detection. The first event of each gesture records the
 * start point, and an ACTION_UP closer to that point than the touch slop fires the tap listener.
 * Every event is still passed to the superclass, so scrolling keeps working alongside taps.
 */
package input;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import touch.ScrollTouchListener;

/**
 * The rows grid's touch scrolling (ScrollTouchListener, rows of setItemHeight pixels), which also
 * reports a tap: a touch released within the touch slop of where the grid first saw it.
 */
public class TouchTracker extends ScrollTouchListener {

    private View.OnClickListener tapListener;
    /**
     * NaN means no gesture is in progress; downY is only read once downX has been set.
     */
    private float downX = Float.NaN, downY;

    public void setOnTapListener(View.OnClickListener listener) {
        this.tapListener = listener;
    }

    public void setItemHeight(int height) {
        setRowHeight(height);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // As in ScrollTouchListener, the first event the grid sees marks where the touch began.
        if (Float.isNaN(downX)) {
            downX = event.getX();
            downY = event.getY();
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP && tapListener != null
                && Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
            tapListener.onClick(v);
        }
        // Reset on both up and cancel, so the next gesture records its own start point.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            downX = Float.NaN;
        }
        return super.onTouch(v, event);
    }
}
