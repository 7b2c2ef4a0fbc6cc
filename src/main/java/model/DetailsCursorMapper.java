/*
 * Builds on VideoCursorMapper's common columns, then adds the season and episode columns. The type
 * is chosen by whether the cursor has an episode_number column at all.
 */
package model;

import android.database.Cursor;

/**
 * Maps a row of a show's seasons (videoType "season") or episodes (videoType "episode", the rows
 * with an episode_number) to a VideoItem. parentId is the show's TMDb id.
 */
public class DetailsCursorMapper extends VideoCursorMapper {

    private int parentId, seasonNumber, episodeNumber, airDate, runtime, episodesAired;

    @Override
    protected void bindColumns(Cursor cursor) {
        super.bindColumns(cursor);
        parentId = cursor.getColumnIndex("parent_id");
        seasonNumber = cursor.getColumnIndex("season_number");
        episodeNumber = cursor.getColumnIndex("episode_number");
        airDate = cursor.getColumnIndex("air_date");
        runtime = cursor.getColumnIndex("runtime");
        episodesAired = cursor.getColumnIndex("total_episodes_aired");
    }

    @Override
    protected Object bind(Cursor cursor) {
        VideoItem v = (VideoItem) super.bind(cursor);
        // This is decided per cursor, not per row: when episode_number exists, every row becomes
        // "episode".
        v.videoType = episodeNumber >= 0 ? "episode" : "season";
        v.parentId = text(cursor, parentId);
        v.airDate = text(cursor, airDate);
        // Each optional column is read only when present (index >= 0); otherwise the field keeps
        // the value super.bind gave it.
        if (seasonNumber >= 0) v.seasonNumber = cursor.getInt(seasonNumber);
        if (episodeNumber >= 0) v.episodeNumber = cursor.getInt(episodeNumber);
        if (runtime >= 0) v.runtime = cursor.getInt(runtime);
        // The total_episodes_aired column fills episodeCount.
        if (episodesAired >= 0) v.episodeCount = cursor.getInt(episodesAired);
        return v;
    }
}
