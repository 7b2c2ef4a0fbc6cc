/*
 * Robolectric test that a push message handled by WeydMsgService while the licence is refused
 * applies none of its gated commands and still opens the admin notice. The test waits for the
 * start-up licence reply, records the current auto-play setting and clears one stored auth entry.
 * It then delivers one message carrying a settings change, a key for that auth entry, a plain
 * display message and an admin message, and checks that only the admin message had an effect.
 */
package app.syrevia.playet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.syrevia.playet.ui.NotificationActivity;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WeydMsgServiceTest {
    /** The stand-in's seeded key (stubs/data/torbox.json). */
    private static final String TB_KEY = "tb-3f6c2a9e-5d41-4b7a-9c0e-8a1d2f7b6e54";

    @BeforeClass
    public static void startStandIns() {
        StubServer.start();
    }

    /** Pushed as Firebase does, once the start-up licence reply (refused: no lifetime flag) is in. */
    @Test
    public void gatedCommandsChangeNothingAndTheAdminMessageShows() throws Exception {
        // Up to 1500 rounds of 20 ms, about 30 s, idling the main looper each round so that work
        // the reply posts to it can run; the loop stops early once IsBetaAllowed is present.
        for (int t = 0; !WeydGlobals.prefs.contains("IsBetaAllowed") && t < 1500; t++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        String key = RuntimeEnvironment.getApplication().getString(R.string.settings_key_auto_play);
        // The message asks for the opposite of this value, so an unchanged value afterwards shows
        // the command was dropped.
        boolean autoPlay = WeydGlobals.isAutoPlayEnabled();
        // Removed first, so its absence afterwards shows the message's auth was not stored.
        WeydGlobals.prefs.edit().remove("torbox-auth").commit();
        Robolectric.buildService(WeydMsgService.class).create().get().onMessageReceived(new RemoteMessage.Builder("playet")
                .addData("AppSettings", "{\"" + key + "\":" + !autoPlay + "}").addData("TBAuth", "{\"api_key\":\"" + TB_KEY + "\"}")
                .addData("DisplayMessage", "Gated").addData("AdminDisplayMessage", "Maintenance tonight").addData("AdminDisplayMessageDismissible", "0").build());
        assertEquals(autoPlay, WeydGlobals.isAutoPlayEnabled());
        assertFalse(WeydGlobals.prefs.contains("torbox-auth"));

        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("Maintenance tonight", shown.getStringExtra(NotificationActivity.EXTRA_DISPLAY_MESSAGE));
        // The value "0" arrives as a false extra; the default of true makes a missing extra fail.
        assertFalse(shown.getBooleanExtra(NotificationActivity.EXTRA_DISMISSIBLE, true));
        // NEW_TASK is required because the activity is started from a service context, not from an
        // activity.
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // No second activity is started: the plain DisplayMessage opened nothing of its own.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
