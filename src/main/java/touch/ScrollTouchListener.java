/*
 * Records the y of the first event seen in a gesture. On release it moves the grid's selection by
 * the rounded number of rows between that point and the release point, clamped to the item range.
 * It never consumes events, so the grid still scrolls as usual. Nothing happens on release unless
 * setRowHeight has been given a positive height.
 */
package touch;

import android.view.MotionEvent;
import android.view.View;

import androidx.leanback.widget.VerticalGridView;

/**
 * Touch scrolling for a leanback VerticalGridView of rows. A drag scrolls the grid as usual, but
 * the selection stays where it was, so on release the selection moves by as many rows as the
 * finger travelled (row height from setRowHeight) and the grid settles on that row.
 */
public class ScrollTouchListener implements View.OnTouchListener {

    private int rowHeight;
    private float startY = Float.NaN;

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The grid may see a drag only from its first move (the card took the down event).
        if (Float.isNaN(startY)) {
            startY = event.getY();
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP && rowHeight > 0) {
            VerticalGridView grid = (VerticalGridView) v;
            // Dragging up gives a positive count: startY 900, release 500 and rowHeight 300 give
            // round(1.33) = 1, one position further down the list.
            int rows = Math.round((startY - event.getY()) / rowHeight);
            if (rows != 0) {
                int last = grid.getAdapter().getItemCount() - 1;
                grid.setSelectedPositionSmooth(Math.max(0, Math.min(last, grid.getSelectedPosition() + rows)));
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Resetting on cancel as well means the next gesture starts from its own first event.
            startY = Float.NaN;
        }
        return false;
    }
}
