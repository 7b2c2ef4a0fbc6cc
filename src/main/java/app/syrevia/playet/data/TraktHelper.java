/*
 * Connects the app's Trakt account features to a set of JNI calls and to the local content
 * providers. The native methods reach the remote side. The Java methods cache accounts, lists,
 * list items and ratings locally and start the background update services. Account rows are keyed
 * by traktUuid. Watchlist and collection entries sit in the list-item table under the pseudo list
 * ids -2 and -1, which syncCustomLists also writes as list rows so that pruning keeps them. All
 * state is static, so every caller shares the same updating flag and the same cached tables.
 */
package app.syrevia.playet.data;

import static app.syrevia.playet.WeydGlobals.checkOfflineModeReminder;
import static app.syrevia.playet.WeydGlobals.getAppContext;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.ArrayMap;

import androidx.annotation.Keep;
import androidx.preference.PreferenceManager;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.data.AccountContract.AccountUris;
import app.syrevia.playet.data.TraktListContract.ListUris;
import app.syrevia.playet.data.TraktListContract.TraktListUris;
import app.syrevia.playet.data.WatchContract.WatchHistoryUris;
import app.syrevia.playet.data.WatchContract.WatchListUris;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import model.AccountCursorMapper;
import model.TraktProfile;

import org.json.JSONArray;
import org.json.JSONObject;

public class TraktHelper {

    /**
     * Guard read by runUpdateIfIdle and isUpdating. It is set and cleared inside a single
     * runUpdateIfIdle call, and startService returns without waiting for the service, so the flag
     * is true only while the intents are being dispatched.
     */
    private static boolean updating = false;

    static
    {
        // Loads the JNI library so every native declaration in this class can be bound; it runs
        // once, when the class is first initialized, before any native method can be called.
        System.loadLibrary("weyd");
    }

    /**
     * Other classes call the public natives directly. The private ones (scrobble saving, list
     * fetches, ratings, id lookup and list edits) are reached only through the Java wrappers
     * below, which parse their JSON text or retry on a false result.
     */
    @Keep
    public static native String authorizeUser();

    @Keep
    public static native int pollAuthorization();

    @Keep
    public static native boolean saveTraktAuth(String tokenJson);

    @Keep
    public static native String getUser();

    @Keep
    public static native boolean addCollectionAfterWatched(String tmdbId, String videoType, int season, int episode);

    @Keep
    public static native boolean addHistory(String tmbdID,String videoType, int season, int episode);

    @Keep
    public static native boolean removeHistory(String tmbdID,String videoType,int season,int episode);

    @Keep
    public static native int[] getNextEpisode(String show_traktID);

    @Keep
    public static native String getScrobbleEvents(String videoTmdbId);

    /**
     * The wrappers treat a false result as the retryable case. In scrobbleEvent and
     * retryScrobbleStop an exception ends the attempt chain; only scrobbleEventWithRetry counts an
     * exception as one more failed attempt.
     */
    @Keep
    private static native boolean saveScrobbleEvent(String status, String type, String tmdbId, int season, int episode, double progress);

    @Keep
    public static native boolean deleteScrobbleEvent(String type, String tmdbId,int season,int episode);

    @Keep
    public static native String checkWatchListWithTmdbId(String tmdbId, String videoType, String listSlug);

    @Keep
    public static native String addWatchlist(String tmdbId, String videoType, String listSlug);

    @Keep
    public static native boolean removeWatchlist(String tmdbId, String videoType);

    @Keep
    public static native String addCollection(String tmdbId, String videoType);

    @Keep
    public static native boolean removeCollection(String tmdbId, String videoType);

    @Keep
    public static native boolean addRating(String tmdbId, String videoType, int rating);

    @Keep
    public static native boolean removeRating(String tmdbId, String videoType);

    /**
     * Returns JSON array text for one list, chosen by owner slug and list id. The sync methods
     * read traktId, showVideoType, showRank, showAdded, showTitle, showReleased, showRuntime,
     * showVotes, showPopularity and showTmdbId from each element.
     */
    @Keep
    private static native String getListItems(String listUsername,String listId);

    /**
     * getLikedLists and getCustomLists return JSON array text of list objects. Their keys (name,
     * rank, description, privacy, sortBy, sortHow, created, updated, traktId, traktSlug, the user
     * fields, likedList, numItems) are copied one to one into traktlist columns.
     */
    @Keep
    private static native String getLikedLists();

    @Keep
    private static native String getCustomLists();

    @Keep
    public static native String getCalendarMovies(String startDate, int region, String days);

    @Keep
    public static native String getNewShows(String startDate, int region, String days);

    @Keep
    public static native String getAirDate(String tmdbId, String videoType, String endDate);

    @Keep
    public static native String getNewPremieres(String startDate, int region, String days);

    @Keep
    public static native String getMyCalendar(String startDate, int days);

    /**
     * Returns JSON array text for the given type; getRating expects each element to hold an
     * integer rating plus movie.ids.tmdb or show.ids.tmdb.
     */
    @Keep
    private static native String getRatings(String videoType);

    /**
     * Upserts the account row for traktUuid. It queries by uuid and inserts when the cursor is
     * null or empty; otherwise it falls through to an update with the same values. It returns
     * false only when the query, the insert or the update throws.
     */
    public static boolean saveTraktUser(String traktUuid, String traktUsername, String traktProfileUrl, String traktSettings) {
        ContentValues values;
        try {
            Map preferences = getTraktPrefs();
            // When traktSettings is null or empty, the Trakt-related preferences from
            // getTraktPrefs are serialized to JSON and stored instead, so a new row always carries
            // a settings snapshot that restoreAccount can replay.
            String settings = traktSettings == null || traktSettings.isEmpty() ? Utils.mapToJson(preferences).toString() : traktSettings;
            values = new ContentValues();
            values.put("traktUsername", traktUsername);
            values.put("traktProfileUrl", traktProfileUrl);
            values.put("traktSettings", settings);
            Cursor cursor = getAppContext().getContentResolver().query(AccountUris.CONTENT_URI,
                    null,
                    "traktUuid = ? ",new String[]{traktUuid},null);
            // A null cursor is handled like "no such account". traktUuid is added to values only
            // on the insert paths, so the update path never rewrites the key column.
            if(cursor == null) {
                values.put("traktUuid", traktUuid);
                getAppContext().getContentResolver().insert(AccountUris.CONTENT_URI, values);
                return true;
            }
            if(cursor.getCount() <= 0) {
                if(!cursor.isClosed())
                    cursor.close();
                values.put("traktUuid", traktUuid);
                getAppContext().getContentResolver().insert(AccountUris.CONTENT_URI, values);
                return true;
            }
            // Reaching this point means at least one row matched. values is reused for the update
            // below and leaves traktUuid unchanged.
            if(!cursor.isClosed())
                cursor.close();
        } catch (Exception ignored) {
            return false;
        }

        // account already exists, update it
        try {
            getAppContext().getContentResolver().update(AccountUris.CONTENT_URI, values, "traktUuid = ? ", new String[]{traktUuid});
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Keep
    private static native String lookupTraktId(String tmdbId, String videoType);

    @Keep
    private static native boolean addToList(String traktId, String tmdbId, String videoType, String listUsername);

    @Keep
    private static native boolean removeFromList(String traktId, String tmdbId, String videoType, String listUsername);

    @Keep
    public static native void logout();

    /**
     * Switches to a stored account in four steps: map the row, replay its settings into
     * preferences, clear the cached history, list, list-item and watchlist tables, then force a
     * full update. Returns null when no row matches. An exception after mapping is swallowed, and
     * the mapped account is still returned.
     */
    public static TraktProfile restoreAccount(String uuid) {
        TraktProfile account = null;
        try {
            Cursor cursor = getAppContext().getContentResolver().query(AccountUris.CONTENT_URI,
                    null,
                    "traktUuid = ? ",new String[]{uuid},null);
            if(cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
                if (cursor != null)
                    cursor.close();
                return account;
            }
            account = new AccountCursorMapper().fromCursor(cursor);
            cursor.close();
            // account.settings must be JSON object text; if parsing fails, the table wipes and the
            // forced update are skipped.
            Utils.restorePreferences(Utils.jsonToMap(new JSONObject(account.settings)),true);
            // The "1 = 1" condition deletes every row, so cached data from the previous account is
            // gone before startFullUpdate requests fresh data.
            getAppContext().getContentResolver().delete(WatchHistoryUris.ITEMS_URI,"1 = 1",null);
            getAppContext().getContentResolver().delete(ListUris.CONTENT_URI,"1 = 1",null);
            getAppContext().getContentResolver().delete(TraktListUris.CONTENT_URI,"1 = 1",null);
            getAppContext().getContentResolver().delete(WatchListUris.CONTENT_URI,"1 = 1",null);
            getAppContext().getContentResolver().delete(WatchHistoryUris.CONTENT_URI,"1 = 1",null);

            // force update
            startFullUpdate(true);

        }catch (Exception ignored) {}

        return account;
    }

    /**
     * Fire-and-forget scrobble with asynchronous retries. A false result schedules
     * retryScrobbleEvent through WeydGlobals.delayedExecutor with 1000 ms, which calls back here
     * with retry + 1. Starting at 0, attempts run with retry 0 to 4, at most five saves; the call
     * with retry 5 returns at once. Nothing happens while the library is disabled.
     */
    public static void scrobbleEvent(String scrobbleType,
                                     String scrobbleContentType,
                                     String videoTmdbId,
                                     int season,
                                     int episode,
                                     double progress,
                                     int retry) {

        if(!WeydGlobals.isLibraryEnabled())
            return;

        if(retry >= 5)
            return;

        // Content type "shows" maps to "tv"; every other value, including "movies", maps to
        // "movie". This is the type key passed to WatchStateHelper.
        String type = scrobbleContentType.equals("shows") ? "tv" : "movie";

        try {
            boolean scrobbleResult = saveScrobbleEvent(scrobbleType,scrobbleContentType,videoTmdbId,season,episode,progress);
            if(!scrobbleResult) {
                Runnable task = () -> retryScrobbleEvent(scrobbleType, scrobbleContentType, videoTmdbId, season, episode, progress,retry);
                CompletableFuture.runAsync(task,WeydGlobals.delayedExecutor(1000L, TimeUnit.MILLISECONDS));
            } else {

                boolean startMarked = false;
                // After a successful "start", a local watch-progress record is created through the
                // same 1000 ms scheduling, but only when hasWatchProgress reports none for this id
                // and type.
                if(scrobbleType.equals("start")) {
                    startMarked = WatchStateHelper.hasWatchProgress(videoTmdbId,type);
                }

                if(scrobbleType.equals("start") && !startMarked) {
                    Runnable task = () -> retryStartMark(videoTmdbId,type);
                    CompletableFuture.runAsync(task,WeydGlobals.delayedExecutor(1000L, TimeUnit.MILLISECONDS));
                }
            }
        } catch (Exception ignored){}
    }

    private static void retryStartMark(String videoTmdbId, String videoType) {
        WatchStateHelper.createWatchProgress(videoTmdbId,videoType);
    }

    /**
     * Blocking variant. It tries up to six times (retry 0 through 5), sleeps 200 ms after each
     * false result, and returns true on the first success. If all six results are false, the
     * caller sleeps 6 × 200 = 1200 ms plus the call time before getting false. An exception counts
     * as an attempt but skips the sleep.
     */
    public static boolean scrobbleEventWithRetry(String scrobbleType, String scrobbleContentType, String videoTmdbId, int season, int episode, double progress) {
        if(!WeydGlobals.isLibraryEnabled())
            return false;

        int retry = 0;
        boolean scrobbleResult;
        String type = scrobbleContentType.equals("shows") ? "tv" : "movie";

        while(retry <= 5) {
            try {
                scrobbleResult = saveScrobbleEvent(scrobbleType, scrobbleContentType, videoTmdbId, season, episode, progress);
                if (!scrobbleResult) {
                    Thread.sleep(200L);
                    retry++;
                    continue;
                }
            } catch (Exception ignored) {
                retry++;
                continue;
            }

            // This start-mark step sits outside the retry handling. Its exceptions are ignored and
            // the method still returns true, because the scrobble itself has already succeeded.
            try {
                boolean startMarked = false;
                if(scrobbleType.equals("start")) {
                    startMarked = WatchStateHelper.hasWatchProgress(videoTmdbId,type);
                }

                if(scrobbleType.equals("start") && !startMarked) {
                    Runnable task = () -> retryStartMarkSync(videoTmdbId,type);
                    CompletableFuture.runAsync(task,WeydGlobals.delayedExecutor(1000L, TimeUnit.MILLISECONDS));
                }
            } catch (Exception ignored) {}
            return true;
        }

        return false;
    }

    private static void retryStartMarkSync(String videoTmdbId, String videoType) {

        WatchStateHelper.createWatchProgress(videoTmdbId,videoType);
    }

    /**
     * Runs on the delayed executor and re-enters scrobbleEvent with the counter raised by one;
     * that counter is what bounds the asynchronous retry chain.
     */
    private static void retryScrobbleEvent(String scrobbleType,
                                           String scrobbleContentType,
                                           String videoTmdbId,
                                           int season,
                                           int episode,
                                           double progress,
                                           int retry) {
        scrobbleEvent(scrobbleType, scrobbleContentType, videoTmdbId, season, episode, progress,retry+ 1);
    }

    /**
     * Sends a 100% "stop" scrobble and retries by direct recursion, with no delay. It stops only
     * when retry > 5, so a first call with retry 0 makes up to six attempts (0 to 5). "tv" sends
     * content type "shows" with the given season and episode; any other type sends "movies" with
     * season and episode forced to 0.
     */
    public static void retryScrobbleStop(String videoType, String tmdbId, int season, int episode, int retry) {

        if(!WeydGlobals.isLibraryEnabled())
            return;

        if(retry > 5)
            return;

        try {
            boolean scrobbleResult;
            if (videoType.equals("tv")) {
                scrobbleResult = saveScrobbleEvent("stop", "shows", tmdbId, season, episode, 100.0);
            } else {
                scrobbleResult = saveScrobbleEvent("stop", "movies", tmdbId, 0, 0, 100.0);
            }

            if (!scrobbleResult)
                retryScrobbleStop(videoType, tmdbId, season, episode, retry + 1);
        } catch (Exception ignored){}
    }

    /**
     * Always uses the "update-history-shows" action; the media kind travels only in the videotype
     * extra. That extra is "shows" when whereFrom is "tv" and "movies" otherwise. whereFrom must
     * not be null, and startService failures are ignored.
     */
    public static void startHistoryUpdate(String tmdbID, String traktId, String whereFrom) {
        Intent intent = new Intent(getAppContext(), TraktUpdateService.class);
        intent.setAction("update-history-shows");
        if(whereFrom.equals("tv")) {
            intent.putExtra("videotype", "shows");
        } else {
            intent.putExtra("videotype", "movies");
        }
        intent.putExtra("traktId",traktId);
        intent.putExtra("tmdbId",tmdbID);
        try {
            getAppContext().startService(intent);
        } catch (Exception ignored){}
    }

    /**
     * Stops TraktUpdateService, then queues watchlist and history refreshes for shows and a
     * calendar preview build. Last comes an async list sync, when list sync is enabled. force is
     * passed as checkNewEpisodes only on the watchlist intent. Unlike in the other helpers,
     * startService errors here reach the caller.
     */
    public static void startFullUpdate(boolean force) {

        Intent intent = new Intent(getAppContext(), TraktUpdateService.class);
        // The same Intent object is used first to stop the service and then, after its action and
        // extras are set, to start the watchlist refresh.
        getAppContext().stopService(intent);

        // watchlist update shows
        intent.setAction("update-watchlist-shows");
        intent.putExtra("videotype", "shows");
        intent.putExtra("checkNewEpisodes", force);
        getAppContext().startService(intent);

        // history update shows
        Intent historyIntent = new Intent(getAppContext(), TraktUpdateService.class);
        historyIntent.setAction("update-history-shows");
        historyIntent.putExtra("videotype", "shows");
        getAppContext().startService(historyIntent);

        // calendar preview update
        Intent calendarIntent = new Intent(getAppContext(), CalendarBuilderService.class);
        calendarIntent.setAction("update-calendar-preview");
        getAppContext().startService(calendarIntent);

        // Lists are synced only when list sync is enabled, on a separate thread.
        if(WeydGlobals.isListSyncEnabled())
            syncAllListsAsync();
    }

    /**
     * Same dispatch as startFullUpdate, but with showToast false on both TraktUpdateService
     * intents and no checkNewEpisodes extra. While updating is true the call returns at once; the
     * flag is cleared at the end of this method, so it does not cover the time the services
     * themselves run.
     */
    public static void runUpdateIfIdle() {

        if(updating)
            return;

        updating = true;

        Intent intent = new Intent(getAppContext(), TraktUpdateService.class);
        getAppContext().stopService(intent);

        // watchlist update shows
        intent.setAction("update-watchlist-shows");
        intent.putExtra("showToast",false);
        intent.putExtra("videotype", "shows");
        getAppContext().startService(intent);

        // history update shows
        Intent historyIntent = new Intent(getAppContext(), TraktUpdateService.class);
        historyIntent.setAction("update-history-shows");
        historyIntent.putExtra("showToast",false);
        historyIntent.putExtra("videotype", "shows");
        getAppContext().startService(historyIntent);

        // calendar preview update
        Intent calendarIntent = new Intent(getAppContext(), CalendarBuilderService.class);
        calendarIntent.setAction("update-calendar-preview");
        getAppContext().startService(calendarIntent);

        if(WeydGlobals.isListSyncEnabled())
            syncAllListsAsync();

        updating = false;
    }

    /**
     * Adds a local watchlist entry, a list-item row with listTraktId -2, unless a -2 row with the
     * same tmdbId already exists; the check ignores video type. A traktId that is null or not a
     * number is stored as 0. Unused text columns get empty strings, and showAdded gets the current
     * time. Returns early when checkOfflineModeReminder returns false.
     */
    public static void addWatchlistItem(String itemVideoType, String itemTmdbId, String itemTraktId) {

        if(!checkOfflineModeReminder())
            return;

        // check if item already exists in database
        Cursor c = getAppContext().getContentResolver().query(TraktListUris.QUERY_URI,
                null,
                "showTmdbId = ? AND listTraktId = ? ",new String[]{itemTmdbId, "-2"},null);
        // A null cursor skips the duplicate check, and the insert goes ahead.
        if(c  != null) {
            int count = c.getCount();
            if(!c.isClosed())
                c.close();
            if(count > 0) {
                return;
            }
        }

        long traktIdLong = 0;
        try {
            long parsedId = Long.parseLong(itemTraktId);
            traktIdLong = parsedId;
        }catch (Exception ignored){}

        ContentValues insertValues = new ContentValues();
        insertValues.put("showCollected","");
        insertValues.put("showTitle","");
        insertValues.put("showReleased","");
        insertValues.put("showPopularity","");
        insertValues.put("showLastWatched","");
        insertValues.put("showVideoType", itemVideoType);
        insertValues.put("listTraktId", -2);
        insertValues.put("traktId", traktIdLong);
        insertValues.put("showTmdbId", itemTmdbId);
        // A new SimpleDateFormat is built per call because that class is not thread-safe. The UTC
        // zone makes the literal 'Z' suffix match the time it formats.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        insertValues.put("showAdded",sdf.format(System.currentTimeMillis()));

        // insert list item to local list
        try {
            getAppContext().getContentResolver().insert(TraktListUris.CONTENT_URI,insertValues);
        }catch (Exception ignored){}
    }

    /**
     * Unlike removeWatchlistEntry, this also matches on showVideoType and skips the offline-mode
     * check.
     */
    public static void deleteWatchlistItemByType(String videoType, String tmdbId) {
        try {
            getAppContext().getContentResolver().delete(TraktListUris.CONTENT_URI,
                    "showVideoType =  ?  AND listTraktId = ?  AND showTmdbId = ? ",new String[]{videoType,"-2",tmdbId});
        } catch (Exception ignored){}
    }

    /**
     * Same insert pattern as addWatchlistItem, but into the collection pseudo list -1, stamping
     * showCollected instead of showAdded. After the insert it refreshes the collected flags with
     * -1L and removes the item from the local watchlist, so collecting moves the entry out of the
     * watchlist. When a duplicate is found, it returns before either step.
     */
    public static void addCollectionItem(String itemVideoType, String itemTmdbId, String itemTraktId) {
        if(!checkOfflineModeReminder())
            return;

        // check if item already exists in database
        Cursor c = getAppContext().getContentResolver().query(TraktListUris.QUERY_URI,
                null,
                "showTmdbId = ? AND listTraktId = ? ",new String[]{itemTmdbId, "-1"},null);
        if(c  != null) {
            int count = c.getCount();
            if(!c.isClosed())
                c.close();
            if(count > 0) {
                return;
            }
        }

        long traktIdLong = 0;
        try {
            long parsedId = Long.parseLong(itemTraktId);
            traktIdLong = parsedId;
        }catch (Exception ignored){}

        ContentValues insertValues = new ContentValues();
        insertValues.put("showAdded","");
        insertValues.put("showTitle","");
        insertValues.put("showReleased","");
        insertValues.put("showPopularity","");
        insertValues.put("showLastWatched","");
        insertValues.put("showVideoType", itemVideoType);
        insertValues.put("listTraktId", -1);
        insertValues.put("traktId", traktIdLong);
        insertValues.put("showTmdbId", itemTmdbId);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        insertValues.put("showCollected",sdf.format(System.currentTimeMillis()));

        // insert list item to local list
        try {
            getAppContext().getContentResolver().insert(TraktListUris.CONTENT_URI,insertValues);
        }catch (Exception ignored){}

        WatchStateHelper.refreshCollectedFlags(itemVideoType, itemTmdbId, -1L);
        removeWatchlistEntry(itemVideoType, itemTmdbId);
    }

    /**
     * The query only checks that a collection row exists. The delete and the collected-flag
     * refresh with 0L run only in that case; both sit in one try, so a failed delete also skips
     * the refresh.
     */
    public static void removeCollectionEntry(String videoType, String itemTmdbId) {
        if(!checkOfflineModeReminder())
            return;

        Cursor c = getAppContext().getContentResolver().query(TraktListUris.QUERY_URI,
                null,
                "showTmdbId = ? AND listTraktId = ? ",new String[]{itemTmdbId, "-1" },null);
        if(c  != null) {
            if(c.getCount() > 0) {
                try {
                    getAppContext().getContentResolver().delete(TraktListUris.CONTENT_URI, "showTmdbId = ? AND listTraktId = ? ", new String[]{itemTmdbId, "-1"});
                    WatchStateHelper.refreshCollectedFlags(videoType, itemTmdbId, 0L);
                } catch (Exception ignored){}
            }
            if(!c.isClosed())
                c.close();
        }
    }

    /**
     * Deletes every -2 row for the tmdbId, whatever its video type, once a query finds at least
     * one; a null cursor means nothing is deleted.
     */
    public static void removeWatchlistEntry(String videoType, String itemTmdbId) {
        if(!checkOfflineModeReminder())
            return;

        Cursor c = getAppContext().getContentResolver().query(TraktListUris.QUERY_URI,
                null,
                "showTmdbId = ? AND listTraktId = ? ",new String[]{itemTmdbId, "-2" },null);
        if(c  != null) {
            if(c.getCount() > 0) {
                try {
                    getAppContext().getContentResolver().delete(TraktListUris.CONTENT_URI, "showTmdbId = ? AND listTraktId = ? ", new String[]{itemTmdbId, "-2"});
                } catch (Exception ignored){}
            }
            if(!c.isClosed())
                c.close();
        }
    }

    /**
     * Deletes every account row. Returns true only when at least one row was removed; zero rows or
     * an exception both give false.
     */
    public static boolean clearAccount() {
        boolean accountDeleted = false;

        try {

            // prune account clean
            int result = getAppContext().getContentResolver().delete(AccountUris.CONTENT_URI, "1 = 1", null);
            if(result == 0)
                return accountDeleted;

            accountDeleted = true;

        } catch (Exception ignored){}

        return accountDeleted;
    }

    /**
     * Returns true only when the delete for this uuid removed at least one row; an exception gives
     * false.
     */
    public static boolean deleteAccountByUuid(String uuid) {

        int result = 0;
        try {
            result = getAppContext().getContentResolver().delete(AccountUris.CONTENT_URI, "traktUuid = ? ",new String[]{uuid});
        } catch (Exception ignored){ return false;}

        if(result == 0) {
            return false;
        }

        return true;
    }

    /**
     * Takes the list owner's slug from the cached list row (null when the list is not cached) and
     * passes it, with the list id, to the native add. On success a new thread resyncs custom lists
     * and notifies TraktListUris; the method returns true without waiting for that sync. A false
     * native result or any exception gives false.
     */
    public static boolean addToTraktList(long listId,String contentId, String videoType) {
        try {
            String userSlug = getUserSlugByTraktId(listId);
            // The list id goes over as decimal text; for example 12345L becomes "12345".
            if(addToList(Long.toString(listId), contentId,videoType, userSlug)) {
                Thread thread = new Thread(() -> refreshListsAndNotify());
                thread.start();
                return true;
            }
        } catch (Exception ignored){}
        return false;
    }

    /**
     * Mirror of addToTraktList for removal. Its follow-up thread runs syncListsAndNotify, which
     * does the same resync and notification as refreshListsAndNotify.
     */
    public static boolean removeFromTraktList(long listId,String contentId, String videoType) {
        try {
            String userSlug = getUserSlugByTraktId(listId);
            if(removeFromList(Long.toString(listId), contentId,videoType, userSlug)) {
                Thread thread = new Thread(() -> syncListsAndNotify());
                thread.start();
                return true;
            }
        } catch (Exception ignored){}
        return false;
    }

    /**
     * Resolves a Trakt id in three steps: the watchlist table, then the list-item table, then the
     * native lookup. "movie" is queried locally as "movie" and "show" as "tv"; any other value,
     * including "tv", is queried with an empty type string. The native call receives the original
     * videoType, not the mapped one.
     */
    public static String findTraktId(String videoTmdbId, String videoType) {
        String type = "";
        switch (videoType) {
            case "movie":
                type = "movie";
                break;
            case "show":
                type = "tv";
                break;
            default:
                type = "";
                break;
        }

        // try local database first using cursor
        try {
            Cursor cursor = getAppContext().getContentResolver().query(WatchListUris.CONTENT_URI,
                    null,
                    "videoType= ?  AND tmdbId = ? ",new String[]{
                            type,
                            videoTmdbId
                    },null);
            if(cursor != null) {
                if(cursor.getCount() > 0) {
                    if(cursor.moveToFirst()) {
                        // Only the first matching row is used, and its numeric traktId is returned
                        // as decimal text.
                        long traktId = cursor.getLong(cursor.getColumnIndex("traktId"));
                        cursor.close();
                        return Long.toString(traktId);
                    }
                }
                cursor.close();
            }
        }catch (Exception ignored){ }

        // try local database next using cursor
        try {
            // This second lookup covers items in any cached list, including the -1 and -2 pseudo
            // lists. A row written by addWatchlistItem with an unparsable id returns "0" here.
            Cursor cursor = getAppContext().getContentResolver().query(TraktListUris.CONTENT_URI,
                    null,
                    "showTmdbId = ? AND showVideoType = ? ", new String[]{
                            videoTmdbId,
                            type
                    }, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        long traktId = cursor.getLong(cursor.getColumnIndex("traktId"));
                        cursor.close();
                        return Long.toString(traktId);
                    }
                }
                cursor.close();
            }
        } catch (Exception ignored) { }

        // finally fall back to the native lookup
        return lookupTraktId(videoTmdbId, videoType);

    }

    /**
     * Returns the userSlug of the first cached list row with this traktId. It returns null when
     * the cursor is null, has no rows or the query throws. addToTraktList and removeFromTraktList
     * pass the result on as listUsername.
     */
    public static String getUserSlugByTraktId(long listId) {

        try {
            Cursor cursor = getAppContext().getContentResolver().query(ListUris.CONTENT_URI,
                    null,
                    "traktId = ? ",new String[]{
                            Long.toString(listId)
                    },null);

            if(cursor == null)
                return null;

            if(cursor.moveToFirst()) {
                String userSlug = cursor.getString(cursor.getColumnIndex("userSlug"));
                cursor.close();
                return userSlug;
            }
            if(!cursor.isClosed())
                cursor.close();

        }catch (Exception ignored){}

        return null;
    }

    /**
     * Fetches all ratings of the given type and scans them in order for a tmdb id equal to tmdbId,
     * returning that element's rating. "movie" reads the movie object; every other type reads the
     * show object. An element with a missing path or rating is skipped. Returns 0 when nothing
     * matches or the JSON text cannot be parsed.
     */
    public static int getRating(String videoType, String tmdbId) {
        boolean isMovie = false;
        if(videoType.equals("movie"))
            isMovie = true;

        int rating = 0;

        try {
            String ratingsObject = getRatings(videoType);
            JSONArray ratings = new JSONArray(ratingsObject);
            for(int i = 0; i < ratings.length();i++) {
                JSONObject ratingObject = ratings.getJSONObject(i);
                try {
                    String id = "";
                    if (isMovie) {
                        // getString turns a numeric tmdb value into text, so an id stored as 12345
                        // matches the argument "12345".
                        id = ratingObject.getJSONObject("movie").getJSONObject("ids").getString("tmdb");
                    } else {
                        id = ratingObject.getJSONObject("show").getJSONObject("ids").getString("tmdb");
                    }

                    if (id.equals(tmdbId)) {
                        rating = ratingObject.getInt("rating");
                        break;
                    }
                } catch (Exception ignored){}
            }

        } catch (Exception ignored){}

        return rating;
    }

    /**
     * Caches the user's liked lists. For each list, up to the lists_number preference capped at
     * 75, it builds a traktlist row and at once replaces that list's items in the list-item table.
     * After the loop, the old liked rows are replaced as a group, orphaned items are pruned, and
     * detail fetches for titles missing locally start asynchronously. A failure outside the
     * per-list try ends the method silently.
     */
    public static void syncLikedLists() {
        try {
            List traktLists = new ArrayList<>();

            // check if episodes should be ignored
            boolean ignoreEpisodes = WeydGlobals.prefs.getBoolean(getAppContext().getString(R.string.lists_ignore_episodes),
                    getAppContext().getResources().getBoolean(R.bool.ignore_episodes));

            // fetch lists from trakt
            String listItems = getLikedLists();

            JSONArray likedLists = new JSONArray(listItems);

            // lists limit
            int traktListsToCache = WeydGlobals.prefs.getInt(getAppContext().getString(R.string.lists_number),
                    getAppContext().getResources().getInteger(R.integer.lists_number));

            // cap number of lists
            if(traktListsToCache > 75)
                traktListsToCache = 75;

            // Example: a preference of 100 becomes 75, so with 90 liked lists only indexes 0 to 74
            // are cached; a preference of 10 with 4 lists caches all 4.
            for(int listIndex = 0; listIndex < likedLists.length(); listIndex++) {
                if(listIndex >= traktListsToCache)
                    break;
                JSONObject traktList = likedLists.getJSONObject(listIndex);

                ContentValues listContentValues = new ContentValues();
                listContentValues.put("listName", traktList.getString("name"));
                listContentValues.put("listRank", traktList.getInt("rank"));
                listContentValues.put("listDesc", traktList.getString("description"));
                listContentValues.put("privacy", traktList.getString("privacy"));
                listContentValues.put("sortBy", traktList.getString("sortBy"));
                listContentValues.put("sortHow", traktList.getString("sortHow"));
                listContentValues.put("created", traktList.getString("created"));
                listContentValues.put("updated", traktList.getString("updated"));
                listContentValues.put("traktId", traktList.getLong("traktId"));
                listContentValues.put("traktSlug", traktList.getString("traktSlug"));
                listContentValues.put("userUsername", traktList.getString("userUsername"));
                listContentValues.put("userSlug", traktList.getString("userSlug"));
                listContentValues.put("userImageUrl", traktList.getString("userImageUrl"));
                listContentValues.put("userName", traktList.getString("userName"));
                listContentValues.put("likedList", traktList.getInt("likedList"));
                listContentValues.put("numItems", traktList.getInt("numItems"));

                // The list row is queued before its items are fetched. A list whose items fail to
                // load is still cached and keeps its previous items, because that failure also
                // comes before the item delete.
                traktLists.add(listContentValues);

                // a failure while syncing items only skips this list
                try {
                    List listItemsList = new ArrayList<>();

                    // Items are requested with the owner slug and the list id as decimal text, the
                    // same identifiers just stored on the list row.
                    JSONArray jsonItems = new JSONArray(getListItems(traktList.getString("userSlug"), Long.toString(traktList.getLong("traktId"))));
                    for(int videoIndex = 0; videoIndex < jsonItems.length(); videoIndex++) {
                        JSONObject videoObject = jsonItems.getJSONObject(videoIndex);

                        ContentValues videoValues = new ContentValues();
                        videoValues.put("listTraktId",traktList.getLong("traktId"));
                        videoValues.put("traktId",videoObject.getLong("traktId"));
                        // "movie" stays "movie", and "show" becomes "tv". "season" and "episode"
                        // also become "tv" unless ignoreEpisodes is set. Otherwise they, like
                        // unknown types, reach continue, which moves on to the next item of the
                        // for loop, not just out of the switch.
                        switch (videoObject.getString("showVideoType")) {
                            case "movie":
                                videoValues.put("showVideoType","movie");
                                break;
                            case "show":
                                videoValues.put("showVideoType","tv");
                                break;
                            case "season":
                            case "episode":
                                if(ignoreEpisodes)
                                    continue;
                                videoValues.put("showVideoType","tv");
                                break;
                            default:
                                continue;
                        }

                        videoValues.put("showRank",videoObject.getInt("showRank"));
                        videoValues.put("showAdded",videoObject.getString("showAdded"));
                        videoValues.put("showTitle",videoObject.getString("showTitle"));
                        videoValues.put("showReleased",videoObject.getString("showReleased"));
                        videoValues.put("showRuntime",videoObject.getInt("showRuntime"));
                        videoValues.put("showVotes",videoObject.getLong("showVotes"));
                        videoValues.put("showPopularity",videoObject.getString("showPopularity"));
                        videoValues.put("showTmdbId",videoObject.getString("showTmdbId"));
                        videoValues.put("showLastWatched","");
                        videoValues.put("showCollected","");


                        listItemsList.add(videoValues);
                    }
                    // refresh list table with new values
                    getAppContext().getContentResolver().delete(TraktListUris.CONTENT_URI,"listTraktId = ? ",new String[]{
                            Long.toString(traktList.getLong("traktId"))
                    });
                    // The list's old items are deleted even when the new set is empty, so a list
                    // with no usable items ends up with none locally.
                    if(listItemsList.size() > 0) {
                        ContentValues[] items = new ContentValues[listItemsList.size()];
                        listItemsList.toArray(items);
                        getAppContext().getContentResolver().bulkInsert(TraktListUris.CONTENT_URI,items);
                    }
                } catch (Exception ignored){}

            }

            // wipe previous cached results from db and insert new if any
            if(traktLists.size() > 0) {
                // The replacement runs only when at least one liked list was read, so an empty
                // response keeps the previous liked lists. The delete touches only likedList = 1
                // rows and leaves custom lists alone.
                getAppContext().getContentResolver().delete(ListUris.CONTENT_URI,"likedList = ? ",new String[]{"1"});
                // insert user lists
                ContentValues[] values = new ContentValues[traktLists.size()];
                traktLists.toArray(values);
                getAppContext().getContentResolver().bulkInsert(ListUris.CONTENT_URI, values);

                // prune list items if list is deleted
                AppDatabase database = AppDatabase.getInstance(getAppContext());
                // Removes items whose list id no longer has a traktlist row, such as lists no
                // longer returned or cut off by the cap. Items of the -1 and -2 pseudo lists
                // survive as long as their rows exist.
                database.getWritableDatabase().execSQL("DELETE FROM traktlistitem WHERE listTraktId NOT IN (SELECT traktId FROM traktlist)");


                // Both fetches run on CompletableFuture's default async executor and are not
                // awaited, so this method returns before details for new titles are loaded.
                Runnable task = () -> fetchMissingShows();
                CompletableFuture.runAsync(task);

                task = () -> fetchMissingMovies();
                CompletableFuture.runAsync(task);
            }
        } catch (Exception ignored){}
    }

    /**
     * Same flow as syncLikedLists, for the user's own lists, with two rows added first: Watchlist
     * with traktId and listRank -2, and Collection with -1. These ids are the listTraktId values
     * that addWatchlistItem and addCollectionItem use. The loop below fetches no items for these
     * two rows.
     */
    public static void syncCustomLists() {
        try {
            List traktLists = new ArrayList<>();

            // check if episodes should be ignored
            boolean ignoreEpisodes =  WeydGlobals.prefs.getBoolean(getAppContext().getString(R.string.lists_ignore_episodes),
                    getAppContext().getResources().getBoolean(R.bool.ignore_episodes));

            // fetch lists from trakt
            String listItems = getCustomLists();
            JSONArray customLists = new JSONArray(listItems);

            ContentValues listContentValues = new ContentValues();
            listContentValues.put("listName", "Watchlist");
            listContentValues.put("listRank", -2);
            listContentValues.put("listDesc", "");
            listContentValues.put("privacy", "");
            listContentValues.put("sortBy", "");
            listContentValues.put("sortHow", "");
            listContentValues.put("created", "");
            listContentValues.put("updated", "");
            listContentValues.put("traktId", -2);
            listContentValues.put("traktSlug", "");
            listContentValues.put("userUsername","");
            listContentValues.put("userSlug", "");
            listContentValues.put("userImageUrl", "");
            listContentValues.put("userName", "");
            listContentValues.put("likedList", 0);
            listContentValues.put("numItems", "");

            traktLists.add(listContentValues);

            ContentValues listContentValues2 = new ContentValues();
            listContentValues2.put("listName", "Collection");
            listContentValues2.put("listRank", -1);
            listContentValues2.put("listDesc", "");
            listContentValues2.put("privacy", "");
            listContentValues2.put("sortBy", "");
            listContentValues2.put("sortHow", "");
            listContentValues2.put("created", "");
            listContentValues2.put("updated", "");
            listContentValues2.put("traktId", -1);
            listContentValues2.put("traktSlug", "");
            listContentValues2.put("userUsername","");
            listContentValues2.put("userSlug", "");
            listContentValues2.put("userImageUrl", "");
            listContentValues2.put("userName", "");
            listContentValues2.put("likedList", 0);
            listContentValues2.put("numItems", "");

            traktLists.add(listContentValues2);

            // lists limit
            int traktListsToCache = WeydGlobals.prefs.getInt(getAppContext().getString(R.string.lists_number),
                    getAppContext().getResources().getInteger(R.integer.lists_number));

            // cap number of lists
            if(traktListsToCache > 75)
                traktListsToCache = 75;

            // The cap counts only lists from the response; the two pseudo rows come on top, so a
            // cap of 75 can insert up to 77 rows.
            for(int listIndex = 0; listIndex < customLists.length(); listIndex++) {
                if(listIndex >= traktListsToCache)
                    break;

                JSONObject traktList = customLists.getJSONObject(listIndex);

                ContentValues listValues = new ContentValues();
                listValues.put("listName", traktList.getString("name"));
                listValues.put("listRank", traktList.getInt("rank"));
                listValues.put("listDesc", traktList.getString("description"));
                listValues.put("privacy", traktList.getString("privacy"));
                listValues.put("sortBy", traktList.getString("sortBy"));
                listValues.put("sortHow", traktList.getString("sortHow"));
                listValues.put("created", traktList.getString("created"));
                listValues.put("updated", traktList.getString("updated"));
                listValues.put("traktId", traktList.getLong("traktId"));
                listValues.put("traktSlug", traktList.getString("traktSlug"));
                listValues.put("userUsername", traktList.getString("userUsername"));
                listValues.put("userSlug", traktList.getString("userSlug"));
                listValues.put("userImageUrl", traktList.getString("userImageUrl"));
                listValues.put("userName", traktList.getString("userName"));
                listValues.put("likedList", traktList.getInt("likedList"));
                listValues.put("numItems", traktList.getInt("numItems"));

                traktLists.add(listValues);

                // a failure while syncing items only skips this list
                try {
                    List listItemsList = new ArrayList<>();

                    JSONArray jsonItems = new JSONArray(getListItems(traktList.getString("userSlug"), Long.toString(traktList.getLong("traktId"))));
                    for(int itemIndex = 0; itemIndex < jsonItems.length(); itemIndex++) {
                        JSONObject listItem = jsonItems.getJSONObject(itemIndex);

                        ContentValues itemValues = new ContentValues();
                        itemValues.put("listTraktId",traktList.getLong("traktId"));
                        itemValues.put("traktId",listItem.getLong("traktId"));

                        // Same type mapping and continue-based skipping as in syncLikedLists.
                        switch (listItem.getString("showVideoType")) {
                            case "movie":
                                itemValues.put("showVideoType","movie");
                                break;
                            case "show":
                                itemValues.put("showVideoType","tv");
                                break;
                            case "season":
                            case "episode":
                                if(ignoreEpisodes)
                                    continue;
                                itemValues.put("showVideoType","tv");
                                break;
                            default:
                                continue;
                        }

                        itemValues.put("showRank",listItem.getInt("showRank"));
                        itemValues.put("showAdded",listItem.getString("showAdded"));
                        itemValues.put("showTitle",listItem.getString("showTitle"));
                        itemValues.put("showReleased",listItem.getString("showReleased"));
                        itemValues.put("showRuntime",listItem.getInt("showRuntime"));
                        itemValues.put("showVotes",listItem.getLong("showVotes"));
                        itemValues.put("showPopularity",listItem.getString("showPopularity"));
                        itemValues.put("showTmdbId",listItem.getString("showTmdbId"));
                        itemValues.put("showLastWatched","");
                        itemValues.put("showCollected","");

                        listItemsList.add(itemValues);

                    }
                    // refresh list table with new values
                    getAppContext().getContentResolver().delete(TraktListUris.CONTENT_URI,"listTraktId = ? ",new String[]{
                            Long.toString(traktList.getLong("traktId"))
                    });
                    if(listItemsList.size() > 0) {
                        ContentValues[] items = new ContentValues[listItemsList.size()];
                        listItemsList.toArray(items);
                        getAppContext().getContentResolver().bulkInsert(TraktListUris.CONTENT_URI,items);
                    }
                } catch (Exception ignored){}

            }

            // wipe previous cached results from db and insert new if any
            if(traktLists.size() > 0) {
                // The two pseudo rows are always queued, so this block runs whenever the response
                // parsed. The delete targets only custom lists with positive ids, leaving liked
                // lists and existing rows with ids -1 and -2 in place before the insert.
                getAppContext().getContentResolver().delete(ListUris.CONTENT_URI,"likedList = ?  AND traktId > ? ",new String[]{
                        "0","0"});

                // insert user lists
                ContentValues[] values = new ContentValues[traktLists.size()];
                traktLists.toArray(values);
                getAppContext().getContentResolver().bulkInsert(ListUris.CONTENT_URI, values);

                // prune list items if list is deleted
                AppDatabase database = AppDatabase.getInstance(getAppContext());
                // Pruning after the insert keeps items of the -1 and -2 pseudo lists, since those
                // ids are present in traktlist, and drops items of custom lists that were not
                // returned.
                database.getWritableDatabase().execSQL("DELETE FROM traktlistitem WHERE listTraktId NOT IN (SELECT traktId FROM traktlist)");

                Runnable task = () -> fetchMissingShows();
                CompletableFuture.runAsync(task);

                task = () -> fetchMissingMovies();
                CompletableFuture.runAsync(task);
            }
        } catch (Exception ignored){}
    }

    /**
     * Runs syncAllLists on a new plain thread; each call starts its own thread and returns at
     * once.
     */
    public static void syncAllListsAsync() {
        Thread thread = new Thread(() -> syncAllLists());
        thread.start();
    }

    /**
     * Custom lists are synced first, then liked lists when their preference is on. A single
     * ListUris notification is sent after both, so observers see one change.
     */
    private static void syncAllLists() {
        syncCustomLists();
        // check if liked lists are enabled
        boolean syncLikedLists = WeydGlobals.prefs.getBoolean(getAppContext().getString(R.string.lists_liked_enabled),
                getAppContext().getResources().getBoolean(R.bool.liked_lists_enabled));
        if(syncLikedLists) {
            syncLikedLists();
        }

        // notify listeners for ui refresh
        getAppContext().getContentResolver().notifyChange(ListUris.CONTENT_URI, null);
    }

    /**
     * Collects the tmdb ids of "tv" list items that have no row in the tv table (matched on
     * video_id) and passes them to TmdbDetailsFetcher in one call. An id held by several item rows
     * appears once per row, since the query has no DISTINCT. The fetch runs even with an empty
     * list.
     */
    private static void fetchMissingShows() {
        try {

            // get missing series
            List<String> shows = new ArrayList<>();
            AppDatabase database = AppDatabase.getInstance(getAppContext());
            Cursor cursor = database.getReadableDatabase().rawQuery("SELECT showTmdbId FROM traktlistitem WHERE showVideoType = 'tv' " +
                    " AND NOT EXISTS (SELECT * FROM tv WHERE showTmdbId = video_id);",null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    while (cursor.isAfterLast() == false) {
                        String itemId = cursor.getString((cursor.getColumnIndex("showTmdbId")));
                        // Skips ids stored as the text "null", which is what JSONObject.getString
                        // gives for a JSON null in the synced items.
                        if(!itemId.equals("null"))
                            shows.add(itemId);

                        cursor.moveToNext();
                    }
                }
                if(!cursor.isClosed())
                    cursor.close();
            }

            TmdbDetailsFetcher fetcher = new TmdbDetailsFetcher(getAppContext());
            fetcher.fetchDetails(shows,"tv");
        }catch (Exception ignored){}
    }

    /**
     * Movie counterpart of fetchMissingShows, checking the movie table and passing "movie" to the
     * fetcher.
     */
    private static void fetchMissingMovies() {
        try {

            // get missing movies
            List<String> movies = new ArrayList<>();
            AppDatabase database = AppDatabase.getInstance(getAppContext());
            Cursor cursor = database.getReadableDatabase().rawQuery("SELECT showTmdbId FROM traktlistitem WHERE showVideoType = 'movie' " +
                    " AND NOT EXISTS (SELECT * FROM movie WHERE showTmdbId = video_id);",null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    while (cursor.isAfterLast() == false) {
                        String itemId = cursor.getString((cursor.getColumnIndex("showTmdbId")));
                        if(!itemId.equals("null"))
                            movies.add(itemId);

                        cursor.moveToNext();
                    }
                }
                if(!cursor.isClosed())
                    cursor.close();
            }
            TmdbDetailsFetcher fetcherMovies = new TmdbDetailsFetcher(getAppContext());
            fetcherMovies.fetchDetails(movies,"movie");
        }catch (Exception ignored){}
    }

    /**
     * Builds the choices for adding a title to a custom list. Only non-liked lists with a positive
     * id qualify, so never the -1 or -2 pseudo lists, and only those that do not already contain
     * tmdbId, ordered by name. "Entries" holds list names and "Values" holds list ids as text, in
     * matching order. When no list qualifies or an error occurs, the map is empty rather than
     * holding empty arrays.
     */
    public static Map getAvailableListsForShow(String tmdbId) {

        Map listsMap = new ArrayMap<>();
        List entries = new ArrayList<>();
        List values = new ArrayList<>();

        try {
            String query = "SELECT * FROM traktlist WHERE likedList = 0 " +
                    " AND traktId > 0 " +
                    " AND NOT EXISTS (SELECT * FROM traktlistitem WHERE traktlist.traktId = listTraktId AND showTmdbId = ?) ORDER BY listName";

            AppDatabase database = AppDatabase.getInstance(getAppContext());

            // String.valueOf passes the id through unchanged, or turns a null tmdbId into the text
            // "null".
            Cursor cursor = database.getReadableDatabase().rawQuery(query,new String[]{String.valueOf(tmdbId)});
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    while (cursor.isAfterLast() == false) {
                        entries.add(cursor.getString((cursor.getColumnIndex("listName"))));
                        values.add(cursor.getString((cursor.getColumnIndex("traktId"))));

                        cursor.moveToNext();
                    }
                }
                if(!cursor.isClosed())
                    cursor.close();
            }

            if(entries.size() > 0) {
                listsMap.put("Entries",entries.toArray(new CharSequence[0]));
                listsMap.put("Values", values.toArray(new CharSequence[0]));
            }
        } catch (Exception ignored){}
        return listsMap;
    }

    /**
     * Returns false whenever checkOfflineModeReminder returns false, whatever the flag holds.
     */
    public static boolean isUpdating() {
        if(!checkOfflineModeReminder())
            return false;

        return updating;
    }

    /**
     * Resyncs only custom lists, and notifies the list-item URI rather than ListUris, unlike
     * syncAllLists.
     */
    private static void refreshListsAndNotify() {
        syncCustomLists();
        // notify listeners for ui refresh
        getAppContext().getContentResolver().notifyChange(TraktListUris.CONTENT_URI, null);
    }

    private static void syncListsAndNotify() {
        syncCustomLists();
        // notify listeners for ui refresh
        getAppContext().getContentResolver().notifyChange(TraktListUris.CONTENT_URI, null);
    }

    /**
     * Seeds defaults from weyd_settings without overwriting values already set, then takes
     * prefs.getAll() and keeps only keys that contain "trakt" (case-sensitive) plus
     * hide_episode_until_airs. Example: keys trakt_sync, theme and hide_episode_until_airs leave
     * trakt_sync and hide_episode_until_airs. Returns null if getAll throws; a failure partway
     * returns the partly filtered map.
     */
    public static Map getTraktPrefs() {
        Map cachedPreferences = null;
        try {
            PreferenceManager.setDefaultValues(getAppContext(), R.xml.weyd_settings, false);
        } catch (Exception ignored){}
        try {
            cachedPreferences = WeydGlobals.prefs.getAll();
            // Keys are copied to an array first, so entries can be removed from the map inside the
            // loop without a ConcurrentModificationException.
            Object[] keys = cachedPreferences.keySet().toArray();
            for (Object key : keys) {
                if (!key.toString().contains("trakt") && !key.toString().equals("hide_episode_until_airs")) {
                    cachedPreferences.remove(key.toString());
                }
            }
        }catch (Exception ignored){}
        return cachedPreferences;
    }

    /**
     * Maps every account row to a TraktProfile in cursor order, skipping rows that fail to map.
     * Returns an empty list when there are no rows, the cursor is null or the query throws.
     */
    public static List getAllAccounts() {

        List accounts = new ArrayList<>();
        try {
            Cursor cursor = getAppContext().getContentResolver().query(AccountUris.CONTENT_URI,
                    null,
                    null,null,null);
            if(cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
                if(cursor != null && !cursor.isClosed())
                    cursor.close();
                return accounts;
            }

            while (!cursor.isAfterLast()) {
                try {
                    TraktProfile account = new AccountCursorMapper().fromCursor(cursor);
                    accounts.add(account);
                } catch (Exception ignored){}

                cursor.moveToNext();
            }
            if(!cursor.isClosed())
                cursor.close();

        }catch (Exception ignored){}

        return accounts;

    }

}
