/*
 * Looks up column indexes once per cursor, then builds a CalendarItem for each row. To fill
 * groupDate it peeks at the previous row, then restores the cursor position.
 */
package model;

import android.database.Cursor;

import androidx.leanback.database.CursorMapper;

/**
 * Maps a row of the calendar table to a CalendarItem, with the air date of the row before it.
 */
public class CalendarCursorMapper extends CursorMapper {

    private int videoType, videoId, title, airDate, airTime, season, episode;

    @Override
    protected void bindColumns(Cursor cursor) {
        videoType = cursor.getColumnIndex("calendarVideoType");
        videoId = cursor.getColumnIndex("calendarTmdbId");
        title = cursor.getColumnIndex("calendarTitle");
        airDate = cursor.getColumnIndex("calendarAirDate");
        airTime = cursor.getColumnIndex("calendarAirTime");
        season = cursor.getColumnIndex("calednarSeasonNumber");
        episode = cursor.getColumnIndex("calendarEpisodeNumber");
    }

    @Override
    protected Object bind(Cursor cursor) {
        CalendarItem item = new CalendarItem();
        item.videoType = VideoCursorMapper.text(cursor, videoType);
        item.videoId = VideoCursorMapper.text(cursor, videoId);
        item.title = VideoCursorMapper.text(cursor, title);
        item.airDate = VideoCursorMapper.text(cursor, airDate);
        item.airTime = VideoCursorMapper.text(cursor, airTime);
        item.seasonNumber = cursor.getInt(season);
        item.episodeNumber = cursor.getInt(episode);
        // Read before the cursor moves, because it has to describe the row being bound.
        item.last = cursor.isLast();
        // On the first row, moveToPrevious fails and leaves the cursor before the start, so
        // groupDate is "". On any other row, it reads the previous row's air date.
        item.groupDate = cursor.moveToPrevious() ? VideoCursorMapper.text(cursor, airDate) : "";
        // Returns the cursor to the row being bound, so the caller's iteration neither skips nor
        // repeats a row.
        cursor.moveToNext();
        return item;
    }
}
