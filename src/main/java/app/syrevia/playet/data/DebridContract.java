/*
 * Gives the debrid table's URI two names. Items.CONTENT_URI is the same reference as
 * DebridEntry.CONTENT_URI, so both names reach the same rows.
 */
package app.syrevia.playet.data;

import android.net.Uri;

/** Rows of the debrid cloud listings (written by FetchDebridService, read as Items). */
public final class DebridContract {
    public static final class DebridEntry {
        public static final Uri CONTENT_URI = PlayetProvider.uri("debrid");
    }

    public static final class Items {
        public static final Uri CONTENT_URI = DebridEntry.CONTENT_URI;
    }
}
