/*
 * Recomputes the derived watch columns in tv, movie and watchList from the watchhistory, episode
 * and hiddenepisodes tables, and mirrors the user's watch actions to Trakt. A mark, add or remove
 * method changes the local rows first. refresh, refreshShow or refreshMovie then recount, and
 * notifyChange makes the screens reload. Last, remote queues the Trakt call on a background thread
 * and reloads the lists once it ends. Every method opens the writable database through db(). Air
 * dates are compared as yyyy-MM-dd text against today's date, so that ordering is by string.
 */
package app.syrevia.playet.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.syrevia.playet.WeydGlobals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import model.VideoCursorMapper;
import model.VideoItem;

/**
 * Recomputes the local watch state that the screens read (counts on tv/movie rows, the next
 * episode of each watchlist show) and tells the screens to reload.
 */
public final class WatchDataRefresher {
    /**
     * Fetched on each call rather than kept in a field. refreshShow takes it once and reuses it
     * for its three statements.
     */
    private static SQLiteDatabase db() {
        return AppDatabase.getInstance(WeydGlobals.getAppContext()).getWritableDatabase();
    }

    /** Makes the list and watchlist screens reload. */
    public static void refreshLists() {
        // Writes nothing, so callers must update the tables before calling it. No observer is
        // excluded from the notification.
        ContentResolver cr = WeydGlobals.getAppContext().getContentResolver();
        cr.notifyChange(TraktListContract.ListUris.CONTENT_URI, null);
        cr.notifyChange(TraktListContract.TraktListUris.CONTENT_URI, null);
        cr.notifyChange(WatchContract.WatchListUris.CONTENT_URI, null);
    }

    /**
     * Loads the episode lists of the watchlist shows from TMDb (every show when force is set,
     * otherwise only shows with no episode rows yet) and recomputes each show.
     */
    public static void checkNewEpisodes(boolean force) {
        // The ids are gathered first so the cursor is closed before the loop fetches and writes
        // episode rows for each show.
        List<String> shows = new ArrayList<>();
        // Without force, the NOT EXISTS clause keeps only tv entries with no row in episode, such
        // as a show just added whose episodes were never loaded.
        try (Cursor c = db().rawQuery("SELECT tmdbId FROM watchList WHERE videoType = 'tv'"
                + (force ? "" : " AND NOT EXISTS (SELECT * FROM episode WHERE parent_id = tmdbId)"), null)) {
            while (c.moveToNext()) {
                shows.add(c.getString(0));
            }
        }
        TmdbDetailsFetcher fetcher = new TmdbDetailsFetcher(WeydGlobals.getAppContext());
        for (String show : shows) {
            // A failed fetch for one show is dropped. The loop goes on, and that show is still
            // recomputed from whatever episode rows it already has.
            try {
                fetcher.fetchEpisodes(show);
            } catch (Exception ignored) {}
            refreshShow(show);
        }
        // One list reload at the end instead of one per show. refreshShow itself only notifies the
        // details and watchlist URIs.
        refreshLists();
    }

    /** Recomputes the watched, in-progress and last-watched values of one movie. */
    public static void refreshMovie(String tmdbId) {
        // The movie row is the outer table of each subquery (tmdbId = video_id). A movie with no
        // history gets counts of 0. It keeps its old lastwatched through IFNULL, because MAX over
        // no rows is NULL.
        db().execSQL("UPDATE movie SET "
                + "watchedEpisodes = (SELECT COUNT(*) FROM watchhistory WHERE videoType = 'movie' AND tmdbId = video_id AND completed = 1), "
                + "inProgressEpisodes = (SELECT COUNT(*) FROM watchhistory WHERE videoType = 'movie' AND tmdbId = video_id AND completed = 0), "
                + "lastwatched = IFNULL((SELECT MAX(wl_lastActivity) FROM watchhistory WHERE videoType = 'movie' AND tmdbId = video_id), lastwatched) "
                + "WHERE video_id = ?", new Object[]{tmdbId});
        // Only the details Uri is notified here. refresh() adds refreshLists for callers that need
        // the lists reloaded.
        WeydGlobals.getAppContext().getContentResolver().notifyChange(VideoContract.DetailsUris.MOVIE_URI, null);
    }

    /**
     * Recomputes one show: watched episodes (hidden ones count as watched), in-progress episodes,
     * last watched, and on its watchlist row the next aired episode after the furthest one watched
     * (caughtUp when there is none).
     */
    public static void refreshShow(String tmdbId) {
        SQLiteDatabase db = db();
        // watchedEpisodes counts episode rows, not history rows. A finished watch of an episode
        // missing from episode adds nothing, and an episode that is both watched and hidden counts
        // once. inProgressEpisodes, by contrast, counts every unfinished history row of the show.
        db.execSQL("UPDATE tv SET "
                + "watchedEpisodes = (SELECT COUNT(*) FROM episode e WHERE e.parent_id = tv.video_id AND ("
                + "EXISTS (SELECT * FROM watchhistory h WHERE h.videoType = 'tv' AND h.tmdbId = e.parent_id AND h.seasonNumber = e.season_number AND h.episodeNumber = e.episode_number AND h.completed = 1) OR "
                + "EXISTS (SELECT * FROM hiddenepisodes x WHERE x.hiddenParentId = e.parent_id AND x.hiddenSeasonNumber = e.season_number AND x.hiddenEpisodeNumber = e.episode_number))), "
                + "inProgressEpisodes = (SELECT COUNT(*) FROM watchhistory WHERE videoType = 'tv' AND tmdbId = video_id AND completed = 0), "
                + "lastwatched = IFNULL((SELECT MAX(wl_lastActivity) FROM watchhistory WHERE videoType = 'tv' AND tmdbId = video_id), lastwatched) "
                + "WHERE video_id = ?", new Object[]{tmdbId});
        // Formatted with Locale.US so the digits compare as text with air_date. The device's
        // default time zone decides which day is today.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // 0/0 stays when no episode qualifies, and the watchList update below then sets caughtUp
        // to 1.
        int season = 0;
        int episode = 0;
        // Packs season and episode into one number so that positions compare: S2E5 is 20005, which
        // is beyond S1E12 at 10012. The result is the first aired, non-special episode past the
        // highest finished watch. With S1E12 finished and S2E1 aired, it returns S2E1. With
        // nothing finished, the threshold is 0 and S1E1 comes back. Episodes skipped before the
        // furthest watch are never returned, hidden episodes do not move the threshold, and rows
        // with an empty air_date are left out.
        try (Cursor c = db.rawQuery("SELECT season_number, episode_number FROM episode WHERE parent_id = ? "
                + "AND season_number > 0 AND air_date <> '' AND air_date <= ? "
                + "AND season_number * 10000 + episode_number > IFNULL((SELECT MAX(seasonNumber * 10000 + episodeNumber) "
                + "FROM watchhistory WHERE videoType = 'tv' AND tmdbId = ? AND completed = 1), 0) "
                + "ORDER BY season_number, episode_number LIMIT 1", new String[]{tmdbId, today, tmdbId})) {
            if (c.moveToFirst()) {
                season = c.getInt(0);
                episode = c.getInt(1);
            }
        }
        // Touches only a tv row on watchList. For a show that is not listed, nothing changes here,
        // but the tv counts above were still written. wl_lastUpdated is stamped on every
        // recompute.
        db.execSQL("UPDATE watchList SET nextSeason = ?, nextEpisode = ?, caughtUp = ?, wl_lastUpdated = ? "
                + "WHERE videoType = 'tv' AND tmdbId = ?",
                new Object[]{season, episode, season == 0 ? 1 : 0, System.currentTimeMillis(), tmdbId});
        ContentResolver cr = WeydGlobals.getAppContext().getContentResolver();
        cr.notifyChange(VideoContract.DetailsUris.TV_URI, null);
        cr.notifyChange(WatchContract.WatchListUris.CONTENT_URI, null);
    }

    /** Runs a Trakt call off the calling thread, when Trakt is on and online; then reloads lists. */
    private static void remote(Runnable call) {
        // When Trakt is off or checkOfflineModeReminder returns false, nothing runs, not even the
        // list reload. Local changes the caller already made stay.
        if (WeydGlobals.isTraktEnabled() && WeydGlobals.checkOfflineModeReminder()) {
            // runAsync without an executor uses the common ForkJoinPool. The caller returns at
            // once and nothing waits on the result.
            CompletableFuture.runAsync(() -> {
                // Any exception from the Trakt call is dropped, and the lists are reloaded whether
                // it worked or not.
                try {
                    call.run();
                } catch (Exception ignored) {}
                refreshLists();
            });
        }
    }

    /**
     * True when the query yields at least one row. The cursor is closed before returning.
     */
    private static boolean exists(String sql, String... args) {
        try (Cursor c = db().rawQuery(sql, args)) {
            return c.moveToFirst();
        }
    }

    /**
     * Any type other than "tv" is handled as a movie.
     */
    private static void refresh(String tmdbId, String type) {
        if (type.equals("tv")) refreshShow(tmdbId);
        else refreshMovie(tmdbId);
        refreshLists();
    }

    /**
     * Puts the title on the local watchlist (keeping a row already there) and loads its details
     * (for shows with their episodes) when the library lacks them.
     */
    private static void follow(String tmdbId, String type) {
        // INSERT OR IGNORE keeps an existing row with its traktId and next-episode values. A new
        // row starts with traktId 0, not caught up, and next episode 0/0 until the refresh fills
        // it in.
        long now = System.currentTimeMillis();
        db().execSQL("INSERT OR IGNORE INTO watchList (videoType, tmdbId, traktId, caughtUp, wl_lastUpdated, "
                + "wl_lastActivity, nextSeason, nextEpisode) VALUES (?, ?, 0, 0, ?, ?, 0, 0)", new Object[]{type, tmdbId, now, now});
        // type is spliced in as the table name, so only "tv" or "movie" makes a valid query.
        if (!exists("SELECT 1 FROM " + type + " WHERE video_id = ?", tmdbId)) {
            // Details load on a background thread and the title is recomputed once more
            // afterwards. The refresh just below runs before the details or episodes exist.
            CompletableFuture.runAsync(() -> {
                new TmdbDetailsFetcher(WeydGlobals.getAppContext()).fetchDetails(Collections.singletonList(tmdbId), type);
                refresh(tmdbId, type);
            });
        }
        refresh(tmdbId, type);
    }

    /** Adds the title (type "tv" or "movie") to the watchlist here and on Trakt. */
    public static void addToWatchlist(String tmdbId, String type) {
        // The local change comes first so the screens update before Trakt answers.
        follow(tmdbId, type);
        remote(() -> {
            // An empty traktId from addWatchlist means addWatchlistItem is not called.
            String traktId = TraktHelper.addWatchlist(tmdbId, type, "");
            if (!traktId.isEmpty()) TraktHelper.addWatchlistItem(type, tmdbId, traktId);
        });
    }

    /** Adds the title to the collection on Trakt, which also puts it on the watchlist here. */
    public static void addToFavorites(String tmdbId, String type) {
        follow(tmdbId, type);
        // The local watchlist row is added even when Trakt is off. The collection exists only on
        // the Trakt side.
        remote(() -> {
            String traktId = TraktHelper.addCollection(tmdbId, type);
            if (!traktId.isEmpty()) TraktHelper.addCollectionItem(type, tmdbId, traktId);
        });
    }

    /** Takes the title off the watchlist and the collection and deletes its whole watch history. */
    public static void removeFromWatchlist(String tmdbId, String type) {
        // Deletes every history row of the title, all episodes for a show, so the recompute below
        // drops the counts to 0.
        db().delete("watchList", "videoType = ? AND tmdbId = ?", new String[]{type, tmdbId});
        db().delete("watchhistory", "videoType = ? AND tmdbId = ?", new String[]{type, tmdbId});
        // Called directly, outside remote, so these two run whether Trakt is enabled or not, and
        // on the calling thread.
        TraktHelper.removeWatchlistEntry(type, tmdbId);
        TraktHelper.removeCollectionEntry(type, tmdbId);
        refresh(tmdbId, type);
        remote(() -> {
            TraktHelper.removeWatchlist(tmdbId, type);
            TraktHelper.removeCollection(tmdbId, type);
            TraktHelper.removeHistory(tmdbId, type, -1, -1);
        });
    }

    public static boolean isShowInWatchlist(String tmdbId) {
        return exists("SELECT 1 FROM watchList WHERE videoType = 'tv' AND tmdbId = ?", tmdbId);
    }

    /**
     * @return {season, episode, 1} of the next episode to watch when the show is on the watchlist
     * (the last episode once caught up), else {season, episode, 0} of its first episode
     */
    public static int[] getNextEpisode(String tmdbId) {
        // Read first because it decides both the fallback's sort order and the third value
        // returned.
        boolean listed = isShowInWatchlist(tmdbId);
        // A stored next episode counts only when nextSeason > 0. A caught-up show (0/0) falls
        // through to the episode query.
        try (Cursor c = db().rawQuery("SELECT nextSeason, nextEpisode FROM watchList WHERE videoType = 'tv' "
                + "AND tmdbId = ? AND nextSeason > 0", new String[]{tmdbId})) {
            if (c.moveToFirst()) return new int[]{c.getInt(0), c.getInt(1), 1};
        }
        // Listed shows sort DESC to get their last non-special episode, unlisted ones ASC to get
        // their first. Air dates are ignored here. For example, a caught-up listed show whose last
        // row is S3E10 returns {3, 10, 1}.
        try (Cursor c = db().rawQuery("SELECT season_number, episode_number FROM episode WHERE parent_id = ? "
                + "AND season_number > 0 ORDER BY season_number * 10000 + episode_number" + (listed ? " DESC" : "")
                + " LIMIT 1", new String[]{tmdbId})) {
            // With no episode rows at all, it falls back to S1E1.
            return c.moveToFirst() ? new int[]{c.getInt(0), c.getInt(1), listed ? 1 : 0} : new int[]{1, 1, listed ? 1 : 0};
        }
    }

    /**
     * @return {position ms, length ms, percent × ProgressScale.factor} of the episode's unfinished
     * watch, zeros when there is none
     */
    public static long[] getEpisodeProgress(String tmdbId, int season, int episode) {
        // Only an unfinished watch (completed = 0) is read. If there are several, the first row
        // the cursor returns is used.
        try (Cursor c = db().rawQuery("SELECT stopPoint, videoLength, scrobblePercent FROM watchhistory WHERE videoType = 'tv' "
                + "AND tmdbId = ? AND seasonNumber = ? AND episodeNumber = ? AND completed = 0",
                new String[]{tmdbId, Integer.toString(season), Integer.toString(episode)})) {
            // The percent is scaled by ProgressScale.factor and rounded to a long. new long[3] is
            // {0, 0, 0}.
            return c.moveToFirst() ? new long[]{c.getLong(0), c.getLong(1), Math.round(c.getDouble(2) * ProgressScale.factor)} : new long[3];
        }
    }

    public static boolean isEpisodeWatched(String tmdbId, int season, int episode) {
        return exists("SELECT 1 FROM watchhistory WHERE videoType = 'tv' AND tmdbId = ? AND seasonNumber = ? "
                + "AND episodeNumber = ? AND completed = 1", tmdbId, Integer.toString(season), Integer.toString(episode));
    }

    /** Aired episodes of a show's season (-1: of every season but the specials). */
    private static final String AIRED = "SELECT season_number, episode_number FROM episode e WHERE parent_id = ? "
            + "AND (CAST(? AS INTEGER) < 0 AND season_number > 0 OR season_number = ?) AND air_date <> '' AND air_date <= ?";

    /**
     * season is passed twice: once cast to an integer for the < 0 test, and once for season_number
     * = ?. With -1, every season above 0 is taken; with 2, only season 2. The date is today,
     * formatted as in refreshShow.
     */
    private static String[] airedArgs(String tmdbId, int season) {
        String s = Integer.toString(season);
        return new String[]{tmdbId, s, s, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())};
    }

    /** Whether the season (-1: the show) has aired episodes and all of them are watched. */
    public static boolean isSeasonWatched(String tmdbId, int season) {
        // Two queries: there is at least one aired episode, and no aired episode lacks a finished
        // watch. Hidden episodes don't count here, unlike watchedEpisodes in refreshShow. A season
        // with nothing aired yet returns false.
        return exists(AIRED, airedArgs(tmdbId, season)) && !exists(AIRED + " AND NOT EXISTS (SELECT * FROM watchhistory h "
                + "WHERE h.videoType = 'tv' AND h.tmdbId = e.parent_id AND h.seasonNumber = e.season_number "
                + "AND h.episodeNumber = e.episode_number AND h.completed = 1)", airedArgs(tmdbId, season));
    }

    public static boolean isShowWatched(String tmdbId) {
        return isSeasonWatched(tmdbId, -1);
    }

    /** Marks every aired episode of the season (-1: of the show) watched or unwatched, as markEpisode*. */
    public static void markSeasonWatched(String tmdbId, int season, boolean watched) {
        // Collected first and the cursor closed, because each mark below writes and recomputes.
        List<int[]> episodes = new ArrayList<>();
        try (Cursor c = db().rawQuery(AIRED, airedArgs(tmdbId, season))) {
            while (c.moveToNext()) {
                episodes.add(new int[]{c.getInt(0), c.getInt(1)});
            }
        }
        // Each episode is marked on its own. A 10-episode season runs 10 local recomputes and
        // queues 10 separate Trakt tasks.
        for (int[] e : episodes) {
            if (watched) markEpisodeWatched(tmdbId, e[0], e[1]);
            else markEpisodeUnwatched(tmdbId, e[0], e[1]);
        }
    }

    /** Replaces the local history of one episode (season and episode 0 for a movie) by a finished watch, or by none. */
    private static void setWatched(String tmdbId, String type, int season, int episode, boolean watched) {
        // Deleting first means a finished watch replaces any in-progress row, and marking twice
        // still leaves a single row.
        db().delete("watchhistory", "videoType = ? AND tmdbId = ? AND seasonNumber = ? AND episodeNumber = ?",
                new String[]{type, tmdbId, Integer.toString(season), Integer.toString(episode)});
        if (watched) {
            long now = System.currentTimeMillis();
            // traktId is copied from the title's watchList row, or NULL when it is not listed.
            // Length, stop point and percent are stored as 0.
            db().execSQL("INSERT INTO watchhistory (videoType, seasonNumber, episodeNumber, videoLength, stopPoint, completed, "
                    + "scrobblePercent, tmdbId, traktId, wl_lastUpdated, wl_lastActivity) VALUES (?, ?, ?, 0, 0, 1, 0, ?, "
                    + "(SELECT traktId FROM watchList WHERE videoType = ? AND tmdbId = ?), ?, ?)",
                    new Object[]{type, season, episode, tmdbId, type, tmdbId, now, now});
        }
        refresh(tmdbId, type);
    }

    /** Marks the episode watched here and in the Trakt history, and drops its paused playback. */
    public static boolean markEpisodeWatched(String tmdbId, int season, int episode) {
        // Returns true whatever happens on Trakt, which is never awaited.
        setWatched(tmdbId, "tv", season, episode, true);
        remote(() -> {
            TraktHelper.addHistory(tmdbId, "tv", season, episode);
            TraktHelper.deleteScrobbleEvent("shows", tmdbId, season, episode);
        });
        return true;
    }

    /** Deletes the episode's watches and progress here and on Trakt. */
    public static boolean markEpisodeUnwatched(String tmdbId, int season, int episode) {
        setWatched(tmdbId, "tv", season, episode, false);
        remote(() -> {
            TraktHelper.removeHistory(tmdbId, "tv", season, episode);
            TraktHelper.deleteScrobbleEvent("shows", tmdbId, season, episode);
        });
        return true;
    }

    /** Ends a started episode as watched: a scrobble stop at 100% on Trakt. */
    public static boolean finishEpisode(String tmdbId, int season, int episode) {
        setWatched(tmdbId, "tv", season, episode, true);
        // Sends a scrobble stop at 100 rather than addHistory. Retrying is left to
        // scrobbleEventWithRetry.
        remote(() -> TraktHelper.scrobbleEventWithRetry("stop", "shows", tmdbId, season, episode, 100));
        return true;
    }

    /** @return A random aired episode of the show (videoType "episode"), null when none is known */
    public static VideoItem getRandomEpisode(String tmdbId) {
        // ORDER BY RANDOM() LIMIT 1 picks one aired episode. Specials (season 0) and rows without
        // an air date never come up.
        try (Cursor c = db().rawQuery("SELECT * FROM episode WHERE parent_id = ? AND season_number > 0 AND air_date <> '' "
                + "AND air_date <= ? ORDER BY RANDOM() LIMIT 1",
                new String[]{tmdbId, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())})) {
            if (!c.moveToFirst()) return null;
            // Besides what the mapper reads, the type, the parent show id and the season and
            // episode numbers are set from the row.
            VideoItem v = (VideoItem) new VideoCursorMapper().convert(c);
            v.videoType = "episode";
            v.parentId = tmdbId;
            v.seasonNumber = c.getInt(c.getColumnIndexOrThrow("season_number"));
            v.episodeNumber = c.getInt(c.getColumnIndexOrThrow("episode_number"));
            return v;
        }
    }

    public static boolean isMovieInWatchlist(String tmdbId) {
        return exists("SELECT 1 FROM watchList WHERE videoType = 'movie' AND tmdbId = ?", tmdbId);
    }

    public static boolean isMovieWatched(String tmdbId) {
        return exists("SELECT 1 FROM watchhistory WHERE videoType = 'movie' AND tmdbId = ? AND completed = 1", tmdbId);
    }

    /** @return {position ms, length ms, percent × ProgressScale.factor} of the movie's unfinished watch, or zeros */
    public static long[] getMovieProgress(String tmdbId) {
        try (Cursor c = db().rawQuery("SELECT stopPoint, videoLength, scrobblePercent FROM watchhistory WHERE videoType = 'movie' "
                + "AND tmdbId = ? AND completed = 0", new String[]{tmdbId})) {
            return c.moveToFirst() ? new long[]{c.getLong(0), c.getLong(1), Math.round(c.getDouble(2) * ProgressScale.factor)} : new long[3];
        }
    }

    /** Marks the movie watched (or deletes its watches and progress) here and on Trakt. */
    public static boolean markMovieWatched(String tmdbId, boolean watched) {
        // Local history stores a movie as season and episode 0. The Trakt history calls pass -1,
        // -1, and the scrobble deletion passes 0, 0.
        setWatched(tmdbId, "movie", 0, 0, watched);
        remote(() -> {
            if (watched) TraktHelper.addHistory(tmdbId, "movie", -1, -1);
            else TraktHelper.removeHistory(tmdbId, "movie", -1, -1);
            TraktHelper.deleteScrobbleEvent("movies", tmdbId, 0, 0);
        });
        return true;
    }

    /**
     * Stores where playback of a debrid cloud file stopped, under its id and link type (such as
     * "rdDownloadLink"), replacing the earlier record. details (parsed from the file name) is not
     * stored.
     */
    public static void saveWatchProgress(String id, String linkType, String hash, long position, long total,
                                         boolean completed, model.LinkDetails details) {
        // completed is stored as 1 or 0, and wl_lastActivity as the current time in ms.
        db().execSQL("INSERT INTO debridwatch (debridId, linkType, hash, stopPoint, videoLength, completed, wl_lastActivity) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{id, linkType, hash, position, total, completed ? 1 : 0,
                System.currentTimeMillis()});
    }

    /**
     * {position, duration} stored for a debrid cloud file, {0, 0} when there is none.
     */
    public static long[] getSavedPosition(String id, String linkType) {
        // Keyed by id and link type together, so one id under two link types has two records. If
        // several rows match, the cursor's first row wins.
        try (Cursor c = db().rawQuery("SELECT stopPoint, videoLength FROM debridwatch WHERE debridId = ? AND linkType = ?",
                new String[]{id, linkType})) {
            return c.moveToFirst() ? new long[]{c.getLong(0), c.getLong(1)} : new long[]{0, 0};
        }
    }

    /**
     * Drops the progress record of a deleted debrid cloud file.
     */
    public static void deleteWatchItem(String id, String linkType) {
        // Removes every record with that id and link type.
        db().delete("debridwatch", "debridId = ? AND linkType = ?", new String[]{id, linkType});
    }
}
