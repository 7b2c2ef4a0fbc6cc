/*
 * Writes quick watch flags straight into a title's tv or movie row, ahead of the counts
 * WatchDataRefresher recomputes, and notifies that table's details URI so open screens reload.
 * type is spliced into the SQL as the table name, so any other value makes the statements fail.
 */
package app.syrevia.playet.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.syrevia.playet.WeydGlobals;

/**
 * Local watch flags of a title in the tv or movie table. type is "tv" or "movie", which are also
 * the table names.
 */
public final class WatchStateHelper {
    private static SQLiteDatabase db() {
        return AppDatabase.getInstance(WeydGlobals.getAppContext()).getWritableDatabase();
    }

    private static void notifyTitle(String type) {
        WeydGlobals.getAppContext().getContentResolver().notifyChange(
                type.equals("tv") ? VideoContract.DetailsUris.TV_URI : VideoContract.DetailsUris.MOVIE_URI, null);
    }

    /** True when the title already counts as started (or watched) locally. */
    public static boolean hasWatchProgress(String tmdbId, String type) {
        // Either count above zero qualifies, so a fully watched title also returns true.
        try (Cursor c = db().rawQuery("SELECT 1 FROM " + type + " WHERE video_id = ? AND "
                + "(inProgressEpisodes > 0 OR watchedEpisodes > 0)", new String[]{tmdbId})) {
            return c.moveToFirst();
        }
    }

    /** Marks the title as in progress, watched now, so it shows as started before the next sync. */
    public static void createWatchProgress(String tmdbId, String type) {
        // MAX keeps a larger count and lifts 0 to 1. The next refreshShow or refreshMovie recount
        // overwrites it.
        db().execSQL("UPDATE " + type + " SET inProgressEpisodes = MAX(inProgressEpisodes, 1), "
                + "lastwatched = ? WHERE video_id = ?", new Object[]{System.currentTimeMillis(), tmdbId});
        notifyTitle(type);
    }

    /**
     * Sets the collected date of the title: flag < 0 means collected now, 0 means not collected,
     * any other value is the date in ms.
     */
    public static void refreshCollectedFlags(String type, String tmdbId, long flag) {
        // For example, flag -1 stores the current time, 0 stores 0, and 5000 stores 5000.
        long date = flag < 0 ? System.currentTimeMillis() : flag;
        db().execSQL("UPDATE " + type + " SET datecollected = ? WHERE video_id = ?", new Object[]{date, tmdbId});
        notifyTitle(type);
    }
}
