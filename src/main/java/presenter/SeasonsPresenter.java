/*
 * Remembers the view holders of the seasons row and the episodes row as they are bound, telling
 * them apart by the presenter of each row's adapter. selectSeason and selectEpisode later use them
 * to move a row's selection to the item with a given number. selectSeason also records the season
 * number, which getSelectedSeasonView matches against the season cards currently laid out. A
 * selection asked for before its row is bound is dropped.
 */
package presenter;

import android.view.View;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.RowPresenter;

import model.VideoItem;

import widget.SeasonCardView;

/**
 * Draws the two top rows of a show's details: the seasons row (items drawn by SeasonCardPresenter)
 * and the episodes row. It keeps both rows so a season or an episode can be selected by number.
 */
public class SeasonsPresenter extends ListRowPresenter {

    private ViewHolder seasonsRow;
    private ViewHolder episodesRow;
    /**
     * Stays -1 until selectSeason is called, so no card can match before then.
     */
    private int selectedSeason = -1;

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
        super.onBindRowViewHolder(holder, item);
        // The presenter is asked for with a null item. A row whose cards come from
        // SeasonCardPresenter is the seasons row; any other row is stored as the episodes row,
        // replacing the one stored before.
        if (((ListRow) item).getAdapter().getPresenter(null) instanceof SeasonCardPresenter)
            seasonsRow = (ViewHolder) holder;
        else
            episodesRow = (ViewHolder) holder;
    }

    /** The shown card of the season last passed to selectSeason, null when it is not shown. */
    public SeasonCardView getSelectedSeasonView() {
        if (seasonsRow == null)
            return null;
        HorizontalGridView grid = seasonsRow.getGridView();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only attached children are scanned, so a season card that is off screen gives null.
            // Each child is unwrapped from the bridge adapter's holder to reach the card view.
            View card = ((ItemBridgeAdapter.ViewHolder) grid.getChildViewHolder(grid.getChildAt(i))).getViewHolder().view;
            if (card instanceof SeasonCardView && ((SeasonCardView) card).getVideo() != null
                    && ((SeasonCardView) card).getVideo().seasonNumber == selectedSeason)
                return (SeasonCardView) card;
        }
        return null;
    }

    public void selectSeason(int season) {
        selectedSeason = season;
        select(seasonsRow, season, false);
    }

    public void selectEpisode(int episode) {
        select(episodesRow, episode, true);
    }

    /**
     * Scans for the first item whose episode or season number equals number and selects it at the
     * same index. When no item matches, the selection is left unchanged.
     */
    private static void select(ViewHolder row, int number, boolean episode) {
        if (row == null)
            return;
        ObjectAdapter items = ((ListRow) row.getRow()).getAdapter();
        for (int i = 0; i < items.size(); i++) {
            VideoItem v = (VideoItem) items.get(i);
            if ((episode ? v.episodeNumber : v.seasonNumber) == number) {
                row.getGridView().setSelectedPosition(i);
                return;
            }
        }
    }
}
