package app.syrevia.playet.data;

import android.net.Uri;

/** The watchlist, and its tv and movie entries joined with their details. */
public final class PlayetContract {
    public static final class WatchListUris {
        public static final Uri CONTENT_URI = WatchContract.WatchListUris.CONTENT_URI;
        public static final Uri TV_CONTENT_URI = PlayetProvider.uri("watchlist/tv");
        public static final Uri MOVIE_CONTENT_URI = PlayetProvider.uri("watchlist/movie");
    }
}
