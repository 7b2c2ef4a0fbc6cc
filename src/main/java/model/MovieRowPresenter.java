package model;

import android.database.Cursor;

/**
 * Maps a row of the movie watchlist (a watchList row joined with its movie) to a VideoItem.
 */
public class MovieRowPresenter extends VideoCursorMapper {

    @Override
    protected Object bind(Cursor cursor) {
        VideoItem v = (VideoItem) super.bind(cursor);
        v.videoType = "movie";
        return v;
    }
}
