/*
 * Declares the SQLite schema behind every content URI the app uses, and hands out one shared
 * helper per process. Library, list, watchlist, history, calendar, debrid and link tables are
 * created together from SCHEMA when the database file is first made. Views that join these tables
 * sit at the end of SCHEMA because they read from the tables created before them. Callers reach
 * the database only through getInstance, then open it for reading or writing through the usual
 * SQLiteOpenHelper calls.
 */
package app.syrevia.playet.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database. Tables re-written on every sync replace rows with the same key
 * (UNIQUE ... ON CONFLICT REPLACE), so a sync never leaves duplicates behind.
 */
public class AppDatabase extends SQLiteOpenHelper {
    private static final String NAME = "playet.db";
    private static final int VERSION = 1;
    /**
     * This is shared by all callers and is only assigned inside the synchronized getInstance.
     */
    private static AppDatabase instance;

    /** Columns shared by the tv and movie tables (TMDb details plus local watch state). */
    private static final String LIBRARY_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "video_id TEXT UNIQUE ON CONFLICT REPLACE, title TEXT, description TEXT, "
            + "card_image TEXT, background_image TEXT, release_date TEXT, year TEXT, "
            + "runtime INTEGER, rating REAL, certification TEXT, genre TEXT, imdb_id TEXT, "
            + "status TEXT, total_seasons INTEGER, total_episodes_aired INTEGER, "
            + "logoUrl TEXT DEFAULT '', logoUpdated INTEGER DEFAULT 0, "
            + "watchedEpisodes INTEGER DEFAULT 0, inProgressEpisodes INTEGER DEFAULT 0, "
            + "lastwatched INTEGER DEFAULT 0, datecollected INTEGER DEFAULT 0";

    /**
     * Used by both watchhistory and trakthistory, so the two tables have identical columns. They
     * have no unique key, so the same item can have many rows; CalendarDataSource groups them and
     * takes the latest wl_lastActivity.
     */
    private static final String HISTORY_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "videoType TEXT, seasonNumber INTEGER, episodeNumber INTEGER, "
            + "videoLength INTEGER, stopPoint INTEGER, completed INTEGER, scrobblePercent REAL, "
            + "tmdbId TEXT, traktId TEXT, wl_lastUpdated INTEGER, wl_lastActivity INTEGER";

    /**
     * Shared by calendar and calendarPreview. Neither table has a unique key, so rows are never
     * replaced by key. CalendarDataSource finds where a full calendar continues from the MIN and
     * MAX of calendarAirDate per calendarCalendarType. The season column is named
     * calednarSeasonNumber, and writers must use that exact key.
     */
    private static final String CALENDAR_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "calendarTmdbId TEXT, calendarVideoType TEXT, calendarCalendarType INTEGER, "
            + "calendarAirDate TEXT, calendarAirTime TEXT, calednarSeasonNumber INTEGER, "
            + "calendarEpisodeNumber INTEGER, calendarTitle TEXT, calendarEpisodeTitle TEXT";

    /** Rows of the home lists and of search, similar and actor results. */
    private static final String VIDEO_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "video_id TEXT, video_type TEXT, title TEXT, description TEXT, card_image TEXT, "
            + "background_image TEXT, release_date TEXT, rating REAL, category TEXT, "
            + "category_no INTEGER, page_no INTEGER, total_pages INTEGER, "
            + "dvd_release_date TEXT DEFAULT '', vod_release_date TEXT DEFAULT ''";

    /**
     * The statements run in array order, so each view must follow the tables it reads, and library
     * must come before listitems. ON CONFLICT REPLACE deletes the old row before inserting, so a
     * replaced row gets a new _id unless one is supplied. The library view's UNION ALL works only
     * because tv and movie share LIBRARY_COLUMNS. listitems LEFT JOINs library, so items without
     * details keep null detail columns. The watchlist views use an inner JOIN, so an entry with no
     * tv or movie row is left out.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE account (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "traktUuid TEXT UNIQUE ON CONFLICT REPLACE, traktUsername TEXT, "
            + "traktProfileUrl TEXT, traktSettings TEXT)",
        "CREATE TABLE traktlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, listName TEXT, "
            + "listRank INTEGER, listDesc TEXT, privacy TEXT, sortBy TEXT, sortHow TEXT, "
            + "created TEXT, updated TEXT, traktId INTEGER UNIQUE ON CONFLICT REPLACE, "
            + "traktSlug TEXT, userUsername TEXT, userSlug TEXT, userImageUrl TEXT, "
            + "userName TEXT, likedList INTEGER, numItems INTEGER)",
        "CREATE TABLE traktlistitem (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "listTraktId INTEGER, traktId INTEGER, showVideoType TEXT, showRank INTEGER, "
            + "showAdded TEXT, showTitle TEXT, showReleased TEXT, showRuntime INTEGER, "
            + "showVotes INTEGER, showPopularity TEXT, showTmdbId TEXT, showLastWatched TEXT, "
            + "showCollected TEXT, "
            + "UNIQUE (listTraktId, showVideoType, showTmdbId) ON CONFLICT REPLACE)",
        "CREATE TABLE watchList (_id INTEGER PRIMARY KEY AUTOINCREMENT, videoType TEXT, "
            + "tmdbId TEXT, traktId INTEGER, caughtUp INTEGER, wl_lastUpdated INTEGER, "
            + "wl_lastActivity INTEGER, nextSeason INTEGER, nextEpisode INTEGER, "
            + "UNIQUE (videoType, tmdbId) ON CONFLICT REPLACE)",
        "CREATE TABLE watchhistory (" + HISTORY_COLUMNS + ")",
        "CREATE TABLE trakthistory (" + HISTORY_COLUMNS + ")",
        "CREATE TABLE hiddenepisodes (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "hiddenParentId TEXT, hiddenSeasonNumber INTEGER, hiddenEpisodeNumber INTEGER, "
            + "UNIQUE (hiddenParentId, hiddenSeasonNumber, hiddenEpisodeNumber) ON CONFLICT REPLACE)",
        "CREATE TABLE tv (" + LIBRARY_COLUMNS + ")",
        "CREATE TABLE movie (" + LIBRARY_COLUMNS + ")",
        "CREATE TABLE season (_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id TEXT, "
            + "season_number INTEGER, title TEXT, description TEXT, card_image TEXT, "
            + "air_date TEXT, total_episodes_aired INTEGER, "
            + "UNIQUE (parent_id, season_number) ON CONFLICT REPLACE)",
        "CREATE TABLE episode (_id INTEGER PRIMARY KEY AUTOINCREMENT, video_id TEXT, "
            + "parent_id TEXT, season_number INTEGER, episode_number INTEGER, title TEXT, "
            + "description TEXT, card_image TEXT, air_date TEXT, runtime INTEGER, "
            + "UNIQUE (parent_id, season_number, episode_number) ON CONFLICT REPLACE)",
        "CREATE TABLE calendar (" + CALENDAR_COLUMNS + ")",
        "CREATE TABLE calendarPreview (" + CALENDAR_COLUMNS + ")",
        "CREATE TABLE video (" + VIDEO_COLUMNS + ")",
        "CREATE TABLE results (" + VIDEO_COLUMNS + ")",
        "CREATE TABLE actor (_id INTEGER PRIMARY KEY AUTOINCREMENT, actor_id TEXT, name TEXT, "
            + "character TEXT, profile_image TEXT, videoTmdbId TEXT, characterVideoType TEXT, "
            + "sortOrder INTEGER, "
            + "UNIQUE (videoTmdbId, characterVideoType, actor_id) ON CONFLICT REPLACE)",
        "CREATE TABLE debrid (_id INTEGER PRIMARY KEY AUTOINCREMENT, debridId TEXT, "
            + "parentId TEXT, name TEXT, hash TEXT, size INTEGER, progress INTEGER, status TEXT, "
            + "links TEXT, provider TEXT, sequence INTEGER, linkType TEXT)",
        // Playback progress of debrid cloud files, keyed by id and link type (WatchDataRefresher).
        "CREATE TABLE debridwatch (_id INTEGER PRIMARY KEY AUTOINCREMENT, debridId TEXT, "
            + "linkType TEXT, hash TEXT, stopPoint INTEGER, videoLength INTEGER, completed INTEGER, "
            + "wl_lastActivity INTEGER, UNIQUE (debridId, linkType) ON CONFLICT REPLACE)",
        "CREATE TABLE links (_id INTEGER PRIMARY KEY AUTOINCREMENT, queueKey INTEGER, "
            + "videoKey TEXT, fileName TEXT, source TEXT, quality TEXT, size INTEGER, "
            + "linkType INTEGER, hash TEXT, url TEXT)",
        "CREATE TABLE alttitles (_id INTEGER PRIMARY KEY AUTOINCREMENT, altvideoType TEXT, "
            + "altTmdbId TEXT, altTitle TEXT, "
            + "UNIQUE (altvideoType, altTmdbId, altTitle) ON CONFLICT REPLACE)",
        // Joined views: list items and watchlist entries with the details of their title.
        "CREATE VIEW library AS SELECT 'tv' AS video_type, * FROM tv "
            + "UNION ALL SELECT 'movie' AS video_type, * FROM movie",
        "CREATE VIEW listitems AS SELECT traktlistitem.*, l.title, l.description, l.card_image, "
            + "l.background_image, l.release_date, l.year, l.runtime, l.rating, "
            + "l.certification, l.watchedEpisodes, l.inProgressEpisodes, l.total_episodes_aired "
            + "FROM traktlistitem LEFT JOIN library l "
            + "ON l.video_type = showVideoType AND l.video_id = showTmdbId",
        "CREATE VIEW watchlist_tv AS SELECT tv.*, videoType, tmdbId, traktId, caughtUp, "
            + "wl_lastUpdated, wl_lastActivity, nextSeason, nextEpisode "
            + "FROM watchList JOIN tv ON tmdbId = video_id WHERE videoType = 'tv'",
        "CREATE VIEW watchlist_movie AS SELECT movie.*, videoType, tmdbId, traktId, caughtUp, "
            + "wl_lastUpdated, wl_lastActivity, nextSeason, nextEpisode "
            + "FROM watchList JOIN movie ON tmdbId = video_id WHERE videoType = 'movie'",
    };

    /**
     * The constructor is private, so every instance comes from getInstance. The null factory means
     * default cursors are used.
     */
    private AppDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, because this helper lives
            // as long as the process. The synchronized method ensures that concurrent first calls
            // still create only one helper.
            instance = new AppDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside its own transaction, so a statement that fails
        // leaves no partial schema behind.
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
