/*
 * Collects the URIs that the details screens query, mostly as aliases. CONTENT_URI and
 * EPISODES_URI are the episode list URI, and the show and movie URIs come from VideoContract.
 * CATEGORY_VIDEOS_URI and ActorVideos.CONTENT_URI both point at the results URI, so they read the
 * same rows. Only SEASONS_URI and AltTitles build paths of their own.
 */
package app.syrevia.playet.data;

import android.net.Uri;

/** The details library: shows, movies, seasons, episodes, related results and alt titles. */
public final class LibraryContract {
    public static final class EpisodesUri {
        public static final Uri CONTENT_URI = EpisodeContract.EpisodesUri.EPISODE_LIST_URI;
        public static final Uri EPISODES_URI = CONTENT_URI;
        public static final Uri SEASONS_URI = PlayetProvider.uri("season");
        public static final Uri TV_SHOWS_URI = VideoContract.DetailsUris.TV_URI;
        public static final Uri MOVIES_URI = VideoContract.DetailsUris.MOVIE_URI;
        public static final Uri CATEGORY_VIDEOS_URI = VideoContract.VideoEntry.RESULTS_URI;
    }

    public static final class ActorVideos {
        public static final Uri CONTENT_URI = VideoContract.VideoEntry.RESULTS_URI;
    }

    public static final class AltTitles {
        public static final Uri CONTENT_URI = PlayetProvider.uri("alttitles");
    }
}
