/*
 * Robolectric tests that drive the Trakt account screens (profile list, profile backup and
 * restore, rating) and OauthActivity against a TraktStub registered on StubServer, checking prefs,
 * the account table, toasts and dialogs. Each test starts from signedIn: the seed token in prefs,
 * Trakt on, reminders and episode hiding off, and no stored accounts. The helpers work as one
 * flow. screen() idles the main looper, then finds the PreferenceFragmentCompat nested one child
 * manager deep. click, longPress and yes act and then idle, so posted work has run before the next
 * assertion. signIn walks the device-code dialog through two five-second steps of looper time.
 */
package app.syrevia.playet.action;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.*;
import androidx.recyclerview.widget.RecyclerView;

import app.syrevia.playet.R;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.data.AccountContract;
import app.syrevia.playet.data.TraktHelper;
import app.syrevia.playet.data.TraktSyncTest;
import app.syrevia.playet.ui.OauthActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import model.TraktProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;
import stubs.TraktStub;

/** Trakt sign-in, profiles, profile backup and restore, ratings, and the device sign-in. */
@RunWith(RobolectricTestRunner.class)
public class TraktAccountTest {

    /**
     * Profile UUIDs used as preference keys. The sign-in test expects the account approved through
     * the stub to show up under B.
     */
    static final String A = "5f1c2a3e-8b4d-4e6f-9a7b-0c1d2e3f4a5b", B = "9a8b7c6d-5e4f-4a3b-8c2d-1e0f9a8b7c6d";
    /**
     * The seed access token. The sign-in test compares the stored auth against it to show that a
     * new token replaced it.
     */
    static final String TOKEN_A = "{\"access_token\":\"playet-seed-access-token\"}";

    /**
     * A new TraktStub is built for every test, so an approver set by one test never reaches the
     * next.
     */
    TraktStub trakt;

    @BeforeClass
    public static void startStandIns() {
        StubServer.start();
    }

    /** Signed in as the stand-in's seed account, online, with no stored profile. */
    @Before
    public void signedIn() {
        // The server returned by start() is the one the stub is registered on. The same start()
        // call also runs once per class.
        StubServer.start().register(TraktStub.HOST, trakt = new TraktStub());
        // commit() writes synchronously, so the values are in place before the activity under test
        // reads them. The two flags start false so tests can detect a profile's settings being
        // applied.
        WeydGlobals.prefs.edit().putString("trakt-auth", TOKEN_A).putBoolean("trakt_enabled", true)
                .putBoolean("trakt_reminders_enabled", false).putBoolean("hide_episode_until_airs", false).commit();
        // The always-true selection deletes every account row, so profiles() starts as the empty
        // string.
        WeydGlobals.getAppContext().getContentResolver().delete(AccountContract.AccountUris.CONTENT_URI, "1 = 1", null);
    }

    /**
     * Joins every account's username with single spaces, in the order getAllAccounts returns them.
     * With no accounts it returns "".
     */
    static String profiles() {
        StringBuilder b = new StringBuilder();
        for (Object p : TraktHelper.getAllAccounts()) b.append(((TraktProfile) p).username).append(' ');
        return b.toString().trim();
    }

    /**
     * Idles first so fragment transactions committed by setup, recreate or a click have run. Only
     * activity fragments and their direct children are searched. When neither level holds a
     * preference screen, the AssertionError fails the test.
     */
    static PreferenceFragmentCompat screen(ActivityController<? extends FragmentActivity> c) {
        ShadowLooper.idleMainLooper();
        for (Fragment f : c.get().getSupportFragmentManager().getFragments())
            for (Fragment g : f.getChildFragmentManager().getFragments())
                if (g instanceof PreferenceFragmentCompat) return (PreferenceFragmentCompat) g;
        throw new AssertionError("no preference screen");
    }

    /**
     * Idling after the click runs what the preference posted, such as toasts, dialogs and started
     * activities, before the caller asserts.
     */
    static void click(ActivityController<? extends FragmentActivity> c, String key) {
        screen(c).findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The most recently shown dialog, which is null until one appears. An older dialog is still
     * returned if no newer one was shown.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The three extras tell the screen which profile is current. Callers pass A, so A's row is the
     * current one.
     */
    static ActivityController<TraktProfileActionActivity> profileScreen(String uuid, String name) {
        return Robolectric.buildActivity(TraktProfileActionActivity.class, new Intent().putExtra("currentUuid", uuid)
                .putExtra("currentUsername", name).putExtra("currentProfileUrl", "")).setup();
    }

    /** Starts the sign-in dialog and polls until it ends; returns the dialog's message. */
    static String signIn(ActivityController<OauthActivity> oauth) throws Exception {
        // The code dialog appears only after a background request, so await polls for up to 60
        // seconds while idling the main looper.
        TraktSyncTest.await("the code dialog", () -> dialog() != null);
        String message = shadowOf(dialog()).getMessage().toString();
        // Virtual time moves in two five-second steps. The activity must still be open after the
        // first and finishing after the second, so a change to OauthActivity's poll timing fails
        // here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse("the first poll is pending", oauth.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(oauth.get().isFinishing());
        return message;
    }

    @Test
    public void addAProfileSignsInWithADeviceCode() throws Exception {
        // The approver names the account the stub signs in when it is polled.
        trakt.approver = "playet_family";
        ActivityController<TraktProfileActionActivity> c = profileScreen(A, "playet_viewer");
        click(c, "add-profile");
        // The intent the add-profile row started. Its action "trakt" is checked and then passed
        // unchanged to OauthActivity.
        Intent sent = shadowOf(c.get()).getNextStartedActivity();
        assertEquals("trakt", sent.getAction());
        // Paused while OauthActivity runs and resumed afterwards, so the new profile must appear
        // on resume.
        c.pause();

        String message = signIn(Robolectric.buildActivity(OauthActivity.class, sent).setup());
        // The message holds the activation URL and an eight-character code drawn only from A–Z and
        // 2–9.
        assertTrue(message, message.matches("Go to URL: https://trakt.tv/activate\n\nEnter code: [A-Z2-9]{8}"));
        assertNotEquals(TOKEN_A, WeydGlobals.prefs.getString("trakt-auth", ""));

        c.resume();
        // Both the profile that was current and the newly signed-in one are stored.
        assertEquals("playet_viewer playet_family", profiles());
        assertEquals("Downloading watchlist from Trakt", ShadowToast.getTextOfLatestToast());
        assertEquals("Current Profile", screen(c).findPreference(B).getSummary());
        assertEquals("playet_family", new JSONObject(TraktHelper.getUser()).getString("username"));
    }

    @Test
    public void switchDeleteOneAndDeleteAllProfiles() throws Exception {
        // Lists stay out of it: no list sync thread runs.
        WeydGlobals.prefs.edit().putBoolean("disable_sync_toasts", false).commit();
        // A has no saved settings. B carries its own token and hide_episode_until_airs true, which
        // switching to B must copy into prefs.
        TraktHelper.saveTraktUser(A, "playet_viewer", "", null);
        TraktHelper.saveTraktUser(B, "playet_family", "", new JSONObject().put("trakt-auth", "{\"access_token\":\"playet-family-access-token\"}")
                .put("trakt_enabled", true).put("hide_episode_until_airs", true).toString());
        // A watchlist row that switching profiles must clear.
        TraktSyncTest.db().execSQL("INSERT INTO watchList (videoType, tmdbId) VALUES ('movie', '1001')");
        ActivityController<TraktProfileActionActivity> c = profileScreen(A, "playet_viewer");

        // Clicking B's row applies B's settings to prefs, empties the watchlist, opens the
        // "Initial Trakt Sync" dialog and marks B current.
        click(c, B);
        assertTrue(WeydGlobals.prefs.getBoolean("hide_episode_until_airs", false));
        assertEquals("", TraktSyncTest.rows("SELECT * FROM watchList"));
        assertEquals("Initial Trakt Sync", shadowOf(dialog()).getTitle());
        assertEquals("Current Profile", screen(c).findPreference(B).getSummary());
        // Runs the TraktUpdateService intents the switch started. The watchlist then holds what
        // the stub returns for B's token.
        TraktSyncTest.runQueuedUpdates();
        assertEquals("movie:1002 movie:1003 tv:2002", TraktSyncTest.rows(TraktSyncTest.WATCHLIST));

        // The current profile is not deleted here; another one is, after a confirmation.
        longPress(c, B);
        assertEquals("Use the Logout Button to remove the current profile", ShadowToast.getTextOfLatestToast());
        // A is not current, so a long press asks for confirmation, and yes() accepts it.
        longPress(c, A);
        yes();
        assertEquals("playet_family", profiles());

        // Confirming delete-all removes every profile, turns Trakt off and closes the screen.
        click(c, "delete-all");
        yes();
        assertEquals("", profiles());
        assertFalse(WeydGlobals.isTraktEnabled());
        assertTrue(c.get().isFinishing());
    }

    /**
     * Clicks the positive button of the latest dialog and idles so its handler has run. With no
     * dialog shown it throws a NullPointerException.
     */
    static void yes() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Rows are matched by a view tag equal to the UUID. Only rows the RecyclerView has laid out
     * are searched.
     */
    static void longPress(ActivityController<TraktProfileActionActivity> c, String uuid) {
        RecyclerView list = screen(c).getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (uuid.equals(row.getTag())) {
                row.performLongClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row for " + uuid);
    }

    /** Opens the backup (1) or restore (2) screen as the profile page does, selects both profiles and clicks the button. */
    static void backupScreen(int method, String json, String button) {
        ActivityController<TraktProfileBackupRestoreActionActivity> c = Robolectric.buildActivity(TraktProfileBackupRestoreActionActivity.class,
                new Intent().putExtra("method", method).putExtra("restoreJson", json)).setup();
        // The cast to SwitchPreference fails if a UUID has no row on the screen.
        for (String uuid : new String[]{A, B}) ((SwitchPreference) screen(c).findPreference(uuid)).setChecked(true);
        click(c, button);
    }

    @Test
    public void backUpTheSelectedProfilesAndRestoreThem() throws Exception {
        // B's settings hold a token under "trakt-auth" and hide_episode_until_airs true.
        String settingsB = new JSONObject().put("trakt-auth", "b").put("hide_episode_until_airs", true).toString();
        TraktHelper.saveTraktUser(B, "playet_family", "", settingsB);
        backupScreen(1, "[]", "backup-profiles");
        assertEquals("Trakt Profile(s) Settings backed up", ShadowToast.getTextOfLatestToast());
        File file = new File(WeydGlobals.getAppContext().getFilesDir(), "backups/trakt_profiles.json");
        String backup = new String(Files.readAllBytes(file.toPath()));
        JSONArray entries = new JSONArray(backup);
        assertEquals(2, entries.length());
        // Takes B's entry from whichever of the two positions it holds, so the order of the backup
        // does not matter.
        JSONObject b = entries.getJSONObject(entries.getJSONObject(0).getString("trakt_user_id").equals(B) ? 0 : 1);
        // Keys with a "-" (the tokens) stay out of the backup.
        assertEquals("{\"hide_episode_until_airs\":true}", b.getString("trakt_settings"));

        // Changed since the backup: the current profile's setting and the other profile's.
        WeydGlobals.prefs.edit().putBoolean("hide_episode_until_airs", true).commit();
        // A now gets a saved row with no settings before the restore.
        TraktHelper.saveTraktUser(A, "playet_viewer", "", null);
        TraktHelper.saveTraktUser(B, "playet_family", "", new JSONObject(settingsB).put("hide_episode_until_airs", false).toString());

        // Restores from the exact text written by the backup above.
        backupScreen(2, backup, "restore-profiles");
        assertEquals("Trakt Profile(s) Settings restored", ShadowToast.getTextOfLatestToast());
        // The current profile's prefs return to their state at backup time, when
        // hide_episode_until_airs was false.
        assertFalse(WeydGlobals.prefs.getBoolean("hide_episode_until_airs", true));
        for (Object p : TraktHelper.getAllAccounts()) {
            JSONObject s = new JSONObject(((TraktProfile) p).settings);
            // The assertion says hide_episode_until_airs is true exactly for B. Every profile
            // keeps a trakt-auth key even though the backup carried none.
            assertFalse(s.getBoolean("hide_episode_until_airs") != ((TraktProfile) p).uuid.equals(B));
            assertTrue(s.has("trakt-auth"));
        }
    }

    /**
     * Opens the rating screen for movie 1002 titled "Harbor" and checks that the bar starts at the
     * rating Trakt holds now.
     */
    static ActivityController<TraktRatingActionActivity> rate(int value) {
        ActivityController<TraktRatingActionActivity> c = Robolectric.buildActivity(TraktRatingActionActivity.class,
                new Intent().putExtra("VideoType", "movie").putExtra("TmdbId", "1002").putExtra("VideoTitle", "Harbor")).setup();
        assertEquals(value, bar(c).getValue());
        return c;
    }

    static SeekBarPreference bar(ActivityController<TraktRatingActionActivity> c) {
        return screen(c).findPreference(c.get().getString(R.string.trakt_rating_seekbar_key));
    }

    @Test
    public void rateATitleChangeTheRatingAndRemoveIt() {
        // Each step is {rating shown on open, rating to save}. The second step expects the 7 saved
        // by the first, so the order matters.
        for (int[] step : new int[][]{{0, 7}, {7, 9}}) {
            ActivityController<TraktRatingActionActivity> c = rate(step[0]);
            bar(c).setValue(step[1]);
            click(c, c.get().getString(R.string.trakt_rating_save_key));
            assertEquals("Rating Saved", ShadowToast.getTextOfLatestToast());
            assertTrue(c.get().isFinishing());
            assertEquals(step[1], TraktHelper.getRating("movie", "1002"));
        }
        // The screen opens at 9 from the second step, and removing the rating brings it back to 0.
        ActivityController<TraktRatingActionActivity> c = rate(9);
        click(c, c.get().getString(R.string.trakt_rating_remove_key));
        assertEquals("Rating Removed", ShadowToast.getTextOfLatestToast());
        // Rating 0: Trakt stores nothing, and the screen says so.
        c = rate(0);
        // Saving 0 is reported as a failure.
        click(c, c.get().getString(R.string.trakt_rating_save_key));
        assertEquals("Could Not Save Rating", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileBackupAndRatingScreensComeBackWhenRecreated() throws Exception {
        TraktHelper.saveTraktUser(A, "playet_viewer", "", null);
        TraktHelper.saveTraktUser(B, "playet_family", "", null);
        ActivityController<TraktProfileActionActivity> p = profileScreen(A, "playet_viewer");
        // recreate() destroys and rebuilds the activity, so the current-profile summary and the
        // other profile's title must come back.
        p.recreate();
        assertEquals("Current Profile", screen(p).findPreference(A).getSummary());
        assertEquals("playet_family", screen(p).findPreference(B).getTitle());

        ActivityController<TraktProfileBackupRestoreActionActivity> b = Robolectric.buildActivity(TraktProfileBackupRestoreActionActivity.class,
                new Intent().putExtra("method", 1).putExtra("restoreJson", "[]")).setup();
        b.recreate();
        // Method 1 gives the backup title. Both profile rows are listed again after recreation.
        assertEquals("Backup Trakt Profiles", screen(b).getPreferenceScreen().getTitle());
        assertNotNull(screen(b).findPreference(A));
        assertNotNull(screen(b).findPreference(B));

        ActivityController<TraktRatingActionActivity> r = rate(0);
        r.recreate();
        // The title is "Rate - " followed by the VideoTitle extra.
        assertEquals("Rate - Harbor", screen(r).getPreferenceScreen().getTitle());
        assertEquals(0, bar(r).getValue());
    }

    @Test
    public void deviceSignInIsRefusedByTheLicenceServer() throws Exception {
        // The action "weyd" sends the device sign-in to the other activation URL. It runs to the
        // end, but authentication fails, an error toast shows and the licence is marked invalid.
        String message = signIn(Robolectric.buildActivity(OauthActivity.class, new Intent("weyd")).setup());
        assertTrue(message, message.matches("Go to URL: https://syrevia.app/activate\n\nEnter code: [A-Z2-9]{8}"));
        assertEquals("Error authenticating. Try again", ShadowToast.getTextOfLatestToast());
        assertFalse(WeydGlobals.isLicenseValid());
    }
}
