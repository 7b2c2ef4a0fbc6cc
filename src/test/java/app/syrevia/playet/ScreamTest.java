/*
 * Robolectric test that starting the Scream service plays its sound once and does not repeat it.
 */
package app.syrevia.playet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ScreamTest {

    @Test
    public void startPlaysTheSoundOnce() {
        // Gives every media source a 500 ms duration and no preparation delay, so the shadow
        // player can prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Scream scream = Robolectric.buildService(Scream.class).create().startCommand(0, 1).get();

        assertTrue(scream.player.isPlaying());
        // Playing but not looping means the sound runs once rather than repeating.
        assertFalse(scream.player.isLooping());
    }
}
