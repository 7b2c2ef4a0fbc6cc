package app.syrevia.playet.data;

import android.net.Uri;

/** The list screens' names for the Trakt list tables; LIST_ITEMS_URI adds each title's details. */
public final class LocalContract {
    public static final class ListUris {
        public static final Uri LIST_URI = TraktListContract.ListUris.CONTENT_URI;
    }

    public static final class TraktListUris {
        public static final Uri CONTENT_URI = TraktListContract.TraktListUris.CONTENT_URI;
        public static final Uri LIST_ITEMS_URI = PlayetProvider.uri("traktlistitem/items");
    }
}
