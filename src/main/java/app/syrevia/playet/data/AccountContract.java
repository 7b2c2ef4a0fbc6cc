/*
 * Holds the content URI for the account table, built by PlayetProvider.uri from the account path.
 */
package app.syrevia.playet.data;

import android.net.Uri;

/** URIs of the Trakt account table (one row per signed-in profile, keyed by traktUuid). */
public final class AccountContract {
    public static final class AccountUris {
        public static final Uri CONTENT_URI = PlayetProvider.uri("account");
    }
}
