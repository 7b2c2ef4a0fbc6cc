/*
 * An ImageCardView carrying its VideoItem, whose selected state can be pinned on with
 * setKeepSelected.
 */
package widget;

import android.content.Context;

import androidx.leanback.widget.ImageCardView;

import app.syrevia.playet.R;

import model.VideoItem;

/**
 * Card of one season. With keepSelected set it keeps its selected look while focus is elsewhere,
 * so the season whose episodes are shown stays marked.
 */
public class SeasonCardView extends ImageCardView {

    private VideoItem video;
    private boolean keepSelected;

    public SeasonCardView(Context context) {
        super(context);
    }

    public VideoItem getVideo() {
        return video;
    }

    public void setVideo(VideoItem video) {
        this.video = video;
    }

    /**
     * Takes effect at the next setSelected call; until then the card's current look stays as it
     * is.
     */
    public void setKeepSelected(boolean keepSelected) {
        this.keepSelected = keepSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        // With keepSelected set, a deselect still leaves the card selected, and the info area
        // colour then follows the resulting state, not the argument.
        super.setSelected(selected || keepSelected);
        setInfoAreaBackgroundColor(getResources().getColor(isSelected() ? R.color.details_card_selected
                : R.color.details_card_background, null));
    }
}
