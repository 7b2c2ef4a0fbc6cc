package app.syrevia.playet.data;

import android.net.Uri;

/** The calendar screen's names for the calendar table (CALENDAR_DESC_URI is the same rows). */
public final class ContentProviderContract {
    public static final class CalendarContract {
        public static final Uri CALENDAR_URI = app.syrevia.playet.data.CalendarContract.CalendarEntry.CONTENT_URI;
        public static final Uri CALENDAR_DESC_URI = PlayetProvider.uri("calendar/desc");
    }
}
