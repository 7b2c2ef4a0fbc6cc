/*
 * Holds the content URIs of the watch tables, each built by PlayetProvider.uri from a path, so
 * that queries and change notifications on one table use the same Uri.
 */
package app.syrevia.playet.data;

import android.net.Uri;

/**
 * URIs of the watch tables: watchList (TV_CONTENT_URI and MOVIE_CONTENT_URI join its tv and movie
 * entries with their details), watchhistory, the trakthistory staging table of a history sync, and
 * ITEMS_URI, the account's hidden episodes.
 */
public final class WatchContract {
    public static final class WatchListUris {
        /**
         * The bare watchlist path: refreshLists and refreshShow notify on this Uri after every
         * change.
         */
        public static final Uri CONTENT_URI = PlayetProvider.uri("watchlist");
        public static final Uri TV_CONTENT_URI = PlayetProvider.uri("watchlist/tv");
        public static final Uri MOVIE_CONTENT_URI = PlayetProvider.uri("watchlist/movie");
    }

    public static final class WatchHistoryUris {
        public static final Uri CONTENT_URI = PlayetProvider.uri("watchhistory");
        /**
         * Staging table, kept apart from watchhistory.
         */
        public static final Uri TRAKT_CONTENT_URI = PlayetProvider.uri("trakthistory");
        public static final Uri ITEMS_URI = PlayetProvider.uri("hiddenepisodes");
    }
}
