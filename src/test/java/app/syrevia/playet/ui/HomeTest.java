/*
 * Runs the app from its launcher splash to the home screen under Robolectric with a stub server,
 * then checks start-up services, the home page headers, the page behind each header, the info and
 * episodes panels and the intents the screen starts. settle interleaves real sleeps with advancing
 * the paused main looper, so the app's own threads and what they post to the main thread both make
 * progress. services drains the record of started services and can run FetchVideoService in the
 * test thread so the list rows get data. start chains these from the splash to MainActivity and
 * keeps its controller in homeController for later lifecycle steps.
 */
package app.syrevia.playet.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.RowPresenter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.syrevia.playet.R;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.data.FetchVideoService;
import app.syrevia.playet.data.TraktListContract;
import app.syrevia.playet.data.TraktUpdateService;
import fragments.MoviesFragment;
import fragments.SeriesFragment;
import model.VideoItem;
import widget.VideoCardView;
import stubs.LicenseStub;
import stubs.StubServer;

/** Issue 4: the splash's start-up and the home screen, each through the app's own start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class HomeTest {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    /** Lets the app's own threads run while the main looper runs what they post. */
    static void settle(long ms) throws InterruptedException {
        // Steps in 50 ms slices; settle(1500) is 30 sleeps each followed by 50 ms of looper time,
        // and a value that is not a multiple of 50 rounds up, e.g. 120 gives three slices.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The services started so far, each run as Android would for FetchVideoService. */
    static List<Intent> services(boolean runLists) {
        List<Intent> started = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService consumes each intent, so a later call returns only services
        // started since; the loop ends at null.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i);
            // Only FetchVideoService is executed, synchronously through handleIntent; other
            // services are only recorded.
            if (runLists && FetchVideoService.class.getName().equals(i.getComponent().getClassName()))
                Robolectric.buildIntentService(FetchVideoService.class, i).create().handleIntent();
        }
        return started;
    }

    /** The home screen start() opened. */
    static ActivityController<MainActivity> homeController;

    /** Starts the launcher activity and follows it to the home screen. */
    static MainActivity start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Runs the list fetches the splash started so the home rows have data.
        services(true);
        Intent main = null;
        // Polls up to 100 times with settle(100), about ten seconds, for the activity the splash
        // starts.
        for (int t = 0; main == null && t < 100; t++) {
            settle(100);
            main = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the splash opens the home screen", main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Building MainActivity from the splash's own intent keeps any extras the splash put on
        // it.
        homeController = Robolectric.buildActivity(MainActivity.class, main).setup();
        MainActivity home = homeController.get();
        settle(1500);
        return home;
    }

    static MainFragment main(MainActivity home) {
        // The main fragment is looked up by the tag held in a string resource.
        return (MainFragment) home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.global_label_main_fragment));
    }

    static SharedPreferences prefs() {
        // The default shared preferences, where the tests set the startup sync and Trakt options
        // before starting.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the splash until it opens its next activity; returns that and the services it started. */
    static Intent runSplash(List<Intent> started) throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = null;
        for (int t = 0; next == null && t < 100; t++) {
            settle(100);
            // Services are only recorded here, not run, unlike in start().
            started.addAll(services(false));
            next = shadowOf(splash).getNextStartedActivity();
        }
        // The sync check runs on the main thread 1500 ms after creation, possibly after the chain.
        settle(1000);
        started.addAll(services(false));
        // next stays null if no activity was started within the 100 rounds.
        return next;
    }

    static boolean started(List<Intent> services, Class<?> service, String action) {
        // A null action matches the service with any action.
        return services.stream().anyMatch(i -> service.getName().equals(i.getComponent().getClassName())
                && (action == null || action.equals(i.getAction())));
    }

    @Test
    public void splashRunsStartUpAndOpensHome() throws Exception {
        // Start-up sync off: the Trakt sync runs only when due, and it is not (Trakt is off).
        prefs().edit().putBoolean("startup_sync", false).commit();
        List<Intent> services = new ArrayList<>();
        Intent next = runSplash(services);
        assertFalse("the licence was asked", LicenseStub.licenseRequests.isEmpty());
        assertFalse("and refused", WeydGlobals.isLicenseValid());
        assertTrue(started(services, FetchVideoService.class, "GetTVShowsTrakt"));
        assertTrue(started(services, FetchVideoService.class, "GetMoviesTrakt"));
        assertFalse("no sync when none is due", started(services, TraktUpdateService.class, null));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Signed in to Trakt (reminders off) with nothing synced yet: the sync is due and starts.
        prefs().edit().putBoolean("trakt_enabled", true).putBoolean("trakt_reminders_enabled", false).commit();
        services.clear();
        next = runSplash(services);
        assertTrue("the sync was kicked off", started(services, TraktUpdateService.class, "update-watchlist-shows"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    static List<String> titles(ListRow row) {
        List<String> out = new ArrayList<>();
        // Assumes every item in the row is a VideoItem.
        for (int i = 0; i < row.getAdapter().size(); i++) out.add(((VideoItem) row.getAdapter().get(i)).title);
        return out;
    }

    static List<String> headers(MainFragment f) {
        List<String> out = new ArrayList<>();
        // The main fragment's headers are PageRows, one per page.
        for (int i = 0; i < f.getAdapter().size(); i++) out.add(((PageRow) f.getAdapter().get(i)).getHeaderItem().getName());
        return out;
    }

    @Test
    public void homeShowsListRowsIconBarAndInfoPanel() throws Exception {
        MainActivity home = start();
        MainFragment f = main(home);
        // Without Trakt there are four pages; eachHeaderOpensItsPage shows seven once Trakt is set
        // up.
        assertEquals(List.of("Series", "Movies", "Cloud", "Settings"), headers(f));
        ViewGroup bar = home.findViewById(R.id.menuLayout);
        // Five icons: search plus one per page header.
        assertEquals("search and one icon per page", 5, bar.getChildCount());

        // Into the first page, as the remote's right key does.
        f.startHeadersTransition(false);
        settle(1500);
        SeriesFragment series = (SeriesFragment) f.getMainFragment();
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < series.getAdapter().size(); r++) {
            ListRow row = (ListRow) series.getAdapter().get(r);
            rows.add(row.getHeaderItem().getName());
            assertFalse(row.getHeaderItem().getName(), titles(row).isEmpty());
        }
        assertEquals(List.of("Trending on Trakt", "Popular on Trakt", "Popular", "Top Rated", "Airing Today"), rows);
        ListRow first = (ListRow) series.getAdapter().get(0);
        assertTrue(titles(first).contains("Northbound Signals"));
        // The info panel shows the selected (first) card's title.
        assertEquals(titles(first).get(0), ((TextView) home.findViewById(R.id.title)).getText().toString());
        // Inside a page the side icon bar and the info panel show.
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.info_panel_group).getVisibility());

        // A card opens the title's details; a long press its action menu.
        ListRowPresenter.ViewHolder firstRow = (ListRowPresenter.ViewHolder) series.getRowViewHolder(0);
        View card = firstRow.getGridView().getChildAt(0);
        // Cards sit in the row's shadow container.
        if (!(card instanceof VideoCardView)) card = ((ViewGroup) card).getChildAt(0);
        card.performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(titles(first).get(0), ((VideoItem) details.getParcelableExtra("Video")).title);
        card.performLongClick();
        Intent actions = shadowOf(home).getNextStartedActivity();
        assertEquals(app.syrevia.playet.action.TvActionActivity.class.getName(), actions.getComponent().getClassName());
        // A long press on a Series card opens the action menu with a show ("tv") item.
        assertEquals("tv", ((VideoItem) actions.getParcelableExtra("video")).videoType);

        // Selecting the Movies header opens the movie lists.
        f.startHeadersTransition(true);
        settle(500);
        f.setSelectedPosition(1);
        settle(1500);
        MoviesFragment movies = (MoviesFragment) f.getMainFragment();
        // Upcoming is always the last movie row.
        ListRow upcoming = (ListRow) movies.getAdapter().get(movies.getAdapter().size() - 1);
        assertEquals("Upcoming", upcoming.getHeaderItem().getName());
        assertTrue(titles((ListRow) movies.getAdapter().get(0)).contains("The Glass Orchard"));
    }

    static model.EpisodeChoices episodes(String... titles) {
        // Builds an episode list with only titles set, enough for the panel's text views.
        model.EpisodeChoices episodes = new model.EpisodeChoices();
        episodes.items = new model.EpisodeChoice[titles.length];
        for (int i = 0; i < titles.length; i++) {
            episodes.items[i] = new model.EpisodeChoice();
            episodes.items[i].title = titles[i];
        }
        return episodes;
    }

    @Test
    public void episodesPanelShowsOnlyItsEpisodesAndGivesWayToDetails() throws Exception {
        MainActivity home = start();
        MainFragment f = main(home);
        f.startHeadersTransition(false);
        settle(1500);
        TextView first = home.findViewById(R.id.episode1Title), second = home.findViewById(R.id.episode2Title);
        home.showNotification(true, "Up next", episodes("Pilot", "The Long Night"));
        // Two episodes fill both slots, so the second slot shows.
        assertTrue(second.isShown());
        // Fewer episodes than before: the slot past them no longer shows the earlier episode.
        home.showNotification(true, "Up next", episodes("Homecoming"));
        assertEquals("Homecoming", first.getText().toString());
        assertTrue(first.isShown());
        assertFalse(second.isShown());

        // Then the plain details of another title: a header transition brings back the details.
        home.updateStatus(true, "A plot");
        f.startHeadersTransition(true);
        settle(1000);
        f.startHeadersTransition(false);
        settle(1000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.details_panel_group).getVisibility());
        assertNotEquals(View.VISIBLE, home.findViewById(R.id.episodes_panel_group).getVisibility());
    }

    @Test
    public void eachHeaderOpensItsPage() throws Exception {
        // Enabling Trakt with a stored token adds the Trakt, Calendar/History and Trakt Profile
        // pages.
        prefs().edit().putBoolean("trakt_enabled", true).putString("trakt-auth", "{\"access_token\":\"playet-seed-access-token\"}").commit();
        ContentValues list = new ContentValues();
        list.put("listName", "Weekend");
        list.put("listRank", 1);
        list.put("traktId", 123);
        list.put("sortBy", "added");
        list.put("sortHow", "desc");
        // One custom list is stored so the Trakt page has a row; its traktId 123, name and sort
        // fields come back below as intent extras.
        RuntimeEnvironment.getApplication().getContentResolver().insert(TraktListContract.ListUris.CONTENT_URI, list);
        MainActivity home = start();
        MainFragment f = main(home);
        List<String> names = headers(f);
        assertEquals(List.of("Trakt", "Calendar/History", "Series", "Movies", "Cloud", "Trakt Profile", "Settings"), names);
        // Parallel to the header names by index, so pages[i] is the page class expected under
        // header i.
        Class<?>[] pages = {fragments.TraktFragment.class, fragments.CalendarFragment.class, SeriesFragment.class,
                MoviesFragment.class, fragments.CloudFragment.class, fragments.ProfileFragment.class, SettingsFragment.class};
        for (int i = 0; i < pages.length; i++) {
            // Each header is selected in turn and given a second to build its page.
            f.setSelectedPosition(i);
            settle(1000);
            assertTrue(names.get(i) + ": " + f.getMainFragment(), pages[i].isInstance(f.getMainFragment()));
            View page = f.getMainFragment().getView();
            if (i == 0) {
                // A list's row header opens the list screen.
                RowsSupportFragment trakt = (RowsSupportFragment) f.getMainFragment();
                ((RowPresenter.ViewHolder) trakt.getRowViewHolder(0)).getHeaderViewHolder().view.performClick();
                Intent open = shadowOf(home).getNextStartedActivity();
                assertEquals(TraktListActivity.class.getName(), open.getComponent().getClassName());
                // listId carries the stored traktId, 123, and sortOrder carries the stored sortHow
                // value.
                assertEquals(123L, open.getLongExtra("listId", 0));
                assertEquals("Weekend", open.getStringExtra("listName"));
                assertEquals(1, open.getIntExtra("listType", 0));
                assertEquals("added", open.getStringExtra("sortBy"));
                assertEquals("desc", open.getStringExtra("sortOrder"));
            } else if (i == 1) {
                // The calendar page's type buttons open the calendar screen.
                ((ViewGroup) page.findViewById(R.id.browse_title_group).getParent()).getChildAt(2).performClick();
                Intent cal = shadowOf(home).getNextStartedActivity();
                assertEquals(CalendarActivity.class.getName(), cal.getComponent().getClassName());
                assertEquals(2, cal.getIntExtra("calendarType", 0));
            } else if (i == 4) {
                // Inside the page, which has no cards: no info panel (of the last title seen) shows.
                f.startHeadersTransition(false);
                settle(1000);
                // The info panel of the last Series card must not show over a page without cards.
                assertNotEquals(View.VISIBLE, home.findViewById(R.id.info_panel_group).getVisibility());
                f.startHeadersTransition(true);
                settle(1000);
                ((ViewGroup) page.findViewById(R.id.header_text).getParent()).getChildAt(3).performClick();
                Intent cloud = shadowOf(home).getNextStartedActivity();
                assertEquals(DebridCloudActivity.class.getName(), cloud.getComponent().getClassName());
                assertEquals(2, cloud.getIntExtra("debridProvider", 0));
                assertEquals(1, cloud.getIntExtra("displayType", 0));
                // Premiumize's cloud opened and closed: shown again, the page fetches its own provider's list.
                Robolectric.buildActivity(DebridCloudActivity.class, cloud).setup().pause().stop();
                // Drains services started so far, so the next call only sees those started when
                // home comes back.
                services(false);
                homeController.pause().stop().restart().start().resume();
                settle(500);
                // After home resumes, the first service it starts carries provider 1.
                assertEquals(1, services(false).get(0).getIntExtra("provider", 0));
                // Its other lists: Premiumize's files.
                ((ViewGroup) page.findViewById(R.id.header_text).getParent()).getChildAt(11).performClick();
                Intent files = shadowOf(home).getNextStartedActivity();
                assertEquals(2, files.getIntExtra("debridProvider", 0));
                assertEquals(5, files.getIntExtra("displayType", 0));
            } else if (i == 5) {
                ((ViewGroup) ((ViewGroup) page).getChildAt(0)).getChildAt(1).performClick();
                Intent restore = shadowOf(home).getNextStartedActivity();
                assertEquals(app.syrevia.playet.action.TraktProfileBackupRestoreActionActivity.class.getName(), restore.getComponent().getClassName());
                assertEquals(2, restore.getIntExtra("method", 0));
            }
        }
    }

    @Test
    public void searchIconBackAndLongBack() throws Exception {
        MainActivity home = start();
        ViewGroup bar = home.findViewById(R.id.menuLayout);
        // The first icon in the bar is search.
        bar.getChildAt(0).performClick();
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());

        // A long press of back opens the settings.
        home.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Back on home warns once, then exits.
        assertTrue(home.isExitAllowed());
        home.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
