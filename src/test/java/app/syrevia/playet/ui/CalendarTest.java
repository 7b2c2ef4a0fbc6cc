/*
 * Tests the calendar screen by opening CalendarActivity with a calendarType extra, taking the
 * CalendarBuilderService intent the screen starts, running it on the test thread and polling until
 * the fragment's adapter shows new rows. The fields controller and fragment are set by open, and
 * every other helper reads them, so a test must call open first. seed and restore bracket each
 * test: they save a Trakt access token and insert one watchlist movie row, then put the token back
 * and delete that row. Started services and activities are read from Robolectric queues, and each
 * read consumes the intent it returns, so later checks only see newer starts.
 */
package app.syrevia.playet.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.syrevia.playet.R;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.action.MoviesActionActivity;
import app.syrevia.playet.action.TvActionActivity;
import app.syrevia.playet.data.CalendarBuilderService;
import app.syrevia.playet.data.TraktHelper;
import app.syrevia.playet.data.WatchContract;
import model.CalendarItem;
import model.VideoItem;
import stubs.StubServer;
import stubs.TraktStub;
import widget.CalendarCardView;

/** The calendar screen against the Trakt and TMDb stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    /**
     * The Robolectric application; its content resolver holds the seeded watchlist row and its
     * shadow queues the services the screen starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<CalendarActivity> controller;
    private CalendarFragment fragment;

    /**
     * Starts the shared server once per class; seed calls start again to get the server it
     * registers the Trakt handler on.
     */
    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @After
    public void restore() {
        // Puts the token back because failedTraktCallLeavesItEmptyAndBuildsOnce saves a different
        // one, and test order is not fixed.
        TraktHelper.saveTraktAuth("{\"access_token\":\"playet-seed-access-token\"}");
        // Removes the row seed inserted, so the next seed starts from the same watchlist.
        app.getContentResolver().delete(WatchContract.WatchListUris.CONTENT_URI, "tmdbId = ?", new String[]{"1005"});
    }

    @Before
    public void seed() {
        StubServer.start().register(TraktStub.HOST, new TraktStub());
        TraktHelper.saveTraktAuth("{\"access_token\":\"playet-seed-access-token\"}");
        // A movie on the watchlist, as the watchlist sync writes it: "my shows" adds its release.
        ContentValues v = new ContentValues();
        v.put("videoType", "movie");
        v.put("tmdbId", "1005");
        app.getContentResolver().insert(WatchContract.WatchListUris.CONTENT_URI, v);
    }

    /** Opens the calendar of one type as the app does and runs the builder it starts. */
    private void open(int type) throws Exception {
        controller = Robolectric.buildActivity(CalendarActivity.class,
                new Intent(app, CalendarActivity.class).putExtra("calendarType", type)).setup();
        // The fragment is found by the tag string resource, so the activity must have added it
        // under that tag during setup.
        fragment = (CalendarFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(controller.get().getString(R.string.tag_calendar));
        Intent build = started();
        // The builder must receive the same calendarType the screen was opened with; a missing
        // extra reads as 0 and fails here.
        assertEquals(type, build.getIntExtra("calendarType", 0));
        runBuilder(build);
    }

    /**
     * Polls at most 400 times with 25 ms sleeps, about 10 s, idling the main looper each round so
     * posted work can start the service; it returns the first queued start and fails if none
     * appears.
     */
    private Intent started() throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            Intent s = shadowOf(app).getNextStartedService();
            if (s != null) return s;
            Thread.sleep(25);
        }
        throw new AssertionError("no service started");
    }

    /** Runs the builder, then waits for its TMDb caching and for the screen to show the new rows. */
    private void runBuilder(Intent build) throws InterruptedException {
        // The size before the build lets the wait loop below tell when the builder's rows have
        // reached the adapter.
        int before = fragment.getAdapter().size();
        // Waits up to about 10 s for caching from an earlier build to end, so the flag checked
        // below belongs to this build.
        for (int i = 0; i < 400 && WeydGlobals.isCalendarCaching(); i++) Thread.sleep(25);
        // handleIntent runs the service's work synchronously on the test thread, so the build
        // itself is done before the wait loop starts.
        Robolectric.buildIntentService(CalendarBuilderService.class, build).create().handleIntent();
        // Stops when caching has ended and the adapter size has changed, or after about 10 s; a
        // build that adds nothing, as in the failed Trakt case, always uses the full wait, and a
        // timeout does not fail here, so later assertions do.
        for (int i = 0; i < 400 && (WeydGlobals.isCalendarCaching() || fragment.getAdapter().size() == before); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // One more idle delivers UI work posted in the last round.
        ShadowLooper.idleMainLooper();
    }

    private List<CalendarItem> rows() {
        List<CalendarItem> rows = new ArrayList<>();
        // Every adapter item is cast to CalendarItem; any other item type would throw
        // ClassCastException here.
        for (int i = 0; i < fragment.getAdapter().size(); i++) rows.add((CalendarItem) fragment.getAdapter().get(i));
        return rows;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (CalendarItem r : rows()) titles.add(r.title);
        return titles;
    }

    private static void assertSorted(List<CalendarItem> rows) {
        // Neighbours may be equal; airDate strings are compared lexically, which matches date
        // order for fixed-width yyyy-MM-dd values like the today string below.
        for (int i = 1; i < rows.size(); i++) assertTrue(rows.get(i - 1).airDate.compareTo(rows.get(i).airDate) <= 0);
    }

    private View card(int position) {
        // Selecting and idling lets the grid scroll and bind the row; if the row has no attached
        // view holder, the chained call throws NullPointerException.
        fragment.setSelectedPosition(position);
        ShadowLooper.idleMainLooper();
        return fragment.gridPresenter.getGridView().findViewHolderForAdapterPosition(position).itemView;
    }

    private int find(String videoType) {
        List<CalendarItem> rows = rows();
        // Returns the first row of the given videoType, or fails the test when there is none.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).videoType.equals(videoType)) return i;
        throw new AssertionError("no " + videoType);
    }

    private Intent nextActivity() {
        // Each call consumes one started activity, so a second call returns the next one or null.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void openingFillsMyShowsSortedByAirDateFromToday() throws Exception {
        open(1);
        List<CalendarItem> rows = rows();
        assertTrue(titles().contains("Northbound Signals"));
        assertTrue(titles().contains("Paper Comets"));
        assertSorted(rows);
        // Today in the same yyyy-MM-dd form: the selection must be the first row on or after
        // today, and selected > 0 requires at least one earlier row to exist.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        int selected = fragment.gridPresenter.getGridView().getSelectedPosition();
        assertTrue(rows.get(selected).airDate.compareTo(today) >= 0);
        assertTrue(selected > 0 && rows.get(selected - 1).airDate.compareTo(today) < 0);
        assertEquals(app.getString(R.string.title_calendar_latest),
                ((TextView) controller.get().findViewById(R.id.browse_title_group)).getText().toString());
    }

    @Test
    public void switchingTypeReloadsWithThatType() throws Exception {
        open(1);
        // The first screen is paused and stopped before the second is built; open then replaces
        // the controller and fragment fields.
        controller.pause().stop();
        open(5);
        assertFalse(titles().contains("Northbound Signals"));
        assertTrue(titles().contains("Paper Comets"));
        // Type 5 shows only movie rows, so the seeded watchlist movie appears but the TV title
        // does not.
        for (CalendarItem r : rows()) assertEquals("movie", r.videoType);
        assertSorted(rows());
        assertEquals(app.getString(R.string.title_calendar_queue),
                ((TextView) controller.get().findViewById(R.id.browse_title_group)).getText().toString());
    }

    @Test
    public void focusingTheLastRowAppendsTheNextDaysOnce() throws Exception {
        open(1);
        List<CalendarItem> first = rows();
        // Focusing the last card makes the screen start a builder intent with getMore set.
        card(first.size() - 1);
        Intent more = started();
        assertTrue(more.getBooleanExtra("getMore", false));
        runBuilder(more);
        List<CalendarItem> all = rows();
        assertTrue(all.size() > first.size());
        // The old rows keep their positions, and the first appended row is dated after the old
        // last row.
        assertEquals(first.get(first.size() - 1).airDate, all.get(first.size() - 1).airDate);
        assertTrue(all.get(first.size()).airDate.compareTo(first.get(first.size() - 1).airDate) > 0);
        assertSorted(all);
        card(all.size() - 1);
        // Focusing the new last row starts another getMore build, which is left unrun.
        assertTrue(started().getBooleanExtra("getMore", false));
        // Moving off the last row and back while that build is pending must start nothing more, so
        // the service queue stays empty.
        card(all.size() - 2);
        card(all.size() - 1);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Lays a card out at the grid's width, as the next layout pass does. */
    private void layOut(View card) {
        // The width is exactly the grid's width and the height is UNSPECIFIED, so the card
        // measures its own height, header included.
        card.measure(View.MeasureSpec.makeMeasureSpec(fragment.gridPresenter.getGridView().getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        card.layout(0, 0, card.getMeasuredWidth(), card.getMeasuredHeight());
    }

    @Test
    public void selectingACardBeforeItsDateHeaderIsMeasuredKeepsTheScreenRunning() throws Exception {
        open(1);
        CalendarItem dated = null;
        // Keeps the first row whose airDate differs from its groupDate; the asserts below require
        // that row's card to show its date header.
        for (CalendarItem r : rows()) if (dated == null && !r.airDate.equals(r.groupDate)) dated = r;
        // A card with its date header, bound but not laid out yet, is selected as the grid reports it.
        Presenter presenter = fragment.getAdapter().getPresenter(dated);
        Presenter.ViewHolder holder = presenter.onCreateViewHolder(fragment.gridPresenter.getGridView());
        presenter.onBindViewHolder(holder, dated);
        CalendarCardView card = (CalendarCardView) holder.view;
        assertFalse(card.getIsHeaderHidden());
        // The header height is 0 because the card has been bound but never measured.
        assertEquals(0, card.getHeaderHeight());
        // The selection listener is called directly, with the unmeasured holder, as the grid
        // reports a selection.
        fragment.gridPresenter.getOnItemViewSelectedListener().onItemSelected(holder, dated, null, null);

        // The main thread must stay free for the layout; a stuck one is freed after 5 s, and the test fails.
        CountDownLatch idled = new CountDownLatch(1);
        // A one-element array because the watcher lambda can only capture an effectively final
        // variable.
        boolean[] stuck = {false};
        Thread watch = new Thread(() -> {
            try {
                if (!idled.await(5, TimeUnit.SECONDS)) {
                    stuck[0] = true;
                    // Laying the card out from the watcher gives a loop waiting for a measured
                    // header a way to end, so the idle below returns and the failure is reported
                    // through stuck.
                    layOut(card);
                }
            } catch (InterruptedException ignored) {
            }
        });
        watch.start();
        // Runs up to 200 ms of main looper time; this returns promptly only if the selection
        // handling does not block waiting for the layout.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        idled.countDown();
        watch.join();
        assertFalse(stuck[0]);

        layOut(card);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // After layout, the grid's item alignment offset must equal the measured header height
        // plus 12.
        assertEquals(card.getHeaderHeight() + 12, fragment.gridPresenter.getGridView().getItemAlignmentOffset());
    }

    @Test
    public void clickOpensDetailsAndLongPressOnlyTheMenu() throws Exception {
        open(1);
        int tv = find("tv");
        CalendarItem show = rows().get(tv);
        // A click on a TV card opens VideoDetailsActivity with a VideoItem whose tmdbId is the
        // row's videoId, plus the row's episode number.
        card(tv).performClick();
        Intent details = nextActivity();
        assertEquals(VideoDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(show.videoId, ((VideoItem) details.getParcelableExtra("Video")).tmdbId);
        assertEquals(show.episodeNumber, details.getIntExtra("episode", 0));

        // A long press on the same card must start only TvActionActivity with the row's season;
        // the null check shows the key release did not also act as a click.
        longPress(card(tv));
        Intent menu = nextActivity();
        assertEquals(TvActionActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(show.seasonNumber, menu.getIntExtra("season", 0));
        assertNull(nextActivity());

        // A movie card's long press opens MoviesActionActivity instead, again with nothing started
        // after it.
        longPress(card(find("movie")));
        assertEquals(MoviesActionActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertNull(nextActivity());
    }

    /** A held select key, as the remote sends it: the long press, then the key release. */
    private static void longPress(View v) {
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // Advancing the looper clock by 1 s passes the long-press timeout before the key is
        // released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    @Test
    public void failedTraktCallLeavesItEmptyAndBuildsOnce() throws Exception {
        // With this token the Trakt call fails: the adapter stays empty, and the empty build does
        // not make the screen start a second builder.
        TraktHelper.saveTraktAuth("{\"access_token\":\"revoked\"}");
        open(1);
        assertEquals(0, fragment.getAdapter().size());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
