/*
 * Fetches one span of calendar rows per call and returns them as ContentValues keyed by the
 * calendar table's column names, without writing them anywhere. getCalendarEntries picks a start
 * date from today or from the stored edge, calls the matching TraktHelper method and converts each
 * JSON entry with row(). Type 2 reads the local watch history through addHistory instead, and type
 * 1 also appends watchlist movie releases. Any exception, from a query, the network or JSON
 * parsing, ends the call and returns the rows gathered up to that point.
 */
package app.syrevia.playet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds calendar rows. Types: 1 episodes of the user's shows from a week ago on (Trakt "my
 * shows" calendar) with the releases of the movies on the user's watchlist, 2 the local watch
 * history, newest first, 3 new shows, 4 season premieres, 5 movie releases (Trakt "all"
 * calendars). The Trakt natives return flat rows: [{videotype, tmdbid, traktid, title, airdate,
 * airtime, season, episode}]. A full (not preview) calendar continues after the rows already in
 * the calendar table for its type, so "getMore" appends the next span of days (for the history,
 * the span before).
 */
public class CalendarDataSource {
    /**
     * This is a long so that span * DAY is computed in long. For example, 30 * DAY is
     * 2,592,000,000, which is past the int range.
     */
    private static final long DAY = 86_400_000L;
    private final Context context;

    public CalendarDataSource(Context context) {
        this.context = context;
    }

    /**
     * @param region region code passed to the Trakt calendars, -1 for all
     * @param days number of days to cover, -1 for the default (7 for a preview, 30 otherwise)
     */
    public List<ContentValues> getCalendarEntries(int calendarType, int region, int days, boolean preview) {
        List<ContentValues> rows = new ArrayList<>();
        // For example, days -1 with preview false gives 30, days -1 with preview true gives 7, and
        // days 14 gives 14 in either case.
        int span = days > 0 ? days : (preview ? 7 : 30);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        long now = System.currentTimeMillis();
        try {
            // A preview always starts fresh from today and ignores rows already stored for the
            // type.
            String edge = preview ? null : storedEdge(calendarType);
            if (calendarType == 2) {
                // History runs backward. It ends at the earliest stored date, or now, and starts
                // span days earlier. Formatting and reparsing moves that start to local midnight.
                // Because until is the start of the earliest stored day and is exclusive, the next
                // page never repeats that day's entries.
                long until = edge != null ? day.parse(edge).getTime() : now;
                addHistory(rows, day.parse(day.format(new Date(until - span * DAY))).getTime(), until);
                return rows;
            }
            // A continued calendar starts the day after the latest stored date, so no day is
            // fetched twice. A fresh type 1 starts seven days back, and the other types start
            // today.
            String start = edge != null ? plusDays(day, edge, 1)
                    : plusDays(day, day.format(new Date(now)), calendarType == 1 ? -7 : 0);
            // The seven extra days keep a fresh type 1 ending span days after today. With span 30
            // it asks for 37 days starting a week ago. A continued type 1 asks for span days only.
            int length = edge == null && calendarType == 1 ? span + 7 : span;
            String json;
            switch (calendarType) {
                case 1:
                    json = TraktHelper.getMyCalendar(start, length);
                    break;
                case 3:
                    // Types 3 to 5 pass span rather than length, as a string, together with the
                    // region.
                    json = TraktHelper.getNewShows(start, region, Integer.toString(span));
                    break;
                case 4:
                    json = TraktHelper.getNewPremieres(start, region, Integer.toString(span));
                    break;
                case 5:
                    json = TraktHelper.getCalendarMovies(start, region, Integer.toString(span));
                    break;
                // Any calendar type outside 1 to 5 returns an empty list.
                default:
                    return rows;
            }
            JSONArray entries = new JSONArray(json);
            for (int i = 0; i < entries.length(); i++) {
                rows.add(row(entries.getJSONObject(i), calendarType));
            }
            // Movie releases use the same window as the episodes: start through start plus length
            // minus 1. With length 37 that is 37 days, both ends included.
            if (calendarType == 1) {
                addWatchlistMovies(rows, start, plusDays(day, start, length - 1));
            }
        } catch (Exception ignored) {}
        return rows;
    }

    /**
     * Calendar handles month and year rollover. For example, adding 1 to the last day of a month
     * yields the first day of the next month, and a negative count moves backward.
     */
    private static String plusDays(SimpleDateFormat day, String date, int days) throws ParseException {
        Calendar c = Calendar.getInstance();
        c.setTime(day.parse(date));
        c.add(Calendar.DATE, days);
        return day.format(c.getTime());
    }

    /**
     * Missing JSON keys become empty strings or 0 through optString and optInt.
     * calendarEpisodeTitle is left unset on these rows.
     */
    private static ContentValues row(JSONObject e, int calendarType) {
        ContentValues v = new ContentValues();
        v.put("calendarTmdbId", e.optString("tmdbid"));
        v.put("calendarVideoType", e.optString("videotype"));
        v.put("calendarCalendarType", calendarType);
        v.put("calendarTitle", e.optString("title"));
        v.put("calendarAirDate", e.optString("airdate"));
        v.put("calendarAirTime", e.optString("airtime"));
        v.put("calednarSeasonNumber", e.optInt("season"));
        v.put("calendarEpisodeNumber", e.optInt("episode"));
        return v;
    }

    /** The last (for the history the first) air date stored for the type, null when none. */
    private String storedEdge(int calendarType) {
        // With no rows for the type, MIN or MAX still returns one row holding NULL. getString then
        // gives null, and the caller starts fresh.
        try (Cursor c = AppDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT " + (calendarType == 2 ? "MIN" : "MAX") + "(calendarAirDate) FROM calendar WHERE calendarCalendarType = ?",
                new String[]{Integer.toString(calendarType)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Releases from start to end (yyyy-MM-dd, both included) of the movies on the watchlist. */
    private void addWatchlistMovies(List<ContentValues> rows, String start, String end) throws Exception {
        // The ids are collected first, so the cursor is closed before the per-movie network calls
        // begin.
        List<String> ids = new ArrayList<>();
        try (Cursor c = AppDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT tmdbId FROM watchList WHERE videoType = ?", new String[]{"movie"})) {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        }
        for (String id : ids) {
            JSONObject e = new JSONObject(TraktHelper.getAirDate(id, "movie", end));
            // yyyy-MM-dd strings sort in date order, so this keeps releases on or after start. An
            // empty airdate sorts before every date and is dropped.
            if (e.optString("airdate").compareTo(start) >= 0) {
                rows.add(row(e, 1));
            }
        }
    }

    /** Completed history from since to before until, dated by when each item was watched. */
    private void addHistory(List<ContentValues> rows, long since, long until) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
        // Grouping merges repeated history rows of one item into a single entry, dated by its
        // latest completed watch, MAX of wl_lastActivity. The LEFT JOIN keeps items that have no
        // library row, and their title is then null.
        try (Cursor c = AppDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT h.tmdbId, h.videoType, h.seasonNumber, h.episodeNumber, MAX(h.wl_lastActivity), l.title "
                + "FROM watchhistory h LEFT JOIN library l ON l.video_type = h.videoType AND l.video_id = h.tmdbId "
                + "WHERE h.completed = 1 AND h.wl_lastActivity >= ? AND h.wl_lastActivity < ? "
                + "GROUP BY h.videoType, h.tmdbId, h.seasonNumber, h.episodeNumber",
                new String[]{Long.toString(since), Long.toString(until)})) {
            while (c.moveToNext()) {
                Date watched = new Date(c.getLong(4));
                ContentValues v = new ContentValues();
                v.put("calendarTmdbId", c.getString(0));
                v.put("calendarVideoType", c.getString(1));
                v.put("calendarCalendarType", 2);
                // The air date and time hold the local day and the HH:mm of that latest watch, not
                // a broadcast time.
                v.put("calendarAirDate", day.format(watched));
                v.put("calendarAirTime", time.format(watched));
                v.put("calednarSeasonNumber", c.getInt(2));
                v.put("calendarEpisodeNumber", c.getInt(3));
                v.put("calendarTitle", c.getString(5));
                v.put("calendarEpisodeTitle", "");
                rows.add(v);
            }
        }
    }
}
