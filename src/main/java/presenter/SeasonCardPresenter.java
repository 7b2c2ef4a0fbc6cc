/*
 * Turns each season VideoItem into a SeasonCardView for a leanback row. onCreateViewHolder builds
 * a focusable card with its info always shown and a fixed image size. onBindViewHolder fills in
 * the title, the episode count and the poster. onUnbindViewHolder detaches the item and clears the
 * image, so a recycled card shows nothing stale. The long-click listener is read only when a card
 * is created, so it must be set before the row creates its cards.
 */
package presenter;

import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.Presenter;

import app.syrevia.playet.R;

import com.bumptech.glide.Glide;

import model.VideoItem;

import widget.SeasonCardView;

/**
 * Draws a season of the details screen as a SeasonCardView: the season poster, its name and the
 * number of episodes aired.
 */
public class SeasonCardPresenter extends Presenter {

    private View.OnLongClickListener longClickListener;

    public void setLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        SeasonCardView card = new SeasonCardView(parent.getContext());
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        card.setInfoVisibility(BaseCardView.CARD_REGION_VISIBLE_ALWAYS);
        card.setMainImageDimensions(parent.getResources().getDimensionPixelSize(R.dimen.details_season_card_width),
                parent.getResources().getDimensionPixelSize(R.dimen.details_season_card_height));
        card.setSelected(false);
        card.setOnLongClickListener(longClickListener);
        return new ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        VideoItem season = (VideoItem) item;
        SeasonCardView card = (SeasonCardView) viewHolder.view;
        card.setVideo(season);
        // An empty title falls back to the number, so seasonNumber 2 gives "Season 2".
        card.setTitleText(season.title.isEmpty() ? "Season " + season.seasonNumber : season.title);
        card.setContentText(season.episodeCount + " episodes");
        Glide.with(card.getContext()).load(season.cardImageUrl).placeholder(R.drawable.video_card_placeholder)
                .into(card.getMainImageView());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        SeasonCardView card = (SeasonCardView) viewHolder.view;
        // Clearing the video lets SeasonsPresenter.getSelectedSeasonView skip cards that have been
        // recycled.
        card.setVideo(null);
        Glide.with(card.getContext()).clear(card.getMainImageView());
    }
}
