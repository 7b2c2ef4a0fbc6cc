/*
 * Looks up every known column's index once in bindColumns, then builds one VideoItem per row in
 * bind. Subclasses call super for both steps and then overwrite fields. An index of -1 marks an
 * absent column: numeric fields are then skipped and stay 0, and text fields become "" through
 * text.
 */
package model;

import android.database.Cursor;

import androidx.leanback.database.CursorMapper;

/**
 * Maps a row of the video list tables (home rows, search and similar results, category videos)
 * to a VideoItem. A column the table lacks leaves its field at the default.
 */
public class VideoCursorMapper extends CursorMapper {

    /**
     * These indexes are set by bindColumns for the current cursor, and each is -1 when that cursor
     * lacks the column.
     */
    private int id, tmdbId, videoType, title, description, cardImage, backdrop, year, released,
            genre, certification, category, categoryNo, page, totalPages, parentId, season, episode;

    @Override
    protected void bindColumns(Cursor cursor) {
        id = cursor.getColumnIndex("_id");
        tmdbId = cursor.getColumnIndex("video_id");
        videoType = cursor.getColumnIndex("video_type");
        title = cursor.getColumnIndex("title");
        description = cursor.getColumnIndex("description");
        cardImage = cursor.getColumnIndex("card_image");
        backdrop = cursor.getColumnIndex("background_image");
        year = cursor.getColumnIndex("year");
        released = cursor.getColumnIndex("release_date");
        genre = cursor.getColumnIndex("genre");
        certification = cursor.getColumnIndex("certification");
        category = cursor.getColumnIndex("category");
        categoryNo = cursor.getColumnIndex("category_no");
        page = cursor.getColumnIndex("page_no");
        totalPages = cursor.getColumnIndex("total_pages");
        parentId = cursor.getColumnIndex("parent_id");
        season = cursor.getColumnIndex("season_number");
        episode = cursor.getColumnIndex("episode_number");
    }

    @Override
    protected Object bind(Cursor cursor) {
        VideoItem v = new VideoItem();
        // With no _id column the id stays 0.
        if (id >= 0) v.id = cursor.getLong(id);
        v.tmdbId = text(cursor, tmdbId);
        v.videoType = text(cursor, videoType);
        v.title = text(cursor, title);
        v.description = text(cursor, description);
        v.cardImageUrl = text(cursor, cardImage);
        v.backdropUrl = text(cursor, backdrop);
        // Tables without a year column give the year of the release date (yyyy-mm-dd).
        String date = text(cursor, released);
        // For example, a release_date of "2021-07-15" gives "2021". Math.min keeps a value shorter
        // than four characters whole, so "99" stays "99". An absent or null date gives "", so
        // substring never runs past the end.
        v.year = year >= 0 ? text(cursor, year) : date.substring(0, Math.min(4, date.length()));
        v.genre = text(cursor, genre);
        v.certification = text(cursor, certification);
        v.category = text(cursor, category);
        // Without these columns, categoryNo, page and totalPages keep their default of 0.
        if (categoryNo >= 0) v.categoryNo = cursor.getInt(categoryNo);
        if (page >= 0) v.page = cursor.getInt(page);
        if (totalPages >= 0) v.totalPages = cursor.getInt(totalPages);
        // Episode rows: the show, season and episode.
        v.parentId = text(cursor, parentId);
        // Absent columns leave seasonNumber and episodeNumber at 0.
        if (season >= 0) v.seasonNumber = cursor.getInt(season);
        if (episode >= 0) v.episodeNumber = cursor.getInt(episode);
        return v;
    }

    /**
     * @return The column's text, "" when the column is absent or null
     */
    static String text(Cursor cursor, int column) {
        String s = column < 0 ? null : cursor.getString(column);
        return s == null ? "" : s;
    }
}
