/*
 * Builds the row with the base video mapping, then copies the row's release date into airDate, so
 * the item gets every base field plus the date.
 */
package model;

import android.database.Cursor;

/**
 * Maps a similar-title row (category_no -4 of the results) to a VideoItem, with its release date
 * as the air date the details header shows.
 */
public class RecommendationCursorMapper extends VideoCursorMapper {

    private int released;

    @Override
    protected void bindColumns(Cursor cursor) {
        super.bindColumns(cursor);
        released = cursor.getColumnIndex("release_date");
    }

    @Override
    protected Object bind(Cursor cursor) {
        VideoItem v = (VideoItem) super.bind(cursor);
        // An absent or null release_date gives "" here, not null.
        v.airDate = text(cursor, released);
        return v;
    }
}
