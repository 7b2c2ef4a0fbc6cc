/*
 * Shows the rows of an ObjectAdapter in a VerticalGridView taken from a subclass's layout. It does
 * this through one ItemBridgeAdapter that lives as long as the fragment and is set on each new
 * grid. The adapter's listener expands every row and hands it the stored click and selection
 * listeners, while the grid's selection listener moves the selected mark from row to row. The
 * selected position outlives the view, so a later onCreateView can restore it, and the view
 * references are dropped in onDestroyView.
 */
package app.syrevia.playet.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A rows fragment in the manner of leanback's RowsSupportFragment, with the layout and grid
 * chosen by the subclass: rows of an ObjectAdapter drawn by their RowPresenters in a
 * VerticalGridView, with the selected row tracked and item clicks and selections reported.
 */
public abstract class RowsGridFragment extends Fragment {

    /**
     * Created with the fragment rather than the view, so the adapter and its listener survive view
     * recreation and are reattached to each new grid.
     */
    private final ItemBridgeAdapter bridgeAdapter = new ItemBridgeAdapter();
    private ObjectAdapter adapter;
    private VerticalGridView gridView;
    /**
     * -1 means nothing has been selected yet; onCreateView restores only values of 0 or more.
     */
    private int selectedPosition = -1;
    /**
     * The bridge holder of the row currently marked selected, or null; it is cleared with the
     * view.
     */
    private ItemBridgeAdapter.ViewHolder selectedRow;
    private OnItemViewClickedListener clickedListener;
    private OnItemViewSelectedListener selectedListener;

    /** The grid of rows inside the inflated layout. */
    protected abstract VerticalGridView findGridViewFromRoot(View view);

    /** The layout inflated as this fragment's view. */
    protected abstract int getLayoutResourceId();

    public RowsGridFragment() {
        bridgeAdapter.setAdapterListener(new ItemBridgeAdapter.AdapterListener() {
            @Override
            public void onCreate(ItemBridgeAdapter.ViewHolder vh) {
                // Runs once per created holder, so rows made after a listener call still get the
                // current listeners.
                RowPresenter.ViewHolder row = rowOf(vh);
                row.setOnItemViewClickedListener(clickedListener);
                row.setOnItemViewSelectedListener(selectedListener);
            }

            @Override
            public void onAttachedToWindow(ItemBridgeAdapter.ViewHolder vh) {
                // Reapplied on every attach because a recycled holder may still carry the selected
                // state of the row it showed before; only the tracked selectedRow is drawn
                // selected.
                RowPresenter presenter = (RowPresenter) vh.getPresenter();
                presenter.setRowViewExpanded(vh.getViewHolder(), true);
                presenter.setRowViewSelected(vh.getViewHolder(), vh == selectedRow);
            }
        });
    }

    /**
     * Unwraps the RowPresenter's row holder from the bridge holder; the cast assumes every item is
     * drawn by a RowPresenter.
     */
    private static RowPresenter.ViewHolder rowOf(ItemBridgeAdapter.ViewHolder vh) {
        return ((RowPresenter) vh.getPresenter()).getRowViewHolder(vh.getViewHolder());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResourceId(), container, false);
        gridView = findGridViewFromRoot(view);
        gridView.setAdapter(bridgeAdapter);
        gridView.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                // Moving from row 2 to row 3 sets this to 3, unmarks row 2's holder and marks row
                // 3's; a null child only unmarks the old row.
                selectedPosition = position;
                if (selectedRow == child) {
                    return;
                }
                if (selectedRow != null) {
                    ((RowPresenter) selectedRow.getPresenter()).setRowViewSelected(selectedRow.getViewHolder(), false);
                }
                selectedRow = (ItemBridgeAdapter.ViewHolder) child;
                if (selectedRow != null) {
                    ((RowPresenter) selectedRow.getPresenter()).setRowViewSelected(selectedRow.getViewHolder(), true);
                }
            }
        });
        // Restores a position kept across onDestroyView or set while there was no view; it jumps
        // without animation.
        if (selectedPosition >= 0) {
            gridView.setSelectedPosition(selectedPosition);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these keeps no reference to a destroyed view, while selectedPosition stays for
        // the next view.
        gridView = null;
        selectedRow = null;
    }

    public VerticalGridView getVerticalGridView() {
        return gridView;
    }

    public void setAdapter(ObjectAdapter adapter) {
        this.adapter = adapter;
        bridgeAdapter.setAdapter(adapter);
    }

    public ObjectAdapter getAdapter() {
        return adapter;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position, boolean smooth) {
        // Stored first, so a call made while no view exists takes effect in the next onCreateView,
        // though without the smooth scroll.
        selectedPosition = position;
        if (gridView == null) {
            return;
        }
        if (smooth) {
            gridView.setSelectedPositionSmooth(position);
        } else {
            gridView.setSelectedPosition(position);
        }
    }

    /** Applies to rows already shown and to rows created later. */
    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        clickedListener = listener;
        forEachRow(row -> row.setOnItemViewClickedListener(listener));
    }

    public void setOnItemViewSelectedListener(OnItemViewSelectedListener listener) {
        selectedListener = listener;
        forEachRow(row -> row.setOnItemViewSelectedListener(listener));
    }

    private void forEachRow(java.util.function.Consumer<RowPresenter.ViewHolder> action) {
        // Visits only the grid's current child views and does nothing without a view; the stored
        // field still reaches rows made later.
        for (int i = 0; gridView != null && i < gridView.getChildCount(); i++) {
            action.accept(rowOf((ItemBridgeAdapter.ViewHolder) gridView.getChildViewHolder(gridView.getChildAt(i))));
        }
    }
}
