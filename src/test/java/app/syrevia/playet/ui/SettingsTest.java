/*
 * Tests settings through the UI and in code. The UI test opens settings from a long back press on
 * the home screen, steps through the leanback preference screens, flips auto-play and starts the
 * Trakt sign-in. The other test makes a round trip through SettingsFragment's static backup and
 * restore on a file under the app's files directory.
 */
package app.syrevia.playet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.syrevia.playet.R;
import app.syrevia.playet.WeydGlobals;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SettingsTest {

    /**
     * Starts StubServer once before any test in the class.
     */
    @BeforeClass
    public static void startStandIns() {
        StubServer.start();
    }

    private static PreferenceFragmentCompat shown(SettingsFragment f) {
        // Idling lets pending fragment transactions commit; each navigation replaces the inner
        // preference fragment, so this must be called again after every click or back press.
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) f.getChildFragmentManager().findFragmentByTag("androidx.leanback.preference.LeanbackSettingsFragment.PREFERENCE_FRAGMENT");
    }

    private static List<String> titles(PreferenceGroup g) {
        List<String> out = new ArrayList<>();
        // String.valueOf turns a missing title into "null" instead of throwing.
        for (int i = 0; i < g.getPreferenceCount(); i++) out.add(String.valueOf(g.getPreference(i).getTitle()));
        return out;
    }

    /** Long press of back on the home screen opens settings: categories, a saved change, a sign-in. */
    @Test
    public void opensFromBackLongPressSavesAChangeAndStartsASignIn() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calls the activity's long-press handler directly with a back key-down event.
        home.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        // Builds the settings activity from the started intent, so whatever extras the home screen
        // set are kept.
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        SettingsFragment f = (SettingsFragment) a.getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
        PreferenceFragmentCompat s = shown(f);
        // The top-level categories, in screen order.
        assertEquals(List.of("General", "Home screen", "Trakt", "Accounts", "Debrid services", "Sources", "Player", "Subtitles", "Details"), titles(s.getPreferenceScreen()));

        s.getPreferenceScreen().findPreference("settings_general").performClick();
        s = shown(f);
        assertEquals("General", s.getPreferenceScreen().getTitle());
        // Reads the setting before the click, so the test holds whichever value it starts from.
        boolean autoPlay = WeydGlobals.isAutoPlayEnabled();
        ((Preference) s.findPreference(a.getString(R.string.settings_key_auto_play))).performClick();
        assertEquals(!autoPlay, WeydGlobals.isAutoPlayEnabled());

        // Back returns to the top-level screen, where the accounts category can be found.
        a.getOnBackPressedDispatcher().onBackPressed();
        s = shown(f);
        s.getPreferenceScreen().findPreference("settings_accounts").performClick();
        ((Preference) shown(f).findPreference("account_trakt")).performClick();
        Intent signIn = shadowOf(a).getNextStartedActivity();
        // The sign-in activity learns which service to sign in to from the intent's action.
        assertEquals("trakt", signIn.getAction());
        assertEquals(OauthActivity.class.getName(), signIn.getComponent().getClassName());
    }

    /** The backup the push commands write and restore (tested behind the licence gate). */
    @Test
    public void backupIsWrittenAndRestored() throws Exception {
        String key = WeydGlobals.getAppContext().getString(R.string.settings_key_auto_play), volume = WeydGlobals.getAppContext().getString(R.string.volume);
        // commit writes synchronously, so the backup below sees both values.
        WeydGlobals.prefs.edit().putBoolean(key, true).putInt(volume, 7).commit();
        File dir = new File(WeydGlobals.getAppContext().getFilesDir(), "backups");
        dir.mkdirs();
        // backupSettings returns the name of the file it created inside dir.
        File backup = new File(dir, SettingsFragment.backupSettings(dir));
        // Changes one value and removes the other, so the checks below can only pass if restore
        // brings both back.
        WeydGlobals.prefs.edit().putBoolean(key, false).remove(volume).commit();
        assertTrue(SettingsFragment.restoreSettings(backup));
        assertTrue(WeydGlobals.isAutoPlayEnabled());
        assertEquals(7, WeydGlobals.prefs.getInt(volume, 0));
        // A file that does not exist makes restoreSettings return false.
        assertFalse(SettingsFragment.restoreSettings(new File(dir, "missing.json")));
    }
}
