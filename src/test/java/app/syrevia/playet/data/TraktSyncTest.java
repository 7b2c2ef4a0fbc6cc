/*
 * Robolectric tests of the Trakt full sync and scrobbling against the TraktStub seed account, plus
 * static helpers that other test classes reuse. sync() starts a full update, runs every queued
 * TraktUpdateService intent in the test thread and then waits for the list sync, which finishes on
 * another thread. Setup saves the seed token, turns on Trakt and liked lists, and empties the
 * watchlist, history, list and movie tables. rows() turns any query into one string, so tests
 * compare whole tables at once.
 */
package app.syrevia.playet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.syrevia.playet.WeydGlobals;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubServer;
import stubs.TraktStub;

/** The Trakt full sync and the scrobbles, against the Trakt stand-in's seed account. */
@RunWith(RobolectricTestRunner.class)
public class TraktSyncTest {

    @BeforeClass
    public static void startStandIns() {
        StubServer.start();
    }

    @Before
    public void signedIn() {
        // A new TraktStub per test, registered on the server returned by start().
        StubServer.start().register(TraktStub.HOST, new TraktStub());
        WeydGlobals.prefs.edit().putString("trakt-auth", "{\"access_token\":\"playet-seed-access-token\"}")
                .putBoolean("trakt_enabled", true).putBoolean("trakt_reminders_enabled", false)
                .putBoolean("trakt_lists_liked_enabled", true).commit();
        // The tables the sync writes are emptied, so each test counts only its own rows.
        for (String t : new String[]{"watchList", "watchhistory", "trakthistory", "traktlist", "traktlistitem", "movie"})
            db().delete(t, null, null);
    }

    /**
     * Polls for up to 60 seconds, measured with nanoTime. Each turn idles the main looper, so
     * posted callbacks run while background threads work. On timeout the assertion fails with the
     * waited-for text.
     */
    public static void await(String what, BooleanSupplier c) throws InterruptedException {
        long end = System.nanoTime() + 60_000_000_000L;
        while (!c.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    public static SQLiteDatabase db() {
        return AppDatabase.getInstance(WeydGlobals.getAppContext()).getReadableDatabase();
    }

    public static String rows(String sql) {
        StringBuilder b = new StringBuilder();
        try (Cursor c = db().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                // Columns are joined with ":" and rows with a space, and the result is trimmed. A
                // null column shows as "null".
                for (int i = 0; i < c.getColumnCount(); i++) b.append(i == 0 ? "" : ":").append(c.getString(i));
                b.append(' ');
            }
        }
        return b.toString().trim();
    }

    /**
     * A full update as the profile screen's sync row starts it: the queued Trakt updates run as the
     * system would run them, then the wait for the list sync, which writes the liked list last.
     */
    static void sync() throws InterruptedException {
        // Blanks list 7001's name first, so the wait below sees only this sync's rewrite and not
        // an earlier one.
        db().execSQL("UPDATE traktlist SET listName = '' WHERE traktId = 7001");
        TraktHelper.startFullUpdate(false);
        runQueuedUpdates();
        await("the list sync", () -> rows("SELECT listName FROM traktlist WHERE traktId = 7001").equals("Sci-fi essentials"));
    }

    /** Runs the queued Trakt updates as the system would. */
    public static void runQueuedUpdates() {
        Intent i;
        // Takes started services until none are left and runs only the TraktUpdateService ones. An
        // update started while another runs is picked up in the same loop.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (i.getComponent().getClassName().equals(TraktUpdateService.class.getName()))
                Robolectric.buildIntentService(TraktUpdateService.class, i).create().handleIntent();
    }

    /**
     * Public so TraktAccountTest can read the watchlist after a profile switch.
     */
    public static final String WATCHLIST = "SELECT videoType, tmdbId FROM watchList ORDER BY videoType, tmdbId";
    static final String HISTORY = "SELECT videoType, tmdbId, seasonNumber, episodeNumber, completed FROM watchhistory ORDER BY 1, 2, 3, 4";
    static final String LISTS = "SELECT traktId, listName, likedList FROM traktlist ORDER BY traktId";
    static final String ITEMS = "SELECT listTraktId, showVideoType, showTmdbId FROM traktlistitem ORDER BY 1, 2, 3";

    @Test
    public void fullSyncFillsTheTablesAndRepeatsWithoutDuplicates() throws Exception {
        sync();
        String watchList = rows(WATCHLIST), history = rows(HISTORY), lists = rows(LISTS), items = rows(ITEMS);
        assertEquals("movie:1001 movie:1003 movie:1005 movie:1007 movie:1009 tv:2001 tv:2004 tv:2006", watchList);
        assertTrue(history, history.contains("tv:2001:1:1:1 tv:2001:1:2:1 tv:2001:1:3:1 tv:2001:2:1:1"));
        assertTrue(history, history.contains("tv:2006:2:1:0"));
        // -2 and -1 hold the watchlist and collection, and only the liked list 7001 has likedList
        // 1.
        assertEquals("-2:Watchlist:0 -1:Collection:0 5001:Weekend picks:0 5002:Mind benders:0 7001:Sci-fi essentials:1", lists);
        assertTrue(items, items.contains("-2:movie:1005 -2:movie:1009 -2:tv:2004"));
        assertTrue(items, items.contains("5001:movie:1001 5001:movie:1008 5001:tv:2003"));

        // A second sync gives identical strings, so nothing was inserted twice.
        sync();
        assertEquals(watchList, rows(WATCHLIST));
        assertEquals(history, rows(HISTORY));
        assertEquals(lists, rows(LISTS));
        assertEquals(items, rows(ITEMS));
    }

    /** What is gone from Trakt goes from the local tables on the next sync. */
    @Test
    public void aSyncPrunesWhatTraktNoLongerHas() throws Exception {
        sync();
        // The removals go to the stub, and the next sync must drop those titles from the local
        // tables.
        assertTrue(TraktHelper.removeWatchlist("1009", "movie"));
        assertTrue(TraktHelper.removeHistory("2006", "tv", -1, -1));
        sync();
        String watchList = rows(WATCHLIST), items = rows(ITEMS);
        assertTrue(watchList, !watchList.contains("movie:1009"));
        assertTrue(items, !items.contains("-2:movie:1009"));
        // Removing show 2006 with -1 and -1 also takes its history rows, which the season-1 check
        // confirms.
        assertTrue(rows(HISTORY), !rows(HISTORY).contains("tv:2006:1:"));
    }

    /** With "Sync lists and collection" off, a full sync dates each watchlist title from its entry. */
    @Test
    public void fullSyncWithoutListsDatesWatchlistTitles() throws Exception {
        // Per the method's doc comment, this pref set false turns off list and collection sync.
        // That is why the test does not wait for the list sync.
        WeydGlobals.prefs.edit().putBoolean(WeydGlobals.getAppContext().getString(app.syrevia.playet.R.string.settings_key_disable_sync_toasts), false).commit();
        // Both titles start with datecollected 0, so a positive value afterwards shows the sync
        // wrote it.
        db().execSQL("INSERT INTO tv (video_id, datecollected) VALUES ('2004', 0)");
        db().execSQL("INSERT INTO movie (video_id, datecollected) VALUES ('1005', 0)");
        TraktHelper.startFullUpdate(false);
        runQueuedUpdates();
        String added = rows("SELECT wl_lastActivity FROM watchList WHERE videoType = 'tv' AND tmdbId = '2004'");
        assertTrue(added, Long.parseLong(added) > 0);
        // The sync copies the watchlist entry's wl_lastActivity into the title's datecollected.
        assertEquals(added, rows("SELECT datecollected FROM tv WHERE video_id = '2004'"));
        added = rows("SELECT wl_lastActivity FROM watchList WHERE videoType = 'movie' AND tmdbId = '1005'");
        assertTrue(added, Long.parseLong(added) > 0);
        assertEquals(added, rows("SELECT datecollected FROM movie WHERE video_id = '1005'"));
    }

    /** A show's hidden episodes count as watched once, however often it is synced. */
    @Test
    public void hiddenEpisodesCountOnceOverRepeatedSyncs() throws Exception {
        // Show 2004 has three season-1 episodes, and the first two are hidden. After each sync
        // watchedEpisodes must be 2, not 4.
        db().execSQL("INSERT INTO tv (video_id, watchedEpisodes) VALUES ('2004', 0)");
        for (int e = 1; e <= 3; e++) {
            db().execSQL("INSERT INTO episode (parent_id, season_number, episode_number) VALUES ('2004', 1, " + e + ")");
            if (e < 3) db().execSQL("INSERT INTO hiddenepisodes (hiddenParentId, hiddenSeasonNumber, hiddenEpisodeNumber) VALUES ('2004', 1, " + e + ")");
        }
        sync();
        assertEquals("2", rows("SELECT watchedEpisodes FROM tv WHERE video_id = '2004'"));
        sync();
        assertEquals("2", rows("SELECT watchedEpisodes FROM tv WHERE video_id = '2004'"));
    }

    @Test
    public void scrobbleStartAndStopReachTrakt() throws Exception {
        db().execSQL("INSERT INTO movie (video_id, watchedEpisodes, inProgressEpisodes) VALUES ('1002', 0, 0)");
        TraktHelper.scrobbleEvent("start", "movies", "1002", 0, 0, 12.5, 0);
        // The start is sent in the background, so the test waits for the stub to record it.
        await("the start", () -> TraktStub.scrobbles.size() == 1);
        // The start marks the movie as in progress here.
        await("the start mark", () -> rows("SELECT inProgressEpisodes FROM movie WHERE video_id = '1002'").equals("1"));
        // When retryScrobbleStop returns, the stop has been recorded, and the stub logs it at
        // progress 100.0 although 0 was passed.
        TraktHelper.retryScrobbleStop("movie", "1002", 0, 0, 0);
        List<Map<String, Object>> s = TraktStub.scrobbles;
        assertEquals("start", s.get(0).get("action"));
        assertEquals(12.5, s.get(0).get("progress"));
        assertEquals("movie:1002", s.get(0).get("key"));
        assertEquals("stop", s.get(1).get("action"));
        assertEquals(100.0, s.get(1).get("progress"));

        // With the library off nothing is sent.
        WeydGlobals.prefs.edit().putBoolean(WeydGlobals.getAppContext().getString(app.syrevia.playet.R.string.settings_key_enable_library), false).commit();
        TraktHelper.scrobbleEvent("start", "shows", "2001", 2, 2, 5, 0);
        assertTrue(!TraktHelper.scrobbleEventWithRetry("start", "shows", "2001", 2, 2, 5));
        // Gives any background send from scrobbleEvent time to arrive, so the size check can show
        // nothing was sent.
        Thread.sleep(300);
        assertEquals(2, s.size());
    }
}
