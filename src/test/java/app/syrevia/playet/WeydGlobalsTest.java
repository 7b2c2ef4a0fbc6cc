/*
 * Robolectric tests of the WeydGlobals application class against a stub server started once for
 * the class. They cover the first-start preferences, the refused licence and the feature gates it
 * keeps shut, the migration of old quality settings on a later start, release notes shown once per
 * version, and the request-counting helpers. onCreate sends a licence request in the background
 * whose reply writes into the same prefs, so the tests wait for that reply with
 * awaitStartupLicense before changing prefs it also writes. All waiting is done by polling with
 * await rather than by fixed sleeps.
 */
package app.syrevia.playet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.LicenseStub;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeydGlobalsTest {

    @BeforeClass
    public static void startStandIns() {
        // Started before any test, since every test that counts licence requests reads what
        // LicenseStub recorded.
        StubServer.start();
    }

    /**
     * Number of licence requests recorded for the device id, or 0 when none has arrived yet.
     */
    private static int licenseRequests(String uuid) {
        return LicenseStub.licenseRequests.getOrDefault(uuid, 0);
    }

    /** Poll a condition, failing after 30 s. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // nanoTime is used because wall-clock changes do not move it; with a 20 ms poll interval,
        // a wait ends at most about 20 ms after the condition turns true, and a timeout fails with
        // a message naming what was awaited.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Wait for the licence request that onCreate starts on the common pool, and for its reply to
     * be applied: the native library stores the licence, then license-valid, IsAlphaAllowed and
     * last IsBetaAllowed.
     */
    private static String awaitStartupLicense() throws InterruptedException {
        // The device id written on first start; the stub counts licence requests under it.
        String uuid = WeydGlobals.prefs.getString("app-guid", "");
        // All three must hold at once: the request count alone would pass before the reply has
        // been applied.
        await("the start-up licence reply", () -> licenseRequests(uuid) >= 1
                && WeydGlobals.prefs.contains("license-valid") && WeydGlobals.prefs.contains("IsBetaAllowed"));
        return uuid;
    }

    /**
     * Preference keys are string resources, so the tests read them by resource id through the
     * application context.
     */
    private static String key(int id) {
        return WeydGlobals.getAppContext().getString(id);
    }

    @Test
    public void applicationStartsBehindTheRefusedLicense() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds the application class named in the manifest, so it must be
        // WeydGlobals for its static prefs to be the ones under test.
        assertTrue(app instanceof WeydGlobals);
        SharedPreferences prefs = WeydGlobals.prefs;

        // First start: device id and timezone seed.
        String uuid = prefs.getString("app-guid", "");
        // Parsing the id and printing it back proves it is a well-formed UUID in canonical
        // lowercase form; fromString throws on a malformed one.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertEquals("1", prefs.getString("timezone-set", ""));
        // The expected setting is the current offset in whole hours, truncated toward zero:
        // UTC+5:30 is 19,800,000 ms, and 19,800,000 / 3,600,000 gives 5. The default of 99 matches
        // no real offset, so a missing key fails.
        int offset = TimeZone.getDefault().getOffset(Calendar.getInstance().getTimeInMillis()) / 3600000;
        assertEquals(offset, prefs.getInt(key(R.string.settings_key_timezone), 99));

        // The licence is asked of the stand-in, which refuses it.
        awaitStartupLicense();
        // The default of true makes a missing key fail, so false here means the reply stored a
        // refusal.
        assertFalse(prefs.getBoolean("license-valid", true));
        assertFalse(WeydGlobals.isLicenseValid());
        // The address the licence request carries, as an IP-echo host tells it.
        assertEquals("127.0.0.1", WeydGlobals.getIPAddress());

        // Every gate stays shut even with the user toggles and auths on.
        SharedPreferences.Editor editor = prefs.edit();
        // Every toggle these gates could read is set to true, so each false below comes from the
        // refused licence and not from a toggle left off.
        for (int id : new int[]{R.string.settings_key_real_debrid_enabled, R.string.settings_key_premiumize_enabled,
                R.string.settings_key_alldebrid_enabled, R.string.settings_key_easy_debrid_enabled,
                R.string.settings_key_off_cloud_enabled, R.string.settings_key_torbox_enabled,
                R.string.settings_key_add_real_debrid, R.string.settings_key_add_premiumize,
                R.string.settings_key_add_alldebrid, R.string.settings_key_add_torbox,
                R.string.settings_key_cloud_optimize_search, R.string.settings_key_use_licensed_sync}) {
            editor.putBoolean(key(id), true);
        }
        // commit writes synchronously, and the puts from the loop ride on this same editor, so the
        // gate checks below see every value.
        editor.putBoolean("OrionEnabled", true).commit();
        assertFalse(WeydGlobals.isRealDebridEnabled());
        assertFalse(WeydGlobals.isPremiumizeEnabled());
        assertFalse(WeydGlobals.isAlldebridEnabled());
        assertFalse(WeydGlobals.isEasyDebridEnabled());
        assertFalse(WeydGlobals.isOrionEnabled());
        assertFalse(WeydGlobals.isOffCloudEnabled());
        assertFalse(WeydGlobals.isTorboxEnabled());
        assertFalse(WeydGlobals.isRealDebridCacheEnabled());
        assertFalse(WeydGlobals.isPremiumizeCacheEnabled());
        assertFalse(WeydGlobals.isAlldebridCacheEnabled());
        assertFalse(WeydGlobals.isTorboxCacheEnabled());
        assertFalse(WeydGlobals.isCloudOptimizeEnabled());
        assertFalse(WeydGlobals.isLicensedSyncEnabled());

        // A later start keeps the first-start values and migrates old quality settings.
        Set<String> old = new HashSet<>();
        // Old-style quality values. After a later start, "1080p" is kept, "CAM" and "SCR" are
        // replaced by a single "Unknown", the order entries "CAM" and "scr-hd" become "none", and
        // "1080P" is lower-cased.
        old.add("1080p");
        old.add("CAM");
        old.add("SCR");
        // The timezone is moved two hours off the device offset, so the check after the second
        // start shows the offset is not reseeded.
        prefs.edit()
                .putInt(key(R.string.settings_key_timezone), offset + 2)
                .putStringSet(key(R.string.settings_key_allow_sets), old)
                .putString(key(R.string.settings_key_allow_order_first), "CAM")
                .putString(key(R.string.settings_key_allow_order_second), "1080P")
                .putString(key(R.string.settings_key_allow_order_third), "scr-hd")
                .commit();
        // Calling onCreate again acts as a later start on the same prefs, and it sends a second
        // licence request in the background.
        app.onCreate();
        assertEquals(uuid, prefs.getString("app-guid", ""));
        assertEquals(offset + 2, prefs.getInt(key(R.string.settings_key_timezone), 99));
        Set<String> expected = new HashSet<>();
        expected.add("1080p");
        expected.add("Unknown");
        assertEquals(expected, prefs.getStringSet(key(R.string.settings_key_allow_sets), null));
        assertEquals("none", prefs.getString(key(R.string.settings_key_allow_order_first), ""));
        assertEquals("1080p", prefs.getString(key(R.string.settings_key_allow_order_second), ""));
        assertEquals("none", prefs.getString(key(R.string.settings_key_allow_order_third), ""));
        // The fourth order entry was never written, yet it reads "none" rather than the empty
        // default, so the start fills it in.
        assertEquals("none", prefs.getString(key(R.string.settings_key_allow_order_fourth), ""));
        // The second start asks for the licence again; let it finish before the next test.
        await("the second licence request", () -> licenseRequests(uuid) >= 2);
    }

    @Test
    public void checkLicenseOnRefusalTurnsServicesOff() throws Exception {
        // Waiting first keeps the start-up reply from landing after the prefs below are written
        // and overwriting license-valid.
        String uuid = awaitStartupLicense();
        Context context = WeydGlobals.getAppContext();
        // As if an earlier check had passed and three services were signed in.
        SharedPreferences.Editor editor = WeydGlobals.prefs.edit()
                .putBoolean("license-valid", true)
                .putString("real-debrid-auth", "{\"token\":\"r\"}")
                .putString("premiumize-auth", "{\"token\":\"p\"}")
                .putString("alldebrid-auth", "{\"token\":\"a\"}")
                .putString(key(R.string.settings_key_channel), "Dev");
        for (int id : new int[]{R.string.settings_key_real_debrid_enabled, R.string.settings_key_premiumize_enabled,
                R.string.settings_key_alldebrid_enabled}) {
            editor.putBoolean(key(id), true);
        }
        editor.commit();
        // Counted before the call, so a rise afterwards shows that checkLicense itself asked the
        // server.
        int before = licenseRequests(uuid);

        // No await follows, so checkLicense must have sent the request and applied the refusal by
        // the time it returns.
        assertFalse(WeydGlobals.checkLicense(false, true));

        assertTrue(licenseRequests(uuid) > before);
        assertFalse(WeydGlobals.isLicenseValid());
        // The defaults of true make an absent key fail as well: the refusal must store false, not
        // just remove the toggles.
        assertFalse(WeydGlobals.prefs.getBoolean(key(R.string.settings_key_real_debrid_enabled), true));
        assertFalse(WeydGlobals.prefs.getBoolean(key(R.string.settings_key_premiumize_enabled), true));
        assertFalse(WeydGlobals.prefs.getBoolean(key(R.string.settings_key_alldebrid_enabled), true));
        // Neither alpha nor beta is allowed, so the Dev channel falls back to Release.
        assertEquals("Release", WeydGlobals.getReleaseChannel());
        // Not locked: no notice is opened.
        assertNull(shadowOf((Application) context).getNextStartedActivity());
    }

    @Test
    public void releaseNotesShowOncePerVersion() {
        // A real started activity is needed so the dialog can be shown and can report isShowing.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String seenKey = key(R.string.settings_key_seen_version);

        // With false, the notes open only when the seen version differs from getVersion, and
        // opening them records getVersion as seen.
        WeydGlobals.showReleaseNotes(activity, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Release Notes " + WeydGlobals.getVersion(), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.release_notes), shadowOf(dialog).getMessage().toString());
        assertEquals(WeydGlobals.getVersion(), WeydGlobals.prefs.getString(seenKey, ""));
        dialog.dismiss();

        // Same version: not shown again.
        WeydGlobals.showReleaseNotes(activity, false);
        // ShadowDialog keeps every dialog shown during the test, dismissed or not, so the count
        // rises only when a new one opens.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Asked for explicitly: shown, and the seen marker is untouched.
        WeydGlobals.prefs.edit().putString(seenKey, "v0.9.0").commit();
        WeydGlobals.showReleaseNotes(activity, true);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // Because the forced showing left "v0.9.0" in place, the next unforced call finds an older
        // version and opens the notes a third time.
        assertEquals("v0.9.0", WeydGlobals.prefs.getString(seenKey, ""));

        // A new version since the last one seen: shown once more.
        WeydGlobals.showReleaseNotes(activity, false);
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        assertEquals(WeydGlobals.getVersion(), WeydGlobals.prefs.getString(seenKey, ""));
    }

    @Test
    public void requestTrackingRules() {
        // A new request is pending until its target is reached.
        int key = WeydGlobals.createRequest();
        assertTrue(WeydGlobals.isPending(key));
        assertFalse(WeydGlobals.isDone(key));
        // A target of 3 means three advanceRequest calls finish the request: after two,
        // getRemaining is 3 - 2 = 1 and it is still pending; the third brings it to 0, making
        // isPending false and isDone true.
        WeydGlobals.setRequestTarget(key, 3);
        assertEquals(3, WeydGlobals.getTarget(key));
        WeydGlobals.advanceRequest(key);
        WeydGlobals.advanceRequest(key);
        assertTrue(WeydGlobals.isPending(key));
        assertFalse(WeydGlobals.isDone(key));
        assertEquals(1, WeydGlobals.getRemaining(key));
        WeydGlobals.advanceRequest(key);
        assertFalse(WeydGlobals.isPending(key));
        assertTrue(WeydGlobals.isDone(key));
        assertEquals(0, WeydGlobals.getRemaining(key));

        // Keys are unique; completeRequest ends a request at once.
        int other = WeydGlobals.createRequest();
        assertNotEquals(key, other);
        // completeRequest finishes a request that has no target and was never advanced.
        WeydGlobals.completeRequest(other);
        assertFalse(WeydGlobals.isPending(other));
        assertTrue(WeydGlobals.isDone(other));

        // A target set for an unknown key creates a pending request.
        int fresh = other + 1 == key ? other + 2 : other + 1;
        // fresh is the key after other, skipped past key if the two would collide; for example
        // other 7 and key 8 give 9. Removing it first makes sure it is unknown before
        // setRequestTarget is called.
        WeydGlobals.removeRequest(fresh);
        WeydGlobals.setRequestTarget(fresh, 1);
        assertTrue(WeydGlobals.isPending(fresh));

        // Unknown or removed keys look finished and refuse work.
        WeydGlobals.removeRequest(key);
        // After removeRequest the key reads as done, the same as a key that was never created.
        assertFalse(WeydGlobals.isPending(key));
        assertTrue(WeydGlobals.isDone(key));
        assertFalse(WeydGlobals.tryIncrementPending(key));

        // Running parts are limited: with the default maximum of 30, 31 may run at once.
        int limit = WeydGlobals.getAppContext().getResources().getInteger(R.integer.settings_default_max_refresh_attempts);
        // A new request, so the counts of the earlier keys cannot mix in.
        int running = WeydGlobals.createRequest();
        // The loop runs limit + 1 times, with i from 0 to limit inclusive: with a limit of 30, 31
        // increments succeed and the next one is refused.
        for (int i = 0; i <= limit; i++) {
            assertTrue(WeydGlobals.tryIncrementPending(running));
        }
        assertFalse(WeydGlobals.tryIncrementPending(running));
        // Freeing one running slot lets exactly one more increment through.
        WeydGlobals.decrementPending(running);
        assertTrue(WeydGlobals.tryIncrementPending(running));
    }
}
