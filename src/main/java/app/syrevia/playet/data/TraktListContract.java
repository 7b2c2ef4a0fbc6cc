/*
 * Holds the provider URIs of the Trakt list tables. QUERY_URI is the same path as CONTENT_URI, and
 * LIST_ITEMS_URI maps to the listitems view, whose sort keys PlayetProvider.listOrder translates.
 */
package app.syrevia.playet.data;

import android.net.Uri;

/**
 * URIs of the mirrored Trakt lists (traktlist) and their items (traktlistitem); LIST_ITEMS_URI adds
 * each title's details.
 */
public final class TraktListContract {
    public static final class ListUris {
        public static final Uri CONTENT_URI = PlayetProvider.uri("traktlist");
    }

    public static final class TraktListUris {
        public static final Uri CONTENT_URI = PlayetProvider.uri("traktlistitem");
        public static final Uri QUERY_URI = CONTENT_URI;
        public static final Uri LIST_ITEMS_URI = PlayetProvider.uri("traktlistitem/items");
    }
}
