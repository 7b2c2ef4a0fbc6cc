/*
 * Inflates each row from the debrid_item layout and wires its listeners once, at creation. On bind
 * it hands the DebridItem and this presenter's display type to the row, which draws itself.
 */
package presenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import app.syrevia.playet.R;

import model.DebridItem;
import widget.DebridItemView;

/**
 * Presents DebridItems as DebridItemView rows. A click on a row's status view counts as a click
 * on the row (the screen then sees the status focused), and a long press anywhere on the row
 * goes to the long-click listener.
 */
public class DebridCardPresenter extends Presenter {

    /**
     * Fixed for the presenter's lifetime and passed to every bind.
     */
    private final int displayType;
    private View.OnLongClickListener longClickListener;

    public DebridCardPresenter(int displayType) {
        this.displayType = displayType;
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        DebridItemView row = (DebridItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.debrid_item, parent, false);
        // Both the item and folder status views are wired on every row whichever kind it shows.
        // Both ids must exist in the layout, because findViewById's result is used unchecked.
        for (int id : new int[]{R.id.debrid_item_status, R.id.debrid_folder_status}) {
            View status = row.findViewById(id);
            status.setOnClickListener(v -> row.performClick());
            // The status views take their own clicks, so they get the long-click listener too. A
            // long press on them then behaves like one on the row.
            status.setOnLongClickListener(longClickListener);
        }
        // Like the status views, the row takes the listener set at creation, so
        // setLongClickListener must be called before rows are made.
        row.setOnLongClickListener(longClickListener);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((DebridItemView) viewHolder.view).bind((DebridItem) item, displayType);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
