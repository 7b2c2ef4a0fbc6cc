/*
 * Filled row by row by CalendarCursorMapper, which takes groupDate from the previous row and last
 * from the cursor position.
 */
package model;

/**
 * One row of the calendar: an episode airing, a movie release or a watched item.
 */
public class CalendarItem {
    /** "tv" or "movie". */
    public String videoType;
    /** The TMDb id of the show or movie. */
    public String videoId;
    public String title;
    /** yyyy-MM-dd. */
    public String airDate;
    /** HH:mm, "" when unknown. */
    public String airTime;
    /** The air date of the row before, "" for the first row: a row starts a date group when it differs. */
    public String groupDate;
    public int seasonNumber;
    public int episodeNumber;
    /** True for the last row of the calendar. */
    public boolean last;
}
