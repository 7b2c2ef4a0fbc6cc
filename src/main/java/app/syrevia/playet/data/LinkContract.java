/*
 * Holds the content URI of the links table, which PlayetProvider serves under the path "links".
 */
package app.syrevia.playet.data;

import android.net.Uri;

/**
 * Links the scrapers and Orion found, one set per request key (queueKey). size is in hundredths of
 * a MB and linkType 1 is a torrent (played by its hash), 2 a direct link, as in model.StreamLink.
 */
public final class LinkContract {
    public static final class Links {
        public static final Uri CONTENT_URI = PlayetProvider.uri("links");
    }
}
