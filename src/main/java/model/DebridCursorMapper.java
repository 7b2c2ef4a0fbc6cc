/*
 * Looks up column indexes once per cursor in bindColumns, then copies each row into a new
 * DebridItem in bind.
 */
package model;

import android.database.Cursor;

import androidx.leanback.database.CursorMapper;

/**
 * Maps a row of the debrid table (DebridContract.Items) to a DebridItem: "links" becomes link and
 * "provider" source.
 */
public class DebridCursorMapper extends CursorMapper {

    /**
     * Indexes into the current cursor; bindColumns refreshes them whenever the mapper is given a
     * different cursor.
     */
    private int debridId, name, hash, size, progress, status, links, provider, linkType;

    @Override
    protected void bindColumns(Cursor cursor) {
        debridId = cursor.getColumnIndex("debridId");
        name = cursor.getColumnIndex("name");
        hash = cursor.getColumnIndex("hash");
        size = cursor.getColumnIndex("size");
        progress = cursor.getColumnIndex("progress");
        status = cursor.getColumnIndex("status");
        links = cursor.getColumnIndex("links");
        provider = cursor.getColumnIndex("provider");
        linkType = cursor.getColumnIndex("linkType");
    }

    @Override
    protected Object bind(Cursor cursor) {
        DebridItem d = new DebridItem();
        d.debridId = cursor.getString(debridId);
        d.name = cursor.getString(name);
        d.hash = cursor.getString(hash);
        // size is the only long and progress the only int; every other column is read as a string.
        d.size = cursor.getLong(size);
        d.progress = cursor.getInt(progress);
        d.status = cursor.getString(status);
        d.link = cursor.getString(links);
        d.source = cursor.getString(provider);
        d.linkType = cursor.getString(linkType);
        return d;
    }
}
