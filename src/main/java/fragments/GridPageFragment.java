/*
 * Supplies the queries behind a list page for one video type: the distinct categories become lists
 * keyed by category number, and each category's items become its cards. Back first returns a row
 * to its first card.
 */
package fragments;

import android.database.Cursor;

import androidx.leanback.widget.ListRowPresenter;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.syrevia.playet.data.VideoContract;

/**
 * A page of one video type ("tv" or "movie"): the grid of its home lists (Trakt, TMDb, airing
 * today or upcoming) that FetchVideoService writes, one row per category in category order.
 */
public abstract class GridPageFragment extends ListPageFragment {

    /** "tv" or "movie". */
    protected abstract String videoType();

    @Override
    protected Loader<Cursor> createListsLoader() {
        // DISTINCT on the first projected column yields one row per category and number pair,
        // ordered by category_no.
        return new CursorLoader(requireContext(), VideoContract.VideoEntry.LIST_URI,
                new String[]{"DISTINCT category", "category_no"}, "video_type = ? ",
                new String[]{videoType()}, "category_no");
    }

    @Override
    protected String listKey(Cursor cursor) {
        // The number comes back as text, and ListPageFragment parses it into the header id.
        return cursor.getString(cursor.getColumnIndex("category_no"));
    }

    @Override
    protected String listName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("category"));
    }

    @Override
    protected Loader<Cursor> createItemsLoader(String key) {
        // No sort order is given, so the cards come in the provider's default order.
        return new CursorLoader(requireContext(), VideoContract.VideoEntry.LIST_URI, null,
                "video_type = ?  AND category_no = ? ", new String[]{videoType(), key}, null);
    }

    /**
     * Back inside the grid: to the first card of the row, then as a page of rows.
     */
    @Override
    public void handleBack() {
        ListRowPresenter.ViewHolder row = (ListRowPresenter.ViewHolder) getRowViewHolder(getSelectedPosition());
        // On the fifth card (position 4), back moves to card 0; a second back, or a null row, goes
        // to the superclass.
        if (row != null && row.getSelectedPosition() > 0) row.getGridView().setSelectedPositionSmooth(0);
        else super.handleBack();
    }
}
