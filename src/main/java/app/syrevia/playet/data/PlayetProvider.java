/*
 * Serves every app table through one ContentProvider. A URI's path is looked up in TABLES to pick
 * the SQLite table or view, and then query, insert, bulkInsert, update or delete runs against
 * AppDatabase's writable database. Each write then notifies observers of the request URI. Queries
 * on the list items path first turn a "key,asc|desc" sort into an ORDER BY through listOrder. A
 * path must be registered in TABLES before use, or table throws IllegalArgumentException. call
 * adds one extra operation that clears search results.
 */
package app.syrevia.playet.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's one content provider. Each contract URI is a path under AUTHORITY that names a table
 * or view of AppDatabase; several contract names may point at the same path. Paths mapped to
 * null are only notified, never stored.
 */
public class PlayetProvider extends ContentProvider {
    public static final String AUTHORITY = "app.syrevia.playet.provider";

    /**
     * Maps a path without its leading slash to a table name; the static block below fills it once
     * and it is only read after that.
     */
    private static final Map<String, String> TABLES = new HashMap<>();

    static {
        // Paths match whole, so "video/tv" and "video" are separate keys that reach the same
        // table. The two notify paths map to null, so table rejects them for every operation and
        // they work only as notification URIs.
        String[][] paths = {
            {"account", "account"}, {"traktlist", "traktlist"}, {"traktlistitem", "traktlistitem"},
            {"traktlistitem/items", "listitems"}, {"watchlist", "watchList"},
            {"watchlist/tv", "watchlist_tv"}, {"watchlist/movie", "watchlist_movie"},
            {"watchhistory", "watchhistory"}, {"trakthistory", "trakthistory"},
            {"hiddenepisodes", "hiddenepisodes"}, {"calendar", "calendar"},
            {"calendar/desc", "calendar"}, {"calendarpreview", "calendarPreview"},
            {"tv", "tv"}, {"movie", "movie"}, {"season", "season"}, {"episode", "episode"},
            {"episode/progress", "watchhistory"}, {"video", "video"}, {"video/tv", "video"},
            {"video/movie", "video"}, {"video/tv/notify", null}, {"video/movie/notify", null},
            {"results", "results"}, {"actor", "actor"}, {"debrid", "debrid"},
            {"alttitles", "alttitles"},
            {"links", "links"},
        };
        for (String[] p : paths) {
            TABLES.put(p[0], p[1]);
        }
    }

    /** Sort keys of the list screens and the list item columns they order by. */
    private static final Map<String, String> LIST_ORDER = new HashMap<>();

    static {
        // The values are SQL expressions placed verbatim into ORDER BY. The IFNULL/NULLIF forms
        // fall back to the underlying title's column when the show column is empty or null.
        String[][] keys = {
            {"rank", "showRank"}, {"added", "showAdded"}, {"title", "IFNULL(NULLIF(showTitle, ''), title)"},
            {"released", "IFNULL(NULLIF(showReleased, ''), release_date)"}, {"runtime", "IFNULL(showRuntime, runtime)"},
            {"popularity", "CAST(showPopularity AS REAL)"}, {"votes", "showVotes"}, {"rating", "rating"},
            {"watched", "showLastWatched"}, {"collected", "showCollected"}, {"type", "showVideoType"},
            {"random", "RANDOM()"},
        };
        for (String[] k : keys) {
            LIST_ORDER.put(k[0], k[1]);
        }
    }

    /**
     * The ORDER BY of a list screen's "key,asc|desc" sort (null stays null); an unknown key
     * orders by the list's rank.
     */
    static String listOrder(String sort) {
        if (sort == null) return null;
        // The limit of 2 keeps everything after the first comma in p[1]. For example, "title,desc"
        // gives the title expression plus " DESC", and "bogus" gives "showRank ASC".
        String[] p = sort.split(",", 2);
        String column = LIST_ORDER.get(p[0].trim());
        // Only an exact, case-sensitive "desc" after trimming sorts descending; "DESC", "down" or
        // a missing part all give ASC.
        return (column == null ? "showRank" : column) + (p.length > 1 && p[1].trim().equals("desc") ? " DESC" : " ASC");
    }

    /** The content URI of a provider path. */
    static Uri uri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    private static String table(Uri uri) {
        // getPath starts with '/', which substring(1) drops. Appended ids are part of the match,
        // so a path like "/links/5" is unknown and throws.
        String table = TABLES.get(uri.getPath().substring(1));
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    private SQLiteDatabase db() {
        // Fetched on each operation; the provider keeps no database handle of its own.
        return AppDatabase.getInstance(getContext()).getWritableDatabase();
    }

    private void notify(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the listitems view rewrites sortOrder; every other table passes the caller's
        // sortOrder to SQLite unchanged.
        if (table(uri).equals("listitems")) sortOrder = listOrder(sortOrder);
        Cursor cursor = db().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the request URI. Cursors observe descendants too, so a cursor on
        // "video" also reloads when "video/tv/notify" is notified.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db().insert(table(uri), null, values);
        notify(uri);
        // SQLiteDatabase.insert returns -1 on failure, and that becomes a null result instead of
        // the request URI with the new row id appended.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /** Inserts all rows in one transaction; returns the number inserted. */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = table(uri);
        SQLiteDatabase db = db();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                // A row whose insert returns -1 is skipped and not counted, but it does not roll
                // back the other rows.
                if (db.insert(table, null, v) >= 0) {
                    count++;
                }
            }
            // Without this mark, endTransaction rolls the whole batch back. An exception in the
            // loop skips the mark, so then none of the rows is kept.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Sends one notification for the whole batch, even when count is 0.
        notify(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db().update(table(uri), values, selection, selectionArgs);
        notify(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db().delete(table(uri), selection, selectionArgs);
        notify(uri);
        return count;
    }

    /** "searchClear" drops the search rows (results with no parent title in dvd_release_date). */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("searchClear".equals(method)) {
            // Search rows are the results rows with an empty or null dvd_release_date.
            // Similar-title and person rows keep an id in that column and survive the delete.
            db().delete("results", "dvd_release_date = '' OR dvd_release_date IS NULL", null);
            notify(VideoContract.VideoEntry.RESULTS_URI);
        }
        // Unknown method names do nothing, and no method returns a Bundle.
        return null;
    }
}
