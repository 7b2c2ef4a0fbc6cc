/*
 * Fills calendar tables through a ContentResolver with entries built by CalendarDataSource, then
 * starts background TMDb caching for calendar ids not yet present in the local tv or movie tables.
 * A "get-calendar" intent, or one with no action, replaces or appends the rows at CONTENT_URI for
 * one calendar type. "update-calendar-preview" rebuilds types 1, 3, 4 and 5 at PREVIEW_URI. Both
 * paths end in cacheMissingTmdbIds, which shares the WeydGlobals calendar-caching flag with the
 * worker thread it starts. That flag stops overlapping caching passes and triggers a warning toast
 * while one is running.
 */
package app.syrevia.playet.data;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;

import java.util.ArrayList;
import java.util.List;

public class CalendarBuilderService extends IntentService {

    /**
     * The string passed to IntentService names its worker thread. Intents are handled one at a
     * time on that thread.
     */
    public CalendarBuilderService() {
        super("CalendarBuilderService");
    }

    /**
     * Runs on its own thread. The two cache steps fail independently, and the caching flag is
     * cleared at the end either way, so a later request can start a new caching pass.
     */
    private static void cacheCalendarMetadata(List<String> tvList, List<String> movieList){
        // The method is static and runs on its own thread, so it takes the application context
        // from WeydGlobals rather than from the service.
        TmdbDetailsFetcher tmdbFetcher = new TmdbDetailsFetcher(WeydGlobals.getAppContext());
        // Cache TV details
        try {
            tmdbFetcher.cacheDetails(tvList, "tv");
        } catch (Exception ignored) { }
        // Cache movies
        try {
            tmdbFetcher.cacheDetails(movieList, "movie");
        } catch (Exception ignored) { }
        WeydGlobals.setCalendarCaching(false);
    }

    /**
     * tableName is concatenated straight into the SQL. The callers here pass "calendar" or
     * "calendarPreview". Two queries collect ids of each type that have no local details, and both
     * lists go to a single worker thread.
     */
    private void cacheMissingTmdbIds(String tableName) {
        // WeydGlobals.isCalendarCaching() is true from here until caching finishes.
        // onHandleIntent shows its "still caching" toast while it is true.
        if (WeydGlobals.isCalendarCaching()) {
            return;
        }
        // Set before any query runs, so intents handled while a worker thread is still caching
        // return early above.
        WeydGlobals.setCalendarCaching(true);
        SQLiteOpenHelper library = AppDatabase.getInstance(getApplicationContext());
        // Cache TV start
        List<String> tvList = new ArrayList<>();
        // Keeps only calendar ids for which the subquery finds no tv row whose video_id matches.
        // For example, calendar ids 100 and 200 with a tv row for 100 leave tvList as ["200"].
        String sql = "SELECT " + "calendarTmdbId" +
                " FROM " + tableName +
                " WHERE " + "calendarVideoType" + " = 'tv' AND " +
                "NOT EXISTS ( SELECT * FROM tv WHERE " +
                "calendarVideoType" + " = 'tv' AND " +
                "calendarTmdbId" + " = video_id ) ";
        try {
            Cursor cursor = library.getReadableDatabase().rawQuery(sql, null);
            if (cursor != null) {
                // moveToFirst returns false on an empty result, so the loop is skipped and the
                // list stays empty.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        int columnIndex = cursor.getColumnIndex("calendarTmdbId");
                        String tmdbId = cursor.getString(columnIndex);
                        // Skips both SQL NULL and the literal text "null", so neither reaches the
                        // fetcher.
                        if (tmdbId != null && !tmdbId.equals("null")) {
                            tvList.add(tmdbId);
                        }
                        cursor.moveToNext();
                    }
                }
                // Closed only if the cursor is still open. An exception inside the try instead
                // jumps to the catch, keeps the ids gathered so far and moves on to the movie
                // query.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception ignored){} // TV End
        // Cache Movie Start
        List<String> movieList = new ArrayList<>();
        // The same lookup as the TV query, checked against the movie table.
        sql = "SELECT " + "calendarTmdbId" +
                " FROM " + tableName +
                " WHERE " + "calendarVideoType" + " = 'movie' AND " +
                "NOT EXISTS ( SELECT * FROM movie WHERE " +
                "calendarVideoType" + " = 'movie' AND " +
                "calendarTmdbId" + " = video_id ) ";
        try {
            Cursor cursor = library.getReadableDatabase().rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        int columnIndex = cursor.getColumnIndex("calendarTmdbId");
                        String tmdbId = cursor.getString(columnIndex);
                        if (tmdbId != null && !tmdbId.equals("null")) {
                            movieList.add(tmdbId);
                        }
                        cursor.moveToNext();
                    }
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception ignored) {}
        // Start Caching if there are items in lists
        if ((movieList.size()+tvList.size()) > 0) {
            // Caching runs off the service thread, and that thread then clears the caching flag.
            new Thread(() -> cacheCalendarMetadata(tvList, movieList)).start();
        } else {
            // No thread was started to clear the flag, so it is cleared here. Without this, every
            // later pass would return early.
            WeydGlobals.setCalendarCaching(false);
        }
    }

    /**
     * Removes only the preview rows of one calendar type, then inserts freshly built entries; the
     * final true argument differs from the get-calendar path. Each call has its own try, so a
     * failure in one type does not stop the types refreshed after it.
     */
    private void refreshCalendarType(int calendarType, CalendarDataSource calendarDataSource) {
        try {
            ContentResolver cr = getApplicationContext().getContentResolver();
            // Clear current entries with the same type
            String[] queryParams = new String[] { Integer.toString(calendarType) };
            cr.delete(CalendarContract.CalendarEntry.PREVIEW_URI, "calendarCalendarType = ? ",
                    queryParams);
            // Add refreshed entries
            List<ContentValues> newContentList = calendarDataSource
                    .getCalendarEntries(calendarType, -1, -1, true);
            // With an empty list, the type's old rows stay deleted and nothing replaces them.
            if (newContentList.size() > 0) {
                ContentValues[] newContentArray = new ContentValues[newContentList.size()];
                newContentArray = newContentList.toArray(newContentArray);
                cr.bulkInsert(CalendarContract.CalendarEntry.PREVIEW_URI, newContentArray);
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CalendarDataSource calendarDataSource = new CalendarDataSource(getApplicationContext());
        // A null intent falls into the first branch but fails the extra check there, so nothing
        // happens.
        String action = intent != null ? intent.getAction() : null;
        if (action == null || action.equals("get-calendar")) {
            if (intent != null && intent.hasExtra("calendarType")) {
                // The default 1 is used only when the extra is present but not an int.
                int calendarType = intent.getIntExtra("calendarType", 1);
                // Type 1 never shows the warning. Other types warn while an earlier caching pass
                // is still running.
                if (calendarType != 1 && WeydGlobals.isCalendarCaching()) {
                    Utils.showToast("Calendar data is still caching from TMDb.\n" +
                            "Results may be limited.", Toast.LENGTH_LONG);
                }
                // Without a true getMore extra, the whole table is cleared before inserting, so
                // each request replaces what the previous one wrote.
                boolean getMore = false;
                if (intent.hasExtra("getMore")) {
                    getMore = intent.getBooleanExtra("getMore", false);
                }
                try {
                    ContentResolver cr = getApplicationContext().getContentResolver();
                    // The "1 = 1" condition matches every row of every calendar type.
                    if (!getMore) {
                        // Clear table for all records
                        cr.delete(CalendarContract.CalendarEntry.CONTENT_URI, "1 = 1", null);
                    }
                    // Add new entries
                    List<ContentValues> newContentList = calendarDataSource
                            .getCalendarEntries(calendarType, -1, -1, false);
                    if (newContentList.size() > 0) {
                        ContentValues[] newContentArray = new ContentValues[newContentList
                                .size()];
                        newContentArray = newContentList.toArray(newContentArray);
                        cr.bulkInsert(CalendarContract.CalendarEntry.CONTENT_URI, newContentArray);
                        // Runs only after a non-empty insert, and scans the "calendar" table that
                        // was just filled.
                        cacheMissingTmdbIds("calendar");
                    }
                } catch (Exception ignored) {}
            }
        } else if (action != null && action.equals("update-calendar-preview")) {
            // The four preview types are rebuilt in sequence before one caching pass covers all of
            // them.
            refreshCalendarType(1, calendarDataSource);
            refreshCalendarType(3, calendarDataSource);
            refreshCalendarType(4, calendarDataSource);
            refreshCalendarType(5, calendarDataSource);
            cacheMissingTmdbIds("calendarPreview");
        }
    }
}
