/*
 * Tests the debrid cloud screen by opening DebridCloudActivity with provider and displayType
 * extras, running each FetchDebridService intent it starts on the test thread, and reading the
 * rows its grid shows. Row menus go through DebridActionActivity, whose result is fed back to the
 * screen; playback results are fed back the same way, and saved progress is read through
 * WatchDataRefresher. State is shared across tests through WeydGlobals.prefs (licence flag and
 * saved auths), the debrid content table and the handlers registered on StubServer, so
 * behindTheGate resets these before each test. The sign-in tests drive OauthActivity by intent
 * action and read the dialog and toasts it shows.
 */
package app.syrevia.playet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import androidx.leanback.widget.VerticalGridView;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.syrevia.playet.R;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.action.DebridActionActivity;
import app.syrevia.playet.data.AppDatabase;
import app.syrevia.playet.data.DebridContract;
import app.syrevia.playet.data.FetchDebridService;
import app.syrevia.playet.data.PremiumizeHelper;
import app.syrevia.playet.data.RealDebridHelper;
import app.syrevia.playet.data.WatchDataRefresher;
import app.syrevia.playet.player.KodiLauncher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.PremiumizeStub;
import stubs.RealDebridStub;
import stubs.StubServer;
import widget.DebridItemView;

@RunWith(RobolectricTestRunner.class)
public class DebridCloudTest {

    @BeforeClass
    public static void startStandIns() {
        // Starts the shared server once per class; tests call start again to get it and register
        // host handlers.
        StubServer.start();
    }

    /** Idles the main looper until a condition holds, failing after 30 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is read from nanoTime; the condition is checked before the deadline, so a
        // pass that finds it true succeeds even at the last moment, and each failed pass sleeps 20
        // ms.
        for (long end = System.nanoTime() + 30_000_000_000L; ; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
        }
    }

    /** After the refused start-up licence: behind the gate, Real-Debrid signed in with its seed token. */
    @Before
    public void behindTheGate() throws InterruptedException {
        // Once the IsBetaAllowed key is present, the start-up licence reply has been stored, so
        // setting the flag below is not overwritten by it.
        await("the start-up licence reply", () -> WeydGlobals.prefs.contains("IsBetaAllowed"));
        // commit writes synchronously, so the flag is set before the screen reads it.
        WeydGlobals.prefs.edit().putBoolean("license-valid", true).commit();
        // Deletes every debrid row, so each test's lists come only from its own fetches.
        RuntimeEnvironment.getApplication().getContentResolver().delete(DebridContract.DebridEntry.CONTENT_URI, null, null);
        StubServer.start().register(RealDebridStub.HOST, new RealDebridStub());
        // saveRdAuth must report success, or later fetches would run without a Real-Debrid token.
        assertTrue(RealDebridHelper.saveRdAuth("{\"access_token\":\"rd-test-token\"}"));
    }

    /**
     * Runs the fetches started so far in order; the screen's 5 s throttle is real time, so it may start two.
     * Behind the gate again first: a licence check on another thread may have shut it.
     */
    static void runFetch(String action) throws InterruptedException {
        // A one-element array lets the await lambda hand out the intent it dequeued.
        Intent[] fetch = new Intent[1];
        await("a fetch", () -> (fetch[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        WeydGlobals.prefs.edit().putBoolean("license-valid", true).commit();
        // Drains the service queue, running each intent synchronously; fetch[0] ends as the last
        // one run, e.g. the second "torrent" fetch when the throttle let two start.
        for (Intent next = fetch[0]; next != null; next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            Robolectric.buildIntentService(FetchDebridService.class, next).create().handleIntent();
            fetch[0] = next;
        }
        // Only the last fetch's action is checked.
        assertEquals(action, fetch[0].getAction());
    }

    static ActivityController<DebridCloudActivity> open(int provider, int displayType) {
        // setup takes the activity through create, start and resume, which starts its first fetch.
        return Robolectric.buildActivity(DebridCloudActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DebridCloudActivity.class).putExtra("debridProvider", provider).putExtra("displayType", displayType)).setup();
    }

    /** The rows the screen shows, waiting for n of them. */
    static List<DebridItemView> rows(Activity a, int n) throws InterruptedException {
        List<DebridItemView> out = new ArrayList<>();
        // The children are collected again on every pass; the wait ends only at exactly n rows,
        // and a missing grid counts as zero.
        await(n + " rows", () -> {
            out.clear();
            VerticalGridView grid = a.findViewById(R.id.browse_grid);
            // Every grid child is cast to DebridItemView; any other child view type throws
            // ClassCastException.
            for (int i = 0; grid != null && i < grid.getChildCount(); i++) out.add((DebridItemView) grid.getChildAt(i));
            return out.size() == n;
        });
        return out;
    }

    static String names(List<DebridItemView> rows) {
        StringBuilder b = new StringBuilder();
        // Each row becomes "linkType:name;", e.g. "Folder:Sintel.2010.720p;", so one string
        // compares a whole list in order.
        for (DebridItemView r : rows) b.append(r.getDebrid().linkType).append(':').append(r.getDebrid().name).append(';');
        return b.toString();
    }

    @Test
    public void cloudListsTorrentsOpensAFolderAndListsDownloadLinks() throws Exception {
        // Provider 1 with display type 1 lists Real-Debrid torrents.
        ActivityController<DebridCloudActivity> c = open(1, 1);
        Activity top = c.get();
        runFetch("torrent");
        List<DebridItemView> torrents = rows(top, 2);
        assertEquals("Folder:Big.Buck.Bunny.2008.1080p;Folder:Sintel.2010.720p;", names(torrents));

        // A torrent still downloading does not open; a downloaded one opens as a folder view.
        torrents.get(1).performClick();
        assertNull(shadowOf(top).getNextStartedActivity());
        torrents.get(0).performClick();
        Intent folder = shadowOf(top).getNextStartedActivity();
        assertEquals("RDT7QK2M4XJ", folder.getStringExtra("ViewFolder"));
        c.pause().stop();
        // The folder intent is used as it was started, so the new screen gets the ViewFolder id.
        c = Robolectric.buildActivity(DebridCloudActivity.class, folder).setup();
        runFetch("torrent-list");
        // The folder view lists the torrent's folder row first, then its two files.
        assertEquals("Folder:Big.Buck.Bunny.2008.1080p;Item:Big.Buck.Bunny.2008.1080p.mkv;Item:Big.Buck.Bunny.2008.1080p.en.srt;",
                names(rows(c.get(), 3)));

        c.pause().stop();
        // Display type 3 lists download links, whose rows carry source "RD".
        Activity links = open(1, 3).get();
        runFetch("download-links");
        List<DebridItemView> downloads = rows(links, 1);
        assertEquals("Download:Tears.of.Steel.2012.mkv;", names(downloads));
        assertEquals("RD", downloads.get(0).getDebrid().source);
    }

    /** Picks a choice of a row's menu; returns what the screen starts next (waited for when wait is set). */
    static Intent choose(Activity cloud, DebridItemView row, String choice, boolean wait) throws InterruptedException {
        // performLongClick returns true only when the row handled it; the menu intent it started
        // is then taken from the screen.
        assertTrue(row.performLongClick());
        Intent menu = shadowOf(cloud).getNextStartedActivity();
        DebridActionActivity m = Robolectric.buildActivity(DebridActionActivity.class, menu).setup().get();
        // The menu's preferences live in the fragment in android.R.id.content; the choice is
        // matched against their titles.
        PreferenceScreen screen = ((PreferenceFragmentCompat) m.getSupportFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            if (choice.contentEquals(screen.getPreference(i).getTitle())) screen.getPreference(i).performClick();
        await("the menu to finish", m::isFinishing);
        // Hands the menu's result code and intent back to the screen as the result of the menu
        // request.
        shadowOf(cloud).receiveResult(menu, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        Intent[] next = new Intent[1];
        // Without wait the helper never reads the queue, so it returns null.
        if (wait) await(choice, () -> (next[0] = shadowOf(cloud).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void itemMenuPlaysHandsOverAndDeletes() throws Exception {
        ActivityController<DebridCloudActivity> c = open(1, 3);
        Activity cloud = c.get();
        runFetch("download-links");
        DebridItemView row = rows(cloud, 1).get(0);
        String link = row.getDebrid().link;

        Intent exo = choose(cloud, row, "Play with ExoPlayer", true);
        assertEquals(PlaybackActivity.class.getName(), exo.getComponent().getClassName());
        // ExoPlayer gets the row's link as the VideoUrl extra; "Play with..." sends ACTION_VIEW
        // with the link as data.
        assertEquals(link, exo.getStringExtra("VideoUrl"));
        Intent view = choose(cloud, row, "Play with...", true);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());

        Intent kodi = choose(cloud, row, "Play with Kodi", true);
        Activity launcher = Robolectric.buildActivity(KodiLauncher.class, kodi).setup().get();
        // The launcher forwards the link to the Kodi package as the intent data.
        Intent toKodi = shadowOf(launcher).getNextStartedActivity();
        assertEquals("org.xbmc.kodi", toKodi.getPackage());
        assertEquals(link, toKodi.getDataString());
        shadowOf(launcher).receiveResult(toKodi, Activity.RESULT_CANCELED, null);
        // Even when Kodi returns cancelled, the launcher finishes with RESULT_OK and a
        // videoProgress extra.
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
        assertTrue(shadowOf(launcher).getResultIntent().hasExtra("videoProgress"));

        // A torrent deleted at the service: the list, shown again, is fetched without it.
        c.pause().stop();
        c = open(1, 1);
        runFetch("torrent");
        // Row 0 is Big.Buck.Bunny.2008.1080p, the first torrent in the list.
        row = rows(c.get(), 2).get(0);
        c.pause();
        assertNull(choose(c.get(), row, "Delete Torrent", false));
        // On resume the screen starts a new torrent fetch, which runFetch runs; the refreshed list
        // lacks the deleted torrent.
        c.resume();
        runFetch("torrent");
        assertEquals("Folder:Sintel.2010.720p;", names(rows(c.get(), 1)));
    }

    /** Plays the Real-Debrid download link with ExoPlayer, which returns at a position of a total. */
    private static DebridItemView playedTo(Activity cloud, long position, long total) throws InterruptedException {
        DebridItemView row = rows(cloud, 1).get(0);
        // Clears any saved watch data for this row's debridId under "rdDownloadLink", so the await
        // below sees only this playback.
        WatchDataRefresher.deleteWatchItem(row.getDebrid().debridId, "rdDownloadLink");
        Intent exo = choose(cloud, row, "Play with ExoPlayer", true);
        // The player's result carries the stopped position and the total length, both in the same
        // unit.
        shadowOf(cloud).receiveResult(exo, Activity.RESULT_OK, new Intent().putExtra("videoProgress", position).putExtra("totalLength", total));
        // getSavedPosition returns an array whose first element is the saved position; the wait
        // ends when it equals the returned one.
        await("the saved progress", () -> WatchDataRefresher.getSavedPosition(row.getDebrid().debridId, "rdDownloadLink")[0] == position);
        return row;
    }

    @Test
    public void playedToTheEndIsSavedAsCompleted() throws Exception {
        Activity cloud = open(1, 3).get();
        runFetch("download-links");
        // Position 120000 of a total of 120000 is the very end.
        DebridItemView row = playedTo(cloud, 120000, 120000);
        try (Cursor saved = AppDatabase.getInstance(cloud).getReadableDatabase().rawQuery(
                "SELECT completed FROM debridwatch WHERE debridId = ? AND linkType = ?", new String[]{row.getDebrid().debridId, "rdDownloadLink"})) {
            assertTrue(saved.moveToFirst());
            // completed is stored as 1 for a play that reached the end.
            assertEquals(1, saved.getInt(0));
        }
    }

    /** The EasyDebrid screen shows the rows of a Premiumize fetch that ends while it is open; one is played. */
    @Test
    public void easyDebridRowPlaysUnderItsOwnKeysNotThoseOfTheItemBefore() throws Exception {
        ActivityController<DebridCloudActivity> rd = open(1, 3);
        runFetch("download-links");
        // Saves 600000 of 2700000 for the Real-Debrid row, so a wrong key would show up as a
        // resume offer.
        DebridItemView before = playedTo(rd.get(), 600000, 2700000);
        rd.pause().stop();
        StubServer.start().register(PremiumizeStub.HOST, new PremiumizeStub());
        assertTrue(PremiumizeHelper.savePmAuth("{\"access_token\":\"pm-test-token\"}"));
        ActivityController<DebridCloudActivity> pm = open(2, 5);
        Intent[] files = new Intent[1];
        await("the Premiumize fetch", () -> (files[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        // The Premiumize fetch intent is held unrun while its screen is destroyed.
        pm.pause().stop().destroy();
        Activity easy = open(5, 1).get();
        runFetch("torrent");
        WeydGlobals.prefs.edit().putBoolean("license-valid", true).commit();
        // The licence flag is set again because a check on another thread may have cleared it
        // since runFetch.
        Robolectric.buildIntentService(FetchDebridService.class, files[0]).create().handleIntent();
        // The EasyDebrid list gains the held Premiumize rows; the third is the file row played
        // below.
        DebridItemView item = rows(easy, 3).get(2);
        assertEquals("Item:Tears.of.Steel.2012.mkv;", names(List.of(item)));

        // Nothing saved for this row: it plays from the start, with no offer to resume another item.
        item.performClick();
        Intent[] play = new Intent[1];
        await("the player", () -> (play[0] = shadowOf(easy).getNextStartedActivity()) != null);
        assertEquals(PlaybackActivity.class.getName(), play[0].getComponent().getClassName());
        // videoProgress 0 means playback starts from the beginning; a default of -1 would show the
        // extra was missing.
        assertEquals(0, play[0].getLongExtra("videoProgress", -1));
        // The Real-Debrid row's saved position is left at 600000.
        assertEquals(600000, WatchDataRefresher.getSavedPosition(before.getDebrid().debridId, "rdDownloadLink")[0]);
    }

    /** Premiumize's transfers and files lists; a single-file transfer row deleted leaves the list. */
    @Test
    public void premiumizeListsAndDeletesASingleFileRow() throws Exception {
        StubServer.start().register(PremiumizeStub.HOST, new PremiumizeStub());
        assertTrue(PremiumizeHelper.savePmAuth("{\"access_token\":\"pm-test-token\"}"));
        ActivityController<DebridCloudActivity> c = open(2, 5);
        runFetch("pm-my-files");
        // Display type 5 lists Premiumize files; display type 4 below lists transfers.
        assertEquals("Folder:Movies;Folder:Sintel.2010;Item:Tears.of.Steel.2012.mkv;", names(rows(c.get(), 3)));
        c.pause().stop();
        c = open(2, 4);
        runFetch("pm-transfers");
        DebridItemView single = rows(c.get(), 3).get(1);
        assertEquals("Item:Tears.of.Steel.2012.mkv;", names(List.of(single)));
        c.pause();
        assertNull(choose(c.get(), single, "Delete", false));
        c.resume();
        runFetch("pm-transfers");
        // After the delete, the refreshed transfers list holds only the two folder rows.
        assertEquals("Folder:Sintel.2010;Folder:Cosmos.Laundromat.2015;", names(rows(c.get(), 2)));
    }

    /** A Premiumize row with no stored link: its link is asked for after the click has returned. */
    @Test
    public void premiumizeRowWithoutALinkFetchesItOffTheClick() throws Exception {
        PremiumizeStub premiumize = new PremiumizeStub();
        CountDownLatch clicked = new CountDownLatch(1);
        boolean[] afterTheClick = {false};
        StubServer.start().register(PremiumizeStub.HOST, r -> {
            // The details request blocks the server thread for up to 5 s on the latch; it records
            // true only if the click had already returned and counted down.
            if (r.path.equals("/api/item/details")) afterTheClick[0] = clicked.await(5, TimeUnit.SECONDS);
            return premiumize.serve(r);
        });
        assertTrue(PremiumizeHelper.savePmAuth("{\"access_token\":\"pm-test-token\"}"));
        ActivityController<DebridCloudActivity> c = open(2, 4);
        runFetch("pm-transfers");
        DebridItemView single = rows(c.get(), 3).get(1);
        assertEquals("Item:Tears.of.Steel.2012.mkv;", names(List.of(single)));

        // If the link were fetched on the main thread inside performClick, the click would not
        // return before the 5 s wait ended, and afterTheClick would be false.
        single.performClick();
        clicked.countDown();
        Intent[] play = new Intent[1];
        await("the player", () -> (play[0] = shadowOf(c.get()).getNextStartedActivity()) != null);
        assertTrue(afterTheClick[0]);
        // The player's VideoUrl is the link from the details reply.
        assertTrue(play[0].getStringExtra("VideoUrl").startsWith("https://cdn.premiumize.me/"));
    }

    static String signIn(String action) throws InterruptedException {
        // Remembering the previous dialog lets the await tell the new sign-in dialog apart from
        // one an earlier call left.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Activity a = Robolectric.buildActivity(OauthActivity.class, new Intent(action)).setup().get();
        await(action + " dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        // Advances the looper clock 5 s at a time, at most five times (25 s), while the activity
        // is open, so its polling for the code's approval can run.
        for (int polls = 0; !a.isFinishing() && polls < 5; polls++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The latest dialog's message is returned: either the code to enter or the error text.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** A refused sign-in request: one error and the screen closes, with no dialog of an empty code. */
    @Test
    public void refusedSignInRequestClosesWithoutACode() throws Exception {
        // Both sign-in hosts answer 503 with a failure body, so each requested code is refused.
        StubServer.start().register(stubs.DevAuthStub.HOST, r -> StubServer.Reply.json(503, java.util.Map.of("success", false)))
                .register(stubs.AlldebridStub.HOST, r -> StubServer.Reply.json(503, java.util.Map.of("status", "error")));
        try {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            for (String action : new String[]{"offcloud", "torbox", "easydebrid", "alldebrid"}) {
                WeydGlobals.prefs.edit().putBoolean("license-valid", true).commit();
                int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
                Activity a = Robolectric.buildActivity(OauthActivity.class, new Intent(action)).setup().get();
                await(action + " closing", a::isFinishing);
                // The short sleep and idle let a late second toast arrive before the count is
                // checked.
                Thread.sleep(500);
                ShadowLooper.idleMainLooper();
                // Exactly one toast is shown per action, and the latest dialog is still the one
                // from before the loop.
                assertEquals(action, toasts + 1, org.robolectric.shadows.ShadowToast.shownToastCount());
                assertTrue(action, before == ShadowAlertDialog.getLatestAlertDialog());
            }
        } finally {
            // The usual handlers are registered again even when an assertion fails, so later tests
            // get working sign-ins.
            StubServer.start().register(stubs.DevAuthStub.HOST, new stubs.DevAuthStub()).register(stubs.AlldebridStub.HOST, new stubs.AlldebridStub());
        }
    }

    @Test
    public void eachSignInShowsItsCodeAndSavesTheAuth() throws Exception {
        String[] actions = {"real-debrid", "premiumize", "alldebrid", "torbox", "offcloud", "easydebrid"};
        String[] auths = {"real-debrid-auth", "premiumize-auth", "alldebrid-auth", "torbox-auth", "off-cloud-auth", "easy-debrid-auth"};
        // Refused licence: native (Real-Debrid) and app-side (TorBox) gates say so and save nothing.
        WeydGlobals.prefs.edit().putBoolean("license-valid", false).remove("real-debrid-auth").commit();
        // i takes only the values 0 and 3, so this checks real-debrid and torbox; the "{}" default
        // means no auth was stored.
        for (int i = 0; i < 4; i += 3) {
            assertTrue(signIn(actions[i]).contains("license is not valid"));
            assertEquals("{}", WeydGlobals.prefs.getString(auths[i], "{}"));
        }
        WeydGlobals.prefs.edit().putBoolean("license-valid", true).commit();
        for (int i = 0; i < actions.length; i++) {
            String message = signIn(actions[i]);
            // The message must give an https URL, a blank line, then a code of at least four
            // upper-case letters or digits.
            assertTrue(message, message.matches("(?s)Go to URL: https://\\S+\n\nEnter code: [A-Z0-9]{4,}.*"));
            // The saved auth must hold a non-empty access_token, apikey or api_key field,
            // whichever that service uses.
            assertTrue(actions[i], WeydGlobals.prefs.getString(auths[i], "").matches("(?s).*\"(access_token|apikey|api_key)\":\"[^\"]+\".*"));
        }
    }
}
