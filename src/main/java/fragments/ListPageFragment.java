/*
 * Turns the lists cursor into rows. Each unseen key gets a CursorObjectAdapter of cards, a ListRow
 * and its own items loader, whose cursors are swapped into that adapter. The keys and lists fields
 * are parallel, so the loader with id n feeds the adapter at index n - 1.
 */
package fragments;

import android.database.Cursor;
import android.os.Bundle;

import androidx.leanback.database.CursorMapper;
import androidx.leanback.widget.CursorObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import model.VideoCursorMapper;

import presenter.VideoPresenterSelector;

/**
 * A page whose rows are lists kept in the database: loader 0 gives one cursor row per list, and
 * each list then gets a row of cards filled by its own loader (id = row index + 1), so rows and
 * cards follow the tables as the sync services rewrite them. A list seen again adds no row. Keys
 * are numbers; a row's header id is its key.
 */
public abstract class ListPageFragment extends RowsPageFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Index i holds the key whose items loader has id i + 1.
     */
    private final List<String> keys = new ArrayList<>();
    private final List<CursorObjectAdapter> lists = new ArrayList<>();

    /** Loader of the lists, one cursor row per page row. */
    protected abstract Loader<Cursor> createListsLoader();

    /** Key the items of the list at the cursor's row are loaded with. */
    protected abstract String listKey(Cursor cursor);

    /** Header text of the list at the cursor's row. */
    protected abstract String listName(Cursor cursor);

    /** Loader of the items of one list. */
    protected abstract Loader<Cursor> createItemsLoader(String key);

    /** Header description of the list at the cursor's row, or null. */
    protected String listDescription(Cursor cursor) {
        return null;
    }

    /**
     * Called once per new list, so each adapter gets its own mapper.
     */
    protected CursorMapper createMapper() {
        return new VideoCursorMapper();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only loader 0 starts here; items loaders start as their lists arrive.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Items loaders read their key from the bundle built in onLoadFinished.
        return id == 0 ? createListsLoader() : createItemsLoader(args.getString("key"));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() != 0) {
            // Loader 3, for example, fills lists.get(2).
            lists.get(loader.getId() - 1).swapCursor(cursor);
            return;
        }
        for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
            String key = listKey(cursor);
            // A reload only appends new lists: a known key keeps its row and loader, and a list
            // gone from the cursor keeps its row.
            if (keys.contains(key)) continue;
            VideoPresenterSelector cards = new VideoPresenterSelector();
            cards.setShowInfo(true);
            cards.setOnLongClickListener(this::onCardLongClick);
            CursorObjectAdapter items = new CursorObjectAdapter(cards);
            items.setMapper(createMapper());
            keys.add(key);
            lists.add(items);
            // Long.parseLong needs a numeric key and throws NumberFormatException otherwise.
            HeaderItem header = new HeaderItem(Long.parseLong(key), listName(cursor));
            header.setDescription(listDescription(cursor));
            rows.add(new ListRow(header, items));
            Bundle args = new Bundle();
            args.putString("key", key);
            // lists.size() after the add is the new index plus one, matching the id rule.
            LoaderManager.getInstance(this).initLoader(lists.size(), args, this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the items cursor; a reset of loader 0 leaves the rows as they are.
        if (loader.getId() != 0) lists.get(loader.getId() - 1).swapCursor(null);
    }
}
