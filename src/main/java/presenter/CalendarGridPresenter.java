/*
 * Adds to the leanback vertical grid a selection listener. On each child selection it unwraps the
 * ItemBridgeAdapter holder to the card's own view and hands that view to OnItemFocusedListener.
 * The grid view is kept from initializeGridViewHolder so the screen can change its alignment
 * later. getGridView returns null until the grid holder is created.
 */
package presenter;

import android.view.View;

import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The calendar grid. It keeps its grid view for alignment changes and reports each newly
 * selected (focused) card view.
 */
public class CalendarGridPresenter extends VerticalGridPresenter {

    public interface OnItemFocusedListener {
        void onItemFocused(View view);
    }

    private OnItemFocusedListener onItemFocusedListener;
    /**
     * Set in initializeGridViewHolder, and a later grid holder replaces it.
     */
    private VerticalGridView gridView;

    public CalendarGridPresenter(int focusZoomFactor, boolean useFocusDimmer) {
        super(focusZoomFactor, useFocusDimmer);
    }

    public void setOnItemFocusedListener(OnItemFocusedListener listener) {
        this.onItemFocusedListener = listener;
    }

    /**
     * @return False: selecting a card never opens it, only a click does
     */
    public boolean isSelectClickEnabled() {
        return false;
    }

    public VerticalGridView getGridView() {
        return gridView;
    }

    @Override
    protected void initializeGridViewHolder(ViewHolder vh) {
        super.initializeGridViewHolder(vh);
        gridView = vh.getGridView();
        // The listener field is read on each selection, so setOnItemFocusedListener can be called
        // before or after the grid exists.
        gridView.addOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                // child can be null when nothing is selected, and events are dropped while no
                // listener is set.
                if (child != null && onItemFocusedListener != null) {
                    onItemFocusedListener.onItemFocused(((ItemBridgeAdapter.ViewHolder) child).getViewHolder().view);
                }
            }
        });
    }
}
