/*
 * A ListRowPresenter that gives every row's card grid the touch and key intercept listeners stored
 * here, and that re-ids the header's text view so it can be found by R.id.title. The listeners are
 * applied when a row view holder is initialized. They must therefore be set before rows are
 * created, and a later change reaches only new rows.
 */
package presenter;

import android.view.ViewGroup;

import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowPresenter;

import app.syrevia.playet.R;

/**
 * The search results row. Touches and keys on a row's card grid go first to the listeners set
 * here. The row header's text view carries the id title, so the screen can rewrite the header of
 * a row it already shows.
 */
public class VideoListRowPresenter extends ListRowPresenter {

    private BaseGridView.OnTouchInterceptListener touchListener;
    private BaseGridView.OnKeyInterceptListener keyListener;

    public VideoListRowPresenter() {
        setHeaderPresenter(new RowHeaderPresenter() {
            @Override
            public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
                Presenter.ViewHolder vh = super.onCreateViewHolder(parent);
                // Swaps the id from row_header to title, so a lookup by row_header no longer finds
                // this view.
                vh.view.findViewById(R.id.row_header).setId(R.id.title);
                return vh;
            }
        });
    }

    public void setMotionInterceptListener(BaseGridView.OnTouchInterceptListener listener) {
        touchListener = listener;
    }

    public void setKeyInterceptListener(BaseGridView.OnKeyInterceptListener listener) {
        keyListener = listener;
    }

    @Override
    protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
        super.initializeRowViewHolder(holder);
        BaseGridView grid = ((ViewHolder) holder).getGridView();
        grid.setOnTouchInterceptListener(touchListener);
        grid.setOnKeyInterceptListener(keyListener);
    }
}
