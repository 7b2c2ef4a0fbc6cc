/*
 * Defines two URIs built by PlayetProvider.uri: the episode path and its progress path, both under
 * the episode segment.
 */
package app.syrevia.playet.data;

import android.net.Uri;

/** Episode rows and the watch progress shown on them. */
public final class EpisodeContract {
    public static final class EpisodesUri {
        public static final Uri EPISODE_LIST_URI = PlayetProvider.uri("episode");
        public static final Uri EPISODE_PROGRESS_URI = PlayetProvider.uri("episode/progress");
    }
}
