/*
 * Lets VideoCursorMapper build the item from the cursor's columns, then sets videoType to "movie"
 * on every row, whatever the cursor holds.
 */
package model;

import android.database.Cursor;

/**
 * Maps a row of the movie table (a movie's cached details), or of the movie watchlist (a watchList
 * row joined with its movie), to a VideoItem of type "movie".
 */
public class MovieCursorMapper extends VideoCursorMapper {

    @Override
    protected Object bind(Cursor cursor) {
        VideoItem video = (VideoItem) super.bind(cursor);
        video.videoType = "movie";
        return video;
    }
}
