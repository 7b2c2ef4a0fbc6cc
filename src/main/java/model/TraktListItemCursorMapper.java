/*
 * Lets the base mapper fill the joined title's columns, then overwrites the id, type and title
 * with the list item's own show* columns.
 */
package model;

import android.database.Cursor;

/**
 * Maps a row of the Trakt list items view (a traktlistitem row joined with its title's row) to a
 * VideoItem: the list item's own columns win over the joined ones (its title only when set).
 */
public class TraktListItemCursorMapper extends VideoCursorMapper {

    private int tmdbId, videoType, title;

    @Override
    protected void bindColumns(Cursor cursor) {
        super.bindColumns(cursor);
        // Each index is -1 when the view lacks the column, and text then turns it into "".
        tmdbId = cursor.getColumnIndex("showTmdbId");
        videoType = cursor.getColumnIndex("showVideoType");
        title = cursor.getColumnIndex("showTitle");
    }

    @Override
    protected Object bind(Cursor cursor) {
        VideoItem v = (VideoItem) super.bind(cursor);
        // tmdbId and videoType are replaced even when the list item's value is empty, so an absent
        // show* column leaves "" rather than the joined value.
        v.tmdbId = text(cursor, tmdbId);
        v.videoType = text(cursor, videoType);
        String own = text(cursor, title);
        // An empty showTitle keeps the joined title that super.bind set.
        if (!own.isEmpty()) v.title = own;
        return v;
    }
}
