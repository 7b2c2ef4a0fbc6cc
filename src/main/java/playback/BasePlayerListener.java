package playback;

import androidx.media3.common.Player;

/**
 * Base of the player's state listeners: every event is ignored until a subclass overrides it.
 */
public class BasePlayerListener implements Player.Listener {
}
