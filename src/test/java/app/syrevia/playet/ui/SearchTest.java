/*
 * Drives the search screen under Robolectric against a TmdbStub registered on StubServer. Each
 * test types a query into SearchFragment and runs the IntentServices that the fragment starts,
 * synchronously, through runServices. It then polls the main looper with until, until the results
 * row shows the expected header. The helpers share the application, activity and fragment fields
 * that open() rebuilds before every test, and card() scrolls a result into view so clicks, long
 * presses and page fetches act on a bound card view.
 */
package app.syrevia.playet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.syrevia.playet.R;
import app.syrevia.playet.action.MoviesActionActivity;
import app.syrevia.playet.action.TvActionActivity;
import app.syrevia.playet.data.FetchSearchService;
import app.syrevia.playet.data.FetchVideoService;
import model.Actor;
import model.VideoItem;
import stubs.StubServer;
import stubs.TmdbStub;

/** Search: typing a query, paging, empty and unmatched queries, opening results. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class SearchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SearchActivity activity;
    private SearchFragment fragment;

    /**
     * Starts StubServer once for the whole class; open() calls start() again for each test so it
     * can register a new TmdbStub on the server it returns.
     */
    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void open() {
        StubServer.start().register(TmdbStub.HOST, new TmdbStub());
        // setup() takes the activity through create, start, resume and visible, so the search
        // fragment exists and is laid out before the lookup below.
        activity = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
        fragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        // Drops services started while the activity was set up, so runServices,
        // peekNextStartedService and the null checks only see services started by each test's own
        // actions.
        shadowOf(app).clearStartedServices();
    }

    /** Polls the main looper (advancing its clock) until the condition holds. */
    static void until(BooleanSupplier done) {
        // Checks the condition before each round, so it returns at once if it already holds;
        // otherwise it makes up to 400 rounds of 50 ms of looper time (20 s in all) and 10 ms real
        // sleeps, which give work on other threads time to finish.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    /** Runs the search and video services the app has started, as Android would. */
    static void runServices(Application app) {
        // Runs pending main-looper work first, because the fragment may start its service from
        // posted work rather than directly from setSearchQuery.
        ShadowLooper.idleMainLooper();
        // getNextStartedService removes each intent from the queue, so the loop ends once it is
        // empty; services started while one is handled are queued and run in the same loop, and
        // intents for any other service are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(FetchSearchService.class.getName()))
                Robolectric.buildIntentService(FetchSearchService.class, i).create().handleIntent();
            else if (i.getComponent().getClassName().equals(FetchVideoService.class.getName()))
                Robolectric.buildIntentService(FetchVideoService.class, i).create().handleIntent();
        }
    }

    private ObjectAdapter type(String query, String header) {
        // The query is set with false as the second argument; emptyQueryDoesNothing passes true.
        fragment.setSearchQuery(query, false);
        runServices(app);
        // Waiting for the header text as well as for one row is what tells a new query's row from
        // the row left by the previous query in aChangedQuerySearchesAgain.
        until(() -> fragment.getResultsAdapter().size() == 1 && header.equals(headerText()));
        // Returns the adapter of the single results row, whose items the tests cast to VideoItem.
        return ((ListRow) fragment.getResultsAdapter().get(0)).getAdapter();
    }

    private String headerText() {
        try {
            // Any failure, such as the row or header view holder not being created yet, gives
            // null, so until keeps polling instead of the test throwing.
            return ((TextView) fragment.getRowsSupportFragment().getRowViewHolder(0).getHeaderViewHolder().view
                    .findViewById(R.id.title)).getText().toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The card at a position of the results row, scrolled into view. */
    private View card(int position) {
        ListRowPresenter.ViewHolder row = (ListRowPresenter.ViewHolder) fragment.getRowsSupportFragment().getRowViewHolder(0);
        // Selecting the position makes the grid scroll to it; the card is bound only once a layout
        // pass has run, hence the wait below.
        row.getGridView().setSelectedPosition(position);
        until(() -> row.getGridView().findViewHolderForAdapterPosition(position) != null);
        // Unwraps the ItemBridgeAdapter holder to the presenter's own card view, which carries the
        // click and long-press listeners.
        return ((ItemBridgeAdapter.ViewHolder) row.getGridView().findViewHolderForAdapterPosition(position)).getViewHolder().view;
    }

    private static int first(ObjectAdapter results, String type) {
        for (int i = 0; i < results.size(); i++)
            if (((VideoItem) results.get(i)).videoType.equals(type)) return i;
        // The message is the missing type, for example "actor" when the results hold no person.
        throw new AssertionError(type);
    }

    @Test
    public void queryShowsMatchingShowsMoviesAndPeople() {
        ObjectAdapter results = type("a", app.getString(R.string.search_results_header, "a"));
        // 20 is the size of the first page from TmdbStub.
        assertEquals(20, results.size());
        VideoItem show = (VideoItem) results.get(first(results, "tv"));
        VideoItem movie = (VideoItem) results.get(first(results, "movie"));
        VideoItem person = (VideoItem) results.get(first(results, "actor"));
        assertTrue(show.title.toLowerCase().contains("a") && movie.title.toLowerCase().contains("a"));
        assertFalse(person.tmdbId.isEmpty());
        assertTrue(fragment.hasResultRows());
    }

    @Test
    public void aChangedQuerySearchesAgain() {
        type("a", app.getString(R.string.search_results_header, "a"));
        ObjectAdapter results = type("zzqx", app.getString(R.string.search_no_results_header, "zzqx"));
        assertEquals(0, results.size());
    }

    @Test
    public void selectingNearTheEndFetchesTheNextPageOnlyWhileThereIsOne() {
        ObjectAdapter results = type("a", app.getString(R.string.search_results_header, "a"));
        // Every item carries the total page count, here 2, so one more page may be fetched.
        assertEquals(2, ((VideoItem) results.get(0)).totalPages);
        // Selecting card 16 of the 20 is close enough to the end to make the fragment start the
        // next-page fetch.
        card(16);
        // peek leaves the intent queued, so runServices below still runs it.
        Intent next = shadowOf(app).peekNextStartedService();
        assertEquals(2, next.getIntExtra("NextPage", 0));
        assertEquals("a", next.getStringExtra("QueryString"));
        runServices(app);
        until(() -> results.size() > 20);
        card(results.size() - 1);
        // Page 2 is the last one, so selecting the last card starts no further fetch.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void emptyQueryDoesNothing() {
        // The second argument is true here, unlike in type().
        fragment.setSearchQuery("", true);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
        // No row is added at all, unlike an unmatched query, which still gets a header row.
        assertEquals(0, fragment.getResultsAdapter().size());
    }

    @Test
    public void unmatchedQuerySaysSo() {
        ObjectAdapter results = type("zzqx", app.getString(R.string.search_no_results_header, "zzqx"));
        // The row exists only for its "no results" header, so hasResultRows is false even though
        // the adapter holds one row.
        assertEquals(0, results.size());
        assertFalse(fragment.hasResultRows());
    }

    @Test
    public void resultsOpenDetailsOrActorAndLongPressOpensMenus() {
        ObjectAdapter results = type("a", app.getString(R.string.search_results_header, "a"));
        int show = first(results, "tv"), movie = first(results, "movie"), person = first(results, "actor");

        card(show).performClick();
        // getNextStartedActivity removes each intent it returns, so every later check sees the
        // activity started by the click just before it.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailsActivity.class.getName(), details.getComponent().getClassName());
        VideoItem video = details.getParcelableExtra("Video");
        assertEquals(((VideoItem) results.get(show)).tmdbId, video.tmdbId);
        assertEquals("", video.logoUrl);

        card(person).performClick();
        Intent actor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActorDetailsActivity.class.getName(), actor.getComponent().getClassName());
        // Person results open the actor page, and the Actor's id is the search item's tmdbId.
        assertEquals(((VideoItem) results.get(person)).tmdbId, ((Actor) actor.getParcelableExtra("Actor")).id);

        card(show).performLongClick();
        assertEquals(TvActionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        card(movie).performLongClick();
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoviesActionActivity.class.getName(), menu.getComponent().getClassName());
        // The action menu reads its item from the lower-case "video" extra, unlike the details
        // page's "Video".
        assertEquals(((VideoItem) results.get(movie)).tmdbId, ((VideoItem) menu.getParcelableExtra("video")).tmdbId);
    }
}
