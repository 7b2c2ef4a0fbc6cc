package app.syrevia.playet.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.syrevia.playet.WeydGlobals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Recomputes the local watch state that the screens read (counts on tv/movie rows, the next
 * episode of each watchlist show) and tells the screens to reload.
 */
public final class WatchDataRefresher {
    private static SQLiteDatabase db() {
        return AppDatabase.getInstance(WeydGlobals.getAppContext()).getWritableDatabase();
    }

    /** Makes the list and watchlist screens reload. */
    public static void refreshLists() {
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
        List<String> shows = new ArrayList<>();
        try (Cursor c = db().rawQuery("SELECT tmdbId FROM watchList WHERE videoType = 'tv'"
                + (force ? "" : " AND NOT EXISTS (SELECT * FROM episode WHERE parent_id = tmdbId)"), null)) {
            while (c.moveToNext()) {
                shows.add(c.getString(0));
            }
        }
        TmdbDetailsFetcher fetcher = new TmdbDetailsFetcher(WeydGlobals.getAppContext());
        for (String show : shows) {
            try {
                fetcher.fetchEpisodes(show);
            } catch (Exception ignored) {}
            refreshShow(show);
        }
        refreshLists();
    }

    /** Recomputes the watched, in-progress and last-watched values of one movie. */
    public static void refreshMovie(String tmdbId) {
        db().execSQL("UPDATE movie SET "
                + "watchedEpisodes = (SELECT COUNT(*) FROM watchhistory WHERE videoType = 'movie' AND tmdbId = video_id AND completed = 1), "
                + "inProgressEpisodes = (SELECT COUNT(*) FROM watchhistory WHERE videoType = 'movie' AND tmdbId = video_id AND completed = 0), "
                + "lastwatched = IFNULL((SELECT MAX(wl_lastActivity) FROM watchhistory WHERE videoType = 'movie' AND tmdbId = video_id), lastwatched) "
                + "WHERE video_id = ?", new Object[]{tmdbId});
        WeydGlobals.getAppContext().getContentResolver().notifyChange(VideoContract.EpisodesUri.MOVIE_URI, null);
    }

    /**
     * Recomputes one show: watched episodes (hidden ones count as watched), in-progress episodes,
     * last watched, and on its watchlist row the next aired episode after the furthest one watched
     * (caughtUp when there is none).
     */
    public static void refreshShow(String tmdbId) {
        SQLiteDatabase db = db();
        db.execSQL("UPDATE tv SET "
                + "watchedEpisodes = (SELECT COUNT(*) FROM episode e WHERE e.parent_id = tv.video_id AND ("
                + "EXISTS (SELECT * FROM watchhistory h WHERE h.videoType = 'tv' AND h.tmdbId = e.parent_id AND h.seasonNumber = e.season_number AND h.episodeNumber = e.episode_number AND h.completed = 1) OR "
                + "EXISTS (SELECT * FROM hiddenepisodes x WHERE x.hiddenParentId = e.parent_id AND x.hiddenSeasonNumber = e.season_number AND x.hiddenEpisodeNumber = e.episode_number))), "
                + "inProgressEpisodes = (SELECT COUNT(*) FROM watchhistory WHERE videoType = 'tv' AND tmdbId = video_id AND completed = 0), "
                + "lastwatched = IFNULL((SELECT MAX(wl_lastActivity) FROM watchhistory WHERE videoType = 'tv' AND tmdbId = video_id), lastwatched) "
                + "WHERE video_id = ?", new Object[]{tmdbId});
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        int season = 0;
        int episode = 0;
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
        db.execSQL("UPDATE watchList SET nextSeason = ?, nextEpisode = ?, caughtUp = ?, wl_lastUpdated = ? "
                + "WHERE videoType = 'tv' AND tmdbId = ?",
                new Object[]{season, episode, season == 0 ? 1 : 0, System.currentTimeMillis(), tmdbId});
        ContentResolver cr = WeydGlobals.getAppContext().getContentResolver();
        cr.notifyChange(VideoContract.EpisodesUri.TV_URI, null);
        cr.notifyChange(WatchContract.WatchListUris.CONTENT_URI, null);
    }
}
