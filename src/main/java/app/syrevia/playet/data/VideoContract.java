/*
 * Provider URIs for the video, results, tv and movie tables, all built from PlayetProvider paths.
 */
package app.syrevia.playet.data;

import android.net.Uri;

/**
 * Home list rows (video), search and similar results (results), and the tv and movie details.
 * The *_NOTIFY_URIs are only notified; observers of LIST_URI see them.
 */
public final class VideoContract {
    public static final class VideoEntry {
        public static final Uri RESULTS_URI = PlayetProvider.uri("results");
        public static final Uri LIST_URI = PlayetProvider.uri("video");
        /**
         * These two insert URIs both reach the video table; only the path, and so the notified
         * URI, differs.
         */
        public static final Uri TV_INSERT_URI = PlayetProvider.uri("video/tv");
        public static final Uri MOVIE_INSERT_URI = PlayetProvider.uri("video/movie");
        /**
         * These paths map to null in PlayetProvider, so any query or write on them throws; they
         * serve only as notifyChange targets.
         */
        public static final Uri TV_NOTIFY_URI = PlayetProvider.uri("video/tv/notify");
        public static final Uri MOVIE_NOTIFY_URI = PlayetProvider.uri("video/movie/notify");
    }

    public static final class DetailsUris {
        public static final Uri TV_URI = PlayetProvider.uri("tv");
        public static final Uri MOVIE_URI = PlayetProvider.uri("movie");
    }
}
