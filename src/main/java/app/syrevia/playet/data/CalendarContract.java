/*
 * Holds the calendar screen's and home preview's content URIs, each built by PlayetProvider.uri
 * from a relative path.
 */
package app.syrevia.playet.data;

import android.net.Uri;

/**
 * URIs of the calendar table (DESC_URI is the same rows, for the screen's newest-first loader) and
 * of the calendarPreview table the home screen shows.
 */
public final class CalendarContract {
    public static final class CalendarEntry {
        public static final Uri CONTENT_URI = PlayetProvider.uri("calendar");
        public static final Uri DESC_URI = PlayetProvider.uri("calendar/desc");
        public static final Uri PREVIEW_URI = PlayetProvider.uri("calendarpreview");
    }
}
