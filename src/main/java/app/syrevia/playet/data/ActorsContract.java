/*
 * Exposes the actor table's content URI, built by PlayetProvider.uri from the actor path.
 */
package app.syrevia.playet.data;

import android.net.Uri;

/** Cast rows of a title. */
public final class ActorsContract {
    public static final class ActorEntry {
        public static final Uri CONTENT_URI = PlayetProvider.uri("actor");
    }
}
