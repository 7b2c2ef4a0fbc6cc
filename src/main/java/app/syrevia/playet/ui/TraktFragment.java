/*
 * Shows a six-column grid of watchlist entries, either TV or movie, chosen by the load extra of
 * the host activity's intent. onCreate picks the cursor mapper and title to match. setupRows then
 * installs the grid presenter, starts loader 1 and schedules the entrance transition. The loader
 * queries the matching content URI ordered by title, and onLoadFinished passes the cursor through
 * bindCursor into the adapter. Clicking a VideoItem card opens its details with a shared-element
 * transition, while selection changes do nothing.
 */
package app.syrevia.playet.ui;

import presenter.GridPresenter;
import presenter.VideoPresenterSelector;

import widget.VideoCardView;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.CursorObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.syrevia.playet.R;
import app.syrevia.playet.data.WatchContract;

import model.MovieCursorMapper;
import model.TvCursorMapper;
import model.VideoItem;

public class TraktFragment extends VerticalGridSupportFragment implements LoaderManager.LoaderCallbacks {
    /**
     * Created with the field, but its mapper is set in onCreate before setAdapter, so every row is
     * mapped as a TV or movie item before any cursor arrives.
     */
    private final CursorObjectAdapter rowsAdapter = new CursorObjectAdapter(new VideoPresenterSelector());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the load extra: a missing one gives null and equals throws. Any value other than
        // the TV one, movie included, picks the movie mapper and title.
        if (getActivity().getIntent().getStringExtra(TraktActivity.loadExtra).equals(TraktActivity.tvType)) {
            rowsAdapter.setMapper(new TvCursorMapper());
           setTitle(getString(R.string.trakt_tv_watchlist));
        } else {
            rowsAdapter.setMapper(new MovieCursorMapper());
           setTitle(getString(R.string.trakt_movie_watchlist));
        }
        setAdapter(rowsAdapter);
        // Prepared only on first creation; the matching start is still posted in setupRows either
        // way.
        if (savedInstanceState == null) {
            prepareEntranceTransition();
        }
        // Set up the grid, the loader and the item listeners
        setupRows();
    }

    private void setupRows() {
        VerticalGridPresenter presenter = new GridPresenter();
        presenter.setNumberOfColumns(6);
        setGridPresenter(presenter);
        // Load watch list
        getLoaderManager().initLoader(1, null, this);
        // Starts the transition 500 ms later on the thread that created the Handler, whether or
        // not the first load has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startEntranceTransition();
            }
        }, 500);
        setOnItemViewClickedListener(
                new TraktFragment.FragmentVideoClickListener());
        setOnItemViewSelectedListener(
                new TraktFragment.FragmentEmptySelectedListener());
    }

    public void bindCursor(Loader loader, Cursor cursor) {
        // Loader id 1, started in setupRows, is the only loader this fragment uses.
        if (loader.getId() == 1) {
            // A null cursor is ignored; an empty one empties the grid, since the loader closes the
            // previous cursor.
            if (cursor != null) {
                rowsAdapter.changeCursor(cursor);
            }
        }
    }

    /**
     * Drops the adapter's cursor when the loader's data is reset, so the grid stops reading it.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        // clear the watch list cursor
        rowsAdapter.changeCursor(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // hide the status bar in immersive mode
        try {
            // If the view is not available the exception is swallowed and the flags are simply not
            // set.
            getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception e) {}
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks type passes Object, so the result is cast to the Cursor a
        // CursorLoader delivers.
        bindCursor(loader, (Cursor) data);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Unlike onCreate, this checks for the extra first. With no extra, or a value that is
        // neither TV nor movie, no loader is built and null is returned.
        Loader ret = null;
        if (getActivity().getIntent().hasExtra(TraktActivity.loadExtra)) {
            if (getActivity().getIntent().getStringExtra(TraktActivity.loadExtra).equals(TraktActivity.tvType)) {
                // All columns, no filter, ordered by the title column.
                ret = new CursorLoader(
                        getActivity(),
                        WatchContract.WatchListUris.TV_CONTENT_URI,
                        null,
                        null,
                        null,
                        "title");
            } else if (getActivity().getIntent().getStringExtra(TraktActivity.loadExtra).equals(TraktActivity.movieType)) {
                ret = new CursorLoader(
                        getActivity(),
                        WatchContract.WatchListUris.MOVIE_CONTENT_URI,
                        null,
                        null,
                        null,
                        "title");
            }
        }
        return ret;
    }

    private final class FragmentVideoClickListener implements OnItemViewClickedListener {

        @Override
        public void onItemClicked(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row) {
            openDetails(itemViewHolder, item, rowViewHolder, row);
        }

        public void openDetails(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row) {
            // Only VideoItem entries open details; any other item is ignored.
            if (item instanceof VideoItem) {
                VideoItem video = (VideoItem) item;
                Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                intent.putExtra(
                        "Video",
                        video);
                // The card's main image is the shared element under the name hero; the cast
                // requires every card view to be a VideoCardView.
                Bundle bundle =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                                getActivity(),
                                        ((VideoCardView) itemViewHolder.view)
                                                .getMainImageView(),
                                "hero")
                                .toBundle();
                getActivity().startActivity(intent, bundle);
            }
        }
    }

    /**
     * Installed in setupRows as the selection listener; it takes no action on selection.
     */
    private final class FragmentEmptySelectedListener implements OnItemViewSelectedListener {

        @Override
        public void onItemSelected(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row) {
            ignoreSelection(itemViewHolder, item, rowViewHolder, row);
        }

        public void ignoreSelection(Presenter.ViewHolder itemViewHolder,
                                    Object item,
                                    RowPresenter.ViewHolder rowViewHolder,
                                    Row row) {
            // Just ignore selection
        }

    }
}
