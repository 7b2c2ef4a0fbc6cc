/*
 * Looks up column indexes once per cursor in bindColumns, then builds an Actor for each row in
 * bind, using VideoCursorMapper.text for the text columns.
 */
package model;

import android.database.Cursor;

import androidx.leanback.database.CursorMapper;

/**
 * Maps a cast row of a title (the actor table) to an Actor; order is the row's sortOrder.
 */
public class ActorCursorMapper extends CursorMapper {

    /**
     * Column indexes as getColumnIndex returns them, -1 for a missing column.
     */
    private int id, name, character, profile, video, type, order;

    @Override
    protected void bindColumns(Cursor cursor) {
        id = cursor.getColumnIndex("actor_id");
        name = cursor.getColumnIndex("name");
        character = cursor.getColumnIndex("character");
        profile = cursor.getColumnIndex("profile_image");
        video = cursor.getColumnIndex("videoTmdbId");
        type = cursor.getColumnIndex("characterVideoType");
        order = cursor.getColumnIndex("sortOrder");
    }

    @Override
    protected Object bind(Cursor cursor) {
        // Cast rows carry no department, overview or gender, so these are fixed as "Acting", ""
        // and 0.
        return new Actor(cursor.getLong(id), VideoCursorMapper.text(cursor, character), "Acting",
                VideoCursorMapper.text(cursor, name), VideoCursorMapper.text(cursor, profile), cursor.getInt(order),
                "", 0, VideoCursorMapper.text(cursor, video), VideoCursorMapper.text(cursor, type));
    }
}
