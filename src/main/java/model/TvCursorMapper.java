/*
 * Builds the row with the base mapping, then always sets videoType to "tv". This overrides any
 * video_type value the row holds, including "".
 */
package model;

import android.database.Cursor;

/**
 * Maps a row of the tv table (a show's cached details), or of the TV watchlist (a watchList row
 * joined with its show), to a VideoItem of type "tv".
 */
public class TvCursorMapper extends VideoCursorMapper {

    @Override
    protected Object bind(Cursor cursor) {
        VideoItem video = (VideoItem) super.bind(cursor);
        video.videoType = "tv";
        return video;
    }
}
