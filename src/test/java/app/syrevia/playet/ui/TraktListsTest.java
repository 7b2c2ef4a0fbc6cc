/*
 * Tests the Trakt watchlist pages and list pages against TraktStub. signInAndSync empties the
 * app's tables and sets the Trakt and play-next settings. It runs the update services and the
 * custom-list sync, then waits until the database holds the expected rows. Each test then opens
 * TraktActivity or TraktListActivity through start and polls the main looper with await until the
 * grid's adapter reaches the expected size or order. The first and details helpers click or
 * long-press the first card and read the intent it started.
 */
package app.syrevia.playet.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.VerticalGridView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.syrevia.playet.R;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.action.MoviesActionActivity;
import app.syrevia.playet.action.TvActionActivity;
import app.syrevia.playet.data.AppDatabase;
import app.syrevia.playet.data.TraktHelper;
import app.syrevia.playet.data.TraktUpdateService;
import model.VideoItem;
import stubs.StubServer;
import stubs.TraktStub;

@RunWith(RobolectricTestRunner.class)
public class TraktListsTest {

    /**
     * Starts StubServer once for the class; signInAndSync registers a new TraktStub on it for each
     * test.
     */
    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    /** Runs the main looper until the condition holds, failing after 30 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30 s of real time from System.nanoTime; each round idles the main looper
        // for 50 ms of its clock and then sleeps 20 ms, so work on other threads can finish.
        for (long end = System.nanoTime() + 30_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            // Runs only while the condition is still false, so the message names the wait that ran
            // out of time.
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static int count(String sql, String... args) {
        // Counts the rows of a raw query on the app database; try-with-resources closes the cursor
        // even when the count throws.
        try (Cursor c = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    /**
     * Signs in to a fresh Trakt stand-in (online, play-next on) and syncs as the app does: the
     * history and watchlist services (fetching episodes and next episodes), then the lists.
     */
    public static void signInAndSync() throws Exception {
        // Static, so that other test classes can sync the same way.
        Application app = RuntimeEnvironment.getApplication();
        StubServer.start().register(TraktStub.HOST, new TraktStub());
        // A null where clause deletes every row, so each test starts from empty watchlist,
        // history, list, show, movie and episode tables.
        for (String t : new String[]{"watchList", "watchhistory", "traktlist", "traktlistitem", "tv", "movie", "episode"})
            AppDatabase.getInstance(app).getWritableDatabase().delete(t, null, null);
        // The token is stored under "trakt-auth" before the services run, and commit makes it and
        // the settings visible to them at once.
        WeydGlobals.prefs.edit().putBoolean(app.getString(R.string.settings_key_trakt_enabled), true)
                .putBoolean(app.getString(R.string.settings_key_trakt_reminders_enabled), false)
                .putBoolean(app.getString(R.string.settings_key_auto_play), true)
                .putString("trakt-auth", "{\"access_token\":\"playet-seed-access-token\"}").commit();
        // Each action is handled synchronously on the test thread, with toasts off and the episode
        // checks on.
        for (String action : new String[]{"update-history-shows", "update-watchlist-shows"})
            Robolectric.buildIntentService(TraktUpdateService.class, new Intent(app, TraktUpdateService.class).setAction(action)
                    .putExtra("showToast", false).putExtra("checkNewEpisodes", true)).create().handleIntent();
        TraktHelper.syncCustomLists();
        // Waits for 3 shows, 5 movies and list items that all have titles, which marks the end of
        // the list sync.
        await("titles", () -> count("SELECT * FROM watchlist_tv") == 3 && count("SELECT * FROM watchlist_movie") == 5
                && count("SELECT * FROM listitems WHERE title IS NULL") == 0);
    }

    private static List<String> titles(VerticalGridSupportFragment f) {
        List<String> out = new ArrayList<>();
        // Titles in adapter order, which is the order the cards are shown in.
        for (int i = 0; i < f.getAdapter().size(); i++) out.add(((VideoItem) f.getAdapter().get(i)).title);
        return out;
    }

    /** Clicks or long-presses the first card; returns the intent started. */
    private static Intent first(VerticalGridSupportFragment f, boolean longPress) throws Exception {
        // The leanback grid fragment holds its cards in the view with the browse_grid id.
        VerticalGridView grid = f.getView().findViewById(androidx.leanback.R.id.browse_grid);
        await("cards", () -> grid.findViewHolderForAdapterPosition(0) != null);
        View card = grid.findViewHolderForAdapterPosition(0).itemView;
        if (longPress) card.performLongClick();
        else card.performClick();
        // Gives null if the click started no activity.
        return shadowOf(f.getActivity()).getNextStartedActivity();
    }

    private static String details(VerticalGridSupportFragment f) throws Exception {
        Intent next = first(f, false);
        assertEquals(VideoDetailsActivity.class.getName(), next.getComponent().getClassName());
        return ((VideoItem) next.getParcelableExtra("Video")).title;
    }

    private static VerticalGridSupportFragment start(Class<? extends FragmentActivity> type, Intent intent) {
        // setClass changes the passed intent in place so it targets the activity type.
        FragmentActivity a = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        // The grid fragment is the first fragment of the activity.
        return (VerticalGridSupportFragment) a.getSupportFragmentManager().getFragments().get(0);
    }

    /** As the home Trakt page opens a list: its name, id, the page's type and the list's sort. */
    private static VerticalGridSupportFragment list(String name, long id, int type, String sortBy, String sortOrder) {
        return start(TraktListActivity.class, new Intent().putExtra(TraktListActivity.listNameExtra, name)
                .putExtra(TraktListActivity.listIdExtra, id).putExtra(TraktListActivity.listTypeExtra, type)
                .putExtra(TraktListActivity.sortByExtra, sortBy).putExtra(TraktListActivity.sortOrderExtra, sortOrder));
    }

    private static String text(VerticalGridSupportFragment f, int id) {
        return ((TextView) f.getActivity().findViewById(id)).getText().toString();
    }

    @Test
    public void watchlistsShowSyncedTitlesAndOpenDetails() throws Exception {
        signInAndSync();
        VerticalGridSupportFragment tv = start(TraktActivity.class, new Intent().putExtra(TraktActivity.loadExtra, "tv"));
        // The tv page loads from the database, so the test waits for all 3 synced shows.
        await("tv watchlist", () -> tv.getAdapter().size() == 3);
        // The shows come back sorted by title.
        assertEquals(List.of("Hollow Creek", "Northbound Signals", "The Ledger Files"), titles(tv));
        assertEquals("Series Watchlist", tv.getTitle().toString());
        assertEquals("Hollow Creek", details(tv));

        VerticalGridSupportFragment movies = start(TraktActivity.class, new Intent().putExtra(TraktActivity.loadExtra, "movie"));
        await("movie watchlist", () -> movies.getAdapter().size() == 5);
        assertEquals(List.of("Frostline", "Iron Meridian", "Paper Comets", "The Glass Orchard", "The Last Cartographer"), titles(movies));
        assertEquals("Frostline", details(movies));
    }

    @Test
    public void traktListShowsHeaderSortsAndOpensDetails() throws Exception {
        signInAndSync();
        VerticalGridSupportFragment f = list("Weekend picks", 5001L, 1, "rank", "asc");
        await("list", () -> f.getAdapter().size() == 3);
        assertEquals(List.of("The Glass Orchard", "Starwake", "Mirth & Mayhem Inc."), titles(f));
        // The four header texts are joined with "|" so that one assertion shows them all.
        assertEquals("Weekend picks|Films and shows for a slow weekend|by Playet Viewer|3 items", text(f, R.id.list_name) + "|"
                + text(f, R.id.list_description) + "|" + text(f, R.id.list_owner) + "|" + text(f, R.id.item_count));
        assertTrue(text(f, R.id.list_created).startsWith("Created:"));

        // The sort-order button flips rank ascending to rank descending.
        f.getActivity().findViewById(R.id.sort_order_button).performClick();
        await("rank desc", () -> titles(f).equals(List.of("Mirth & Mayhem Inc.", "Starwake", "The Glass Orchard")));
        f.getActivity().findViewById(R.id.sort_by_button).performClick();
        ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the choice at index 2 with id 2; the wait below expects a title sort in
        // descending order, so the flipped order is kept when the sort field changes.
        choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
        await("title desc", () -> titles(f).equals(List.of("The Glass Orchard", "Starwake", "Mirth & Mayhem Inc.")));
        assertEquals("The Glass Orchard", details(f));
    }

    @Test
    public void emptiedWatchlistAndListShowNoCards() throws Exception {
        signInAndSync();
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        VerticalGridSupportFragment tv = start(TraktActivity.class, new Intent().putExtra(TraktActivity.loadExtra, "tv"));
        await("tv watchlist", () -> tv.getAdapter().size() == 3);
        // Deletes the tv rows through the provider, as a sync that removes them would.
        resolver.delete(app.syrevia.playet.data.WatchContract.WatchListUris.CONTENT_URI, "videoType = ?", new String[]{"tv"});
        // Android passes the watchlist's change on to its tv view; Robolectric does not.
        resolver.notifyChange(app.syrevia.playet.data.WatchContract.WatchListUris.TV_CONTENT_URI, null);
        await("empty tv watchlist", () -> tv.getAdapter().size() == 0);

        VerticalGridSupportFragment f = list("Weekend picks", 5001L, 1, "rank", "asc");
        await("list", () -> f.getAdapter().size() == 3);
        // No notifyChange is sent for the list; clicking the sort button below makes the page
        // query again, and only that query shows the deletion.
        resolver.delete(app.syrevia.playet.data.TraktListContract.TraktListUris.CONTENT_URI, "listTraktId = ?", new String[]{"5001"});
        f.getActivity().findViewById(R.id.sort_order_button).performClick();
        await("empty list", () -> f.getAdapter().size() == 0);
    }

    @Test
    public void longPressSendsTheListIdOfOwnListsOnly() throws Exception {
        signInAndSync();
        Intent own = first(list("Weekend picks", 5001L, 1, "rank", "asc"), true);
        assertEquals(MoviesActionActivity.class.getName(), own.getComponent().getClassName());
        assertEquals("The Glass Orchard", ((VideoItem) own.getParcelableExtra("video")).title);
        // An own list passes its Trakt id to the action menu along with the item.
        assertEquals(5001L, own.getLongExtra(TraktListActivity.listIdExtra, 0));

        // A list with id -1, type 2 and no sort field: the collection page.
        VerticalGridSupportFragment shows = list("Collection", -1L, 2, "", "");
        await("shows", () -> shows.getAdapter().size() == 1);
        // The count label names the items as shows for this page type.
        assertEquals("1 Shows", text(shows, R.id.item_count));
        Intent collected = first(shows, true);
        assertEquals(TvActionActivity.class.getName(), collected.getComponent().getClassName());
        assertEquals("Northbound Signals", ((VideoItem) collected.getParcelableExtra("video")).title);
        // The collection is not an own list, so the action menu gets no list id.
        assertFalse(collected.hasExtra(TraktListActivity.listIdExtra));
    }
}
