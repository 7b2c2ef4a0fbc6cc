/*
 * Hands every item to one inner CardPresenter, which builds VideoCardViews from the selector's
 * current settings. showInfo, wideCards and the long-click listener are read when a card is
 * created, and wideCards is read again when a card is bound. They should be set before the row
 * builds its cards, because a later change reaches only new or rebound cards. Binding loads the
 * poster or the backdrop with Glide, and unbinding clears it.
 */
package presenter;

import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import app.syrevia.playet.R;

import com.bumptech.glide.Glide;

import model.VideoItem;

import widget.VideoCardView;

/**
 * Gives every VideoItem a poster card (VideoCardView).
 */
public class VideoPresenterSelector extends PresenterSelector {

    private boolean showInfo;
    private View.OnLongClickListener longClickListener;
    private final Presenter cardPresenter = new CardPresenter();

    /**
     * @param showInfo True shows title and year under the poster at all times, false only on focus
     */
    public void setShowInfo(boolean showInfo) {
        this.showInfo = showInfo;
    }

    /**
     * @param searchMode True for search results, where shows, movies and people mix in one row:
     *                   their titles show at all times
     */
    public void setSearchMode(boolean searchMode) {
        // Writes the same flag as setShowInfo, so whichever of the two is called last wins.
        this.showInfo = searchMode;
    }

    private boolean wideCards;

    /**
     * @param wideCards True draws each title by its backdrop in a wide card instead of its poster
     */
    public void setWideCards(boolean wideCards) {
        this.wideCards = wideCards;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        setOnLongClickListener(listener);
    }

    @Override
    public Presenter getPresenter(Object item) {
        // The item is not inspected: every item gets this one presenter, and binding casts it to
        // VideoItem.
        return cardPresenter;
    }

    private class CardPresenter extends Presenter {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            VideoCardView card = new VideoCardView(parent.getContext());
            card.setFocusable(true);
            card.setFocusableInTouchMode(true);
            // CARD_REGION_VISIBLE_ACTIVATED shows the title and year only while the card is
            // activated.
            card.setInfoVisibility(showInfo ? BaseCardView.CARD_REGION_VISIBLE_ALWAYS
                    : BaseCardView.CARD_REGION_VISIBLE_ACTIVATED);
            card.setMainImageDimensions(
                    parent.getResources().getDimensionPixelSize(wideCards ? R.dimen.video_card_wide_width : R.dimen.video_card_width),
                    parent.getResources().getDimensionPixelSize(wideCards ? R.dimen.video_card_wide_height : R.dimen.video_card_height));
            // A null listener leaves the card's own long-click handling as it is instead of
            // clearing it.
            if (longClickListener != null) card.setOnLongClickListener(longClickListener);
            return new ViewHolder(card);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            VideoItem video = (VideoItem) item;
            VideoCardView card = (VideoCardView) viewHolder.view;
            card.setVideo(video);
            card.setTitleText(video.title);
            card.setContentText(video.year);
            Glide.with(card.getContext())
                    .load(wideCards ? video.backdropUrl : video.cardImageUrl)
                    .placeholder(R.drawable.video_card_placeholder)
                    .into(card.getMainImageView());
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            VideoCardView card = (VideoCardView) viewHolder.view;
            // Dropping the video and clearing the Glide request keep a recycled card from showing
            // the previous title's image when a pending load finishes.
            card.setVideo(null);
            Glide.with(card.getContext()).clear(card.getMainImageView());
        }
    }
}
