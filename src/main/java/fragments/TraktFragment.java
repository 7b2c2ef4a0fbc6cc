/*
 * Feeds ListPageFragment with one row per Trakt list, ordered by listRank, and with each row's
 * items filtered by the mode argument. Selections update the info panel through RowsPageFragment.
 * The exception is an empty list that has a description: it switches MainFragment to the details
 * panel, and showingDetails tracks that. Focusable row headers open the list, either in
 * TraktActivity or in TraktListActivity with the list's saved sort order.
 */
package fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.leanback.database.CursorMapper;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.syrevia.playet.data.TraktListContract;
import app.syrevia.playet.ui.TraktActivity;
import app.syrevia.playet.ui.TraktListActivity;

import model.TraktListItemCursorMapper;

/**
 * The Trakt page: one row per Trakt list (watchlist, collection, the user's and liked lists) in
 * list order. Mode 1 shows all items, 2 only shows, 3 only movies. An empty list shows its
 * description in MainFragment's details panel instead of the info panel.
 */
public class TraktFragment extends ListPageFragment {

    /**
     * Set by onItemSelected while MainFragment's details panel shows an empty list's description;
     * read through isShowingDetails.
     */
    private boolean showingDetails = false;

    /**
     * The framework recreates fragments through this constructor and restores the arguments set by
     * the other one.
     */
    public TraktFragment() {
    }

    /**
     * The mode is stored in the arguments so it survives recreation; openList and
     * createItemsLoader read it back.
     */
    public TraktFragment(int mode) {
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        setArguments(args);
    }

    /** Row headers take focus; a click opens the list (a watchlist of one type in TraktActivity). */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((ListRowPresenter) rows.getPresenter(null)).setHeaderPresenter(new RowHeaderPresenter() {
            @Override
            public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
                super.onBindViewHolder(viewHolder, item);
                // Making the header focusable lets it take focus and receive the click.
                viewHolder.view.setFocusable(true);
                // The item bound to a row header is the row itself, and its HeaderItem carries the
                // list's id and name.
                viewHolder.view.setOnClickListener(v -> openList(((Row) item).getHeaderItem()));
            }
        });
        // The header presenter is set before super.onCreate hands rows to the fragment, so the
        // very first binding already uses it.
        super.onCreate(savedInstanceState);
    }

    private void openList(HeaderItem header) {
        // Without a mode argument this falls back to 1, which shows all items.
        int mode = requireArguments().getInt("mode", 1);
        // For example, in mode 3 the header with id -2 opens TraktActivity loading "movie"; in
        // mode 1 the same header goes to TraktListActivity like any other list.
        if (header.getId() == -2 && mode > 1) {
            startActivity(new Intent(getActivity(), TraktActivity.class).putExtra(TraktActivity.loadExtra, mode == 2 ? "tv" : "movie"));
            return;
        }
        Intent intent = new Intent(getActivity(), TraktListActivity.class)
                .putExtra(TraktListActivity.listNameExtra, header.getName())
                .putExtra(TraktListActivity.listIdExtra, header.getId())
                .putExtra(TraktListActivity.listTypeExtra, mode);
        // Looks up the list's stored sortBy and sortHow by its traktId. Without a matching row,
        // the activity starts with no sort extras. The try block closes the cursor.
        try (Cursor c = requireContext().getContentResolver().query(TraktListContract.ListUris.CONTENT_URI,
                new String[]{"sortBy", "sortHow"}, "traktId = ? ", new String[]{Long.toString(header.getId())}, null)) {
            if (c.moveToFirst()) intent.putExtra(TraktListActivity.sortByExtra, c.getString(0)).putExtra(TraktListActivity.sortOrderExtra, c.getString(1));
        }
        startActivity(intent);
    }

    /**
     * @return True while the details panel shows the selected list's description
     */
    public boolean isShowingDetails() {
        return showingDetails;
    }

    @Override
    protected Loader<Cursor> createListsLoader() {
        // Loads every list with all its columns, sorted by listRank.
        return new CursorLoader(requireContext(), TraktListContract.ListUris.CONTENT_URI,
                null, null, null, "listRank");
    }

    @Override
    protected String listKey(Cursor cursor) {
        // The key is the list's traktId as text; createItemsLoader later uses it as its selection
        // argument.
        return cursor.getString(cursor.getColumnIndex("traktId"));
    }

    @Override
    protected String listName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("listName"));
    }

    @Override
    protected String listDescription(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("listDesc"));
    }

    @Override
    protected Loader<Cursor> createItemsLoader(String key) {
        int mode = requireArguments().getInt("mode", 1);
        // Mode 1 selects every item of the list; modes 2 and 3 add a showVideoType filter of "tv"
        // or "movie".
        return mode == 1
                ? new CursorLoader(requireContext(), TraktListContract.TraktListUris.LIST_ITEMS_URI, null,
                        "listTraktId = ? ", new String[]{key}, null)
                : new CursorLoader(requireContext(), TraktListContract.TraktListUris.LIST_ITEMS_URI, null,
                        "listTraktId = ?  AND showVideoType = ? ", new String[]{key, mode == 2 ? "tv" : "movie"}, null);
    }

    @Override
    protected CursorMapper createMapper() {
        return new TraktListItemCursorMapper();
    }

    @Override
    protected void onItemSelected(Object item, Row row) {
        // A null row, as when nothing is selected, gives no description.
        CharSequence description = row == null ? null : row.getHeaderItem().getDescription();
        // An empty list shows up as a null selected item on a row whose header has a description.
        boolean empty = item == null && description != null;
        // Nothing is sent when neither the new selection nor the current state involves the
        // details panel, so ordinary selections only reach the info panel.
        if (empty || showingDetails) {
            // Cleared before updateStatus(false, ..), which MainFragment ignores while it is set.
            showingDetails = false;
            main().updateStatus(empty, empty ? description.toString() : "");
            // Set only after updateStatus, so the flag matches the panel's new state.
            showingDetails = empty;
        }
        // Always called; for a null item, RowsPageFragment returns at once.
        super.onItemSelected(item, row);
    }
}
