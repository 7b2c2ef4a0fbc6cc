/*
 * Creates fixed-size, focusable episode cards, with the long-click listener attached at creation.
 * On each bind it reads the episode's watched flag and stored progress from WatchDataRefresher,
 * keyed by show id, season and episode, to pick one status line. Unbind clears the card's video
 * and its Glide request, so a recycled card keeps nothing of the episode it showed.
 */
package presenter;

import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.Presenter;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.data.ProgressScale;
import app.syrevia.playet.data.WatchDataRefresher;

import com.bumptech.glide.Glide;

import model.VideoItem;

import widget.EpisodeCardView;

/**
 * Draws an episode as an EpisodeCardView: its still, "number. title", and its watch state
 * (watched, where it was stopped, or the air date), read when the card is bound.
 */
public class EpisodePresenter extends Presenter {

    /**
     * Read only when a card is created, so it must be set before the first card is made.
     */
    private View.OnLongClickListener longClickListener;

    public void setLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        EpisodeCardView card = new EpisodeCardView(parent.getContext());
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        card.setInfoVisibility(BaseCardView.CARD_REGION_VISIBLE_ALWAYS);
        card.setMainImageDimensions(parent.getResources().getDimensionPixelSize(R.dimen.details_episode_card_width),
                parent.getResources().getDimensionPixelSize(R.dimen.details_episode_card_height));
        card.setOnLongClickListener(longClickListener);
        return new ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        VideoItem episode = (VideoItem) item;
        EpisodeCardView card = (EpisodeCardView) viewHolder.view;
        card.setVideo(episode);
        // For example, episode 3 titled "Pilot" shows "3. Pilot".
        card.setTitleText(episode.episodeNumber + ". " + episode.title);
        // Element [0] is shown as a time and element [2] as a percent scaled by
        // ProgressScale.factor; element [1] is not read here.
        long[] progress = WatchDataRefresher.getEpisodeProgress(episode.parentId, episode.seasonNumber, episode.episodeNumber);
        String state;
        // Order matters: watched wins over a stored position, a position over a percent, and the
        // air date shows only when there is no progress at all.
        if (WatchDataRefresher.isEpisodeWatched(episode.parentId, episode.seasonNumber, episode.episodeNumber))
            state = "Watched";
        else if (progress[0] > 0)
            state = "Stopped at " + Utils.formatTime(progress[0]);
        else if (progress[2] > 0)
            state = (double) progress[2] / ProgressScale.factor + "% watched";
        else
            state = episode.airDate.isEmpty() ? "" : Utils.formatDate(episode.airDate);
        card.setContentText(state);
        Glide.with(card.getContext()).load(episode.cardImageUrl).placeholder(R.drawable.video_card_placeholder)
                .into(card.getMainImageView());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        EpisodeCardView card = (EpisodeCardView) viewHolder.view;
        // Clearing the video keeps a recycled card from holding the previous episode until its
        // next bind.
        card.setVideo(null);
        Glide.with(card.getContext()).clear(card.getMainImageView());
    }
}
