package app.syrevia.playet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds calendar rows. Types: 1 episodes of the user's shows from a week ago on (Trakt "my
 * shows" calendar), 2 the local watch history, newest first, 3 new shows, 4 season premieres,
 * 5 movie releases (Trakt "all" calendars). The Trakt natives return the Trakt API calendar
 * arrays: {first_aired, episode:{season, number, title}, show:{title, ids:{tmdb}}} or
 * {released, movie:{title, ids:{tmdb}}}.
 */
public class CalendarDataSource {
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
        int span = days > 0 ? days : (preview ? 7 : 30);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        long now = System.currentTimeMillis();
        try {
            String json;
            switch (calendarType) {
                case 1:
                    json = TraktHelper.getMyCalendar(day.format(new Date(now - 7 * DAY)), span + 7);
                    break;
                case 2:
                    addHistory(rows, now - span * DAY);
                    return rows;
                case 3:
                    json = TraktHelper.getNewShows(day.format(new Date(now)), region, Integer.toString(span));
                    break;
                case 4:
                    json = TraktHelper.getNewPremieres(day.format(new Date(now)), region, Integer.toString(span));
                    break;
                case 5:
                    json = TraktHelper.getCalendarMovies(day.format(new Date(now)), region, Integer.toString(span));
                    break;
                default:
                    return rows;
            }
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
            JSONArray entries = new JSONArray(json);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject e = entries.getJSONObject(i);
                JSONObject title = e.has("movie") ? e.getJSONObject("movie") : e.getJSONObject("show");
                ContentValues v = new ContentValues();
                v.put("calendarTmdbId", title.getJSONObject("ids").optString("tmdb"));
                v.put("calendarCalendarType", calendarType);
                v.put("calendarTitle", title.optString("title"));
                if (e.has("movie")) {
                    v.put("calendarVideoType", "movie");
                    v.put("calendarAirDate", e.optString("released"));
                    v.put("calendarAirTime", "");
                    v.put("calednarSeasonNumber", 0);
                    v.put("calendarEpisodeNumber", 0);
                    v.put("calendarEpisodeTitle", "");
                } else {
                    Date aired = utc.parse(e.getString("first_aired"));
                    JSONObject episode = e.getJSONObject("episode");
                    v.put("calendarVideoType", "tv");
                    v.put("calendarAirDate", day.format(aired));
                    v.put("calendarAirTime", time.format(aired));
                    v.put("calednarSeasonNumber", episode.getInt("season"));
                    v.put("calendarEpisodeNumber", episode.getInt("number"));
                    v.put("calendarEpisodeTitle", episode.optString("title"));
                }
                rows.add(v);
            }
        } catch (Exception ignored) {}
        return rows;
    }

    /** Completed history since the given time, dated by when each item was watched. */
    private void addHistory(List<ContentValues> rows, long since) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
        try (Cursor c = AppDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT h.tmdbId, h.videoType, h.seasonNumber, h.episodeNumber, MAX(h.wl_lastActivity), l.title "
                + "FROM watchhistory h LEFT JOIN library l ON l.video_type = h.videoType AND l.video_id = h.tmdbId "
                + "WHERE h.completed = 1 AND h.wl_lastActivity >= ? "
                + "GROUP BY h.videoType, h.tmdbId, h.seasonNumber, h.episodeNumber",
                new String[]{Long.toString(since)})) {
            while (c.moveToNext()) {
                Date watched = new Date(c.getLong(4));
                ContentValues v = new ContentValues();
                v.put("calendarTmdbId", c.getString(0));
                v.put("calendarVideoType", c.getString(1));
                v.put("calendarCalendarType", 2);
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
