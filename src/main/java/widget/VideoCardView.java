package widget;

import android.content.Context;

import androidx.leanback.widget.ImageCardView;

import model.VideoItem;

/**
 * Card of one title: the poster with the title and year below, and the item it shows.
 */
public class VideoCardView extends ImageCardView {

    private VideoItem video;

    public VideoCardView(Context context) {
        super(context);
    }

    public VideoItem getVideo() {
        return video;
    }

    public void setVideo(VideoItem video) {
        this.video = video;
    }
}
