/*
 * Looks up the traktlist column indexes once per cursor in bindColumns, then reads them row by row
 * in bind. Text columns go through VideoCursorMapper.text, so an absent or null column becomes ""
 * instead of null.
 */
package model;

import android.database.Cursor;

import androidx.leanback.database.CursorMapper;

/**
 * Maps a row of the traktlist table to a TraktList.
 */
public class TraktListMapper extends CursorMapper {

    /**
     * These are column indexes from getColumnIndex, and each is -1 when the table lacks the
     * column.
     */
    private int description, created, updated, ownerName, ownerUsername, ownerAvatar, sortBy, sortOrder, liked;

    @Override
    protected void bindColumns(Cursor cursor) {
        description = cursor.getColumnIndex("listDesc");
        created = cursor.getColumnIndex("created");
        updated = cursor.getColumnIndex("updated");
        ownerName = cursor.getColumnIndex("userName");
        ownerUsername = cursor.getColumnIndex("userUsername");
        ownerAvatar = cursor.getColumnIndex("userImageUrl");
        sortBy = cursor.getColumnIndex("sortBy");
        // The sort direction is read from the sortHow column.
        sortOrder = cursor.getColumnIndex("sortHow");
        liked = cursor.getColumnIndex("likedList");
    }

    @Override
    protected Object bind(Cursor cursor) {
        TraktList list = new TraktList();
        list.description = VideoCursorMapper.text(cursor, description);
        list.createdAt = VideoCursorMapper.text(cursor, created);
        list.updatedAt = VideoCursorMapper.text(cursor, updated);
        list.ownerName = VideoCursorMapper.text(cursor, ownerName);
        list.ownerUsername = VideoCursorMapper.text(cursor, ownerUsername);
        list.ownerAvatarUrl = VideoCursorMapper.text(cursor, ownerAvatar);
        list.sortBy = VideoCursorMapper.text(cursor, sortBy);
        list.sortOrder = VideoCursorMapper.text(cursor, sortOrder);
        // Unlike the text fields, the number needs its own index check: a cursor without likedList
        // counts as an own list (0) instead of calling getInt with -1.
        list.listKind = liked < 0 ? 0 : cursor.getInt(liked);
        return list;
    }
}
