package model;

import android.database.Cursor;

/**
 * Maps a row of the TV watchlist (a watchList row joined with its show) to a VideoItem.
 */
public class TvRowPresenter extends VideoCursorMapper {

    @Override
    protected Object bind(Cursor cursor) {
        VideoItem v = (VideoItem) super.bind(cursor);
        v.videoType = "tv";
        return v;
    }
}
