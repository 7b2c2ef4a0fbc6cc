/*
 * Robolectric tests of the home calendar preview that CalendarBuilderService builds. update() runs
 * the service action and counts preview rows for each calendarCalendarType. uncached() checks that
 * every preview title has a row in its tv or movie table. Each test registers a new TraktStub and
 * saves the seed token. The @After step saves that token again, because one test revokes it.
 */
package app.syrevia.playet.data;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.syrevia.playet.WeydGlobals;
import stubs.StubServer;
import stubs.TraktStub;

/** The home screen's calendar preview rows, built by CalendarBuilderService "update-calendar-preview". */
@RunWith(RobolectricTestRunner.class)
public class CalendarPreviewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @After
    public void restore() {
        // Puts the seed token back after typeWhoseCallFailsIsLeftEmpty saved a revoked one.
        TraktHelper.saveTraktAuth("{\"access_token\":\"playet-seed-access-token\"}");
    }

    @Before
    public void seed() {
        StubServer.start().register(TraktStub.HOST, new TraktStub());
        TraktHelper.saveTraktAuth("{\"access_token\":\"playet-seed-access-token\"}");
    }

    /** Runs the preview build as TraktHelper starts it and waits for its TMDb caching pass. */
    private Map<Integer, Integer> update() throws InterruptedException {
        // Waits up to 400 × 25 ms = 10 s for any earlier caching pass to end, runs the service,
        // then waits again for the caching pass it started.
        for (int i = 0; i < 400 && WeydGlobals.isCalendarCaching(); i++) Thread.sleep(25);
        Robolectric.buildIntentService(CalendarBuilderService.class,
                new Intent(app, CalendarBuilderService.class).setAction("update-calendar-preview")).create().handleIntent();
        for (int i = 0; i < 400 && WeydGlobals.isCalendarCaching(); i++) Thread.sleep(25);
        Map<Integer, Integer> counts = new HashMap<>();
        try (Cursor c = app.getContentResolver().query(CalendarContract.CalendarEntry.PREVIEW_URI, null, null, null, null)) {
            while (c.moveToNext()) {
                // Counts rows per calendar type, so four type-1 rows and one type-4 row give {1=4,
                // 4=1}.
                counts.merge(c.getInt(c.getColumnIndex("calendarCalendarType")), 1, Integer::sum);
            }
        }
        return counts;
    }

    /** Preview rows of the type with no cached TMDb details. */
    private int uncached(String table) {
        // The argument is both the cache table name and the calendarVideoType value, so only "tv"
        // and "movie" fit.
        try (Cursor c = AppDatabase.getInstance(app).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM calendarPreview WHERE calendarVideoType = ? AND calendarTmdbId NOT IN (SELECT video_id FROM " + table + ")", new String[]{table})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void updateFillsEachPreviewTypeAndCachesDetails() throws Exception {
        // My shows from a week ago and the season premieres, for a week; the stand-in has no new
        // shows or movie releases in it. A second run replaces the rows.
        assertEquals(Map.of(1, 4, 4, 1), update());
        // A second run gives the same counts, so the earlier rows were replaced rather than
        // appended to.
        assertEquals(Map.of(1, 4, 4, 1), update());
        assertEquals(0, uncached("tv"));
        assertEquals(0, uncached("movie"));
    }

    @Test
    public void typeWhoseCallFailsIsLeftEmpty() throws Exception {
        update();
        // With a revoked token the type-1 call fails, and its four rows from the first run are
        // gone, while type 4 still has its one row.
        TraktHelper.saveTraktAuth("{\"access_token\":\"revoked\"}");
        assertEquals(Map.of(4, 1), update());
    }
}
