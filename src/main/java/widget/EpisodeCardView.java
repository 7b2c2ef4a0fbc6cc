/*
 * An ImageCardView that also keeps the VideoItem it shows, so code holding the card can read the
 * item back through getVideo.
 */
package widget;

import android.content.Context;

import androidx.leanback.widget.ImageCardView;

import model.VideoItem;

/**
 * Card of one episode: its still, "number. title", and below it the watch state.
 */
public class EpisodeCardView extends ImageCardView {

    private VideoItem video;

    public EpisodeCardView(Context context) {
        super(context);
    }

    public VideoItem getVideo() {
        return video;
    }

    public void setVideo(VideoItem video) {
        this.video = video;
    }
}
