/*
 * Drives the show, movie and actor details screens under Robolectric against a local stub server
 * that answers TMDB requests, checking their rows, header text, watched marks and the intents they
 * start. Each test builds an activity from an intent carrying a VideoItem or an Actor, runs the
 * services it started, then waits with until for rows that fill in later. fresh re-registers the
 * stub, clears the record of started services and turns the playback option off before every test,
 * so one test's setup does not carry into the next. Static helpers walk the view tree to find
 * cards by type or episode number.
 */
package app.syrevia.playet.ui;

import static app.syrevia.playet.ui.SearchTest.runServices;
import static app.syrevia.playet.ui.SearchTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.action.TvActionActivity;
import app.syrevia.playet.action.VideoDetailsActionMenuActivity;
import app.syrevia.playet.data.WatchDataRefresher;
import model.Actor;
import model.LinkDetails;
import model.VideoItem;
import stubs.StubServer;
import stubs.TmdbStub;
import widget.EpisodeCardView;
import widget.VideoCardView;

/** The details screen of a show or movie, its action menu and play, and the actor screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class DetailsTest {
    /**
     * The Robolectric application, used to build intents, read resource strings and inspect
     * started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        // Starts the stub server once for the class; fresh calls start() again because it needs
        // the returned server to register the TMDB stub on.
        StubServer.start();
    }

    @Before
    public void fresh() {
        // Registers a new TmdbStub before each test, so every test gets its own stub instance.
        StubServer.start().register(TmdbStub.HOST, new TmdbStub());
        // Forgets services started by earlier tests, so runServices only runs those this test's
        // activity starts.
        shadowOf(app).clearStartedServices();
        // Playback stays off by default; only playStartsLinkResolveWithTheTitle turns it on.
        playback(false);
    }

    private void playback(boolean on) {
        // commit() writes synchronously, so an activity built on the next line already reads the
        // new value.
        WeydGlobals.prefs.edit().putBoolean(app.getString(R.string.settings_key_option_enabled), on).commit();
    }

    /**
     * Opens details with a list item (with its overview), as a search result click does (through
     * Utils.toDetailsVideo) or as the watchlist screens do (the item as mapped), and waits for all
     * its rows.
     */
    private FragmentActivity details(String type, String id, String title, int rows, boolean search) {
        VideoItem v = new VideoItem();
        v.videoType = type;
        v.tmdbId = id;
        v.title = title;
        // The header assertions expect this exact text, e.g. "Overview of Northbound Signals"
        // after the runtime line.
        v.description = "Overview of " + title;
        v.year = "";
        v.backdropUrl = "";
        // search picks the item as Utils.toDetailsVideo maps it for a search click, otherwise the
        // raw item as the watchlist screens pass it.
        Intent intent = new Intent(app, VideoDetailsActivity.class).putExtra("Video", search ? Utils.toDetailsVideo(app, v) : v);
        FragmentActivity a = Robolectric.buildActivity(VideoDetailsActivity.class, intent).setup().get();
        runServices(app);
        ObjectAdapter all = fragment(a).getAdapter();
        // Waits for the expected row count and for the last two rows to hold items; for a show
        // with rows = 4 that means the actors row (index 2) and the recommended row (index 3) are
        // both filled.
        until(() -> all.size() == rows && row(a, rows - 1).size() > 0 && row(a, rows - 2).size() > 0);
        return a;
    }

    private static RowsGridFragment fragment(FragmentActivity a) {
        // Assumes the activity's first fragment is the RowsGridFragment; any other fragment there
        // fails the cast.
        return (RowsGridFragment) a.getSupportFragmentManager().getFragments().get(0);
    }

    private static ObjectAdapter row(FragmentActivity a, int i) {
        // Every top-level row is a ListRow; this returns the adapter of its cards, not the row
        // itself.
        return ((ListRow) fragment(a).getAdapter().get(i)).getAdapter();
    }

    /**
     * Depth-first walk that adds the root and every descendant of class c to out and returns the
     * same list.
     */
    private static <T extends View> List<T> views(View root, Class<T> c, List<T> out) {
        if (c.isInstance(root)) out.add(c.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), c, out);
        return out;
    }

    /**
     * Returns the first episode card whose video has that episode number, or null while none is
     * laid out, which callers poll for.
     */
    private static EpisodeCardView episode(Activity a, int number) {
        for (EpisodeCardView c : views(a.getWindow().getDecorView(), EpisodeCardView.class, new ArrayList<>()))
            if (c.getVideo() != null && c.getVideo().episodeNumber == number) return c;
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showDetailsShowSeasonsEpisodesWatchedStateCastAndSimilar() {
        // Marks episode 2 of show 2001 watched before the screen opens, so its card must read
        // Watched while episode 3's must not.
        WatchDataRefresher.markEpisodeWatched("2001", 1, 2);
        // Four rows for a show: seasons, episodes, actors and recommended shows.
        FragmentActivity a = details("tv", "2001", "Northbound Signals", 4, true);
        until(() -> { // the seasons row selected shows the show (runtime line and overview)
            // The selection is reapplied on every poll until the header shows the show's average
            // runtime line followed by its overview.
            fragment(a).setSelectedPosition(0, false);
            return text(a, R.id.HeaderVideoDescription).equals("Average Runtime: 48m\nOverview of Northbound Signals");
        });
        // The stubbed show has two seasons, and the episodes row lists season 1's three episodes.
        assertEquals(2, row(a, 0).size());
        assertEquals(3, row(a, 1).size());
        // A show has no Play button; the rows do not scroll over the header above them.
        assertEquals(View.GONE, a.findViewById(R.id.PlayButton).getVisibility());
        assertTrue(((ViewGroup) a.findViewById(R.id.browse_grid)).getClipToPadding());
        assertEquals(1, ((VideoItem) row(a, 1).get(0)).seasonNumber);
        until(() -> episode(a, 3) != null);
        assertEquals("Watched", episode(a, 2).getContentText().toString());
        assertNotEquals("Watched", episode(a, 3).getContentText().toString());
        assertEquals("ACTORS", ((ListRow) fragment(a).getAdapter().get(2)).getHeaderItem().getName());
        assertEquals("Mara Quillfeather", ((Actor) row(a, 2).get(0)).name);
        assertEquals("RECOMMENDED SHOWS", ((ListRow) fragment(a).getAdapter().get(3)).getHeaderItem().getName());
    }

    @Test
    public void movieDetailsShowCastAndSimilarRows() {
        // A movie has only two rows, actors and recommended movies, and is passed unmapped (search
        // is false).
        FragmentActivity a = details("movie", "1001", "The Glass Orchard", 2, false);
        until(() -> text(a, R.id.HeaderVideoDescription).equals("Runtime: 1h 58m\nOverview of The Glass Orchard"));
        assertEquals("ACTORS", ((ListRow) fragment(a).getAdapter().get(0)).getHeaderItem().getName());
        assertEquals("RECOMMENDED MOVIES", ((ListRow) fragment(a).getAdapter().get(1)).getHeaderItem().getName());
        assertTrue(row(a, 1).get(0) instanceof VideoItem);
    }

    @Test
    public void actionMenuMarksEpisodeWatchedAndScreenUpdates() {
        FragmentActivity a = details("tv", "2004", "The Ledger Files", 4, true);
        until(() -> episode(a, 1) != null);
        assertNotEquals("Watched", episode(a, 1).getContentText().toString());
        // Clicking an episode card starts the action menu for a result instead of playing.
        episode(a, 1).performClick();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(VideoDetailsActionMenuActivity.class.getName(), request.intent.getComponent().getClassName());

        // The menu is built from the very intent the details screen sent, so it works on the same
        // episode.
        Activity menu = Robolectric.buildActivity(VideoDetailsActionMenuActivity.class, request.intent).setup().get();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) ((FragmentActivity) menu).getSupportFragmentManager().getFragments().get(0);
        f.findPreference("watched").performClick();
        // Choosing "watched" ends the menu with result code 10, which is then fed back to the
        // details screen.
        assertEquals(10, shadowOf(menu).getResultCode());

        shadowOf(a).receiveResult(request.intent, 10, null);
        // Only after that result arrives does episode 1's card switch to Watched.
        until(() -> episode(a, 1) != null && "Watched".equals(episode(a, 1).getContentText().toString()));
    }

    @Test
    public void playStartsLinkResolveWithTheTitle() {
        // Turns playback on for this test only; fresh turns it off again for the next one.
        playback(true);
        FragmentActivity a = details("movie", "1001", "The Glass Orchard", 2, true);
        a.findViewById(R.id.PlayButton).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(LinkResolveActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("PlayVideo", play.getStringExtra("Action"));
        assertEquals("1001", ((VideoItem) play.getParcelableExtra("Video")).tmdbId);
        LinkDetails d = play.getParcelableExtra("Video-Details");
        assertEquals("The Glass Orchard", d.title);
        // The IMDb id is not in the list item, so it must come from the details the screen loaded.
        assertEquals("tt9001001", d.imdbId);
        assertTrue(play.getIntExtra("runtime", 0) > 0);
    }

    private FragmentActivity actor(long id, String loadFrom) {
        // Only the actor id is set; LoadFrom decides row order, "tv" putting TV Shows first and
        // "movie" putting Movies first, as the tests below check.
        Intent intent = new Intent(app, ActorDetailsActivity.class).putExtra("LoadFrom", loadFrom)
                .putExtra("Actor", new Actor(id, null, null, "", "", 0, "", 0, null, null));
        return Robolectric.buildActivity(ActorDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void actorScreenShowsBiographyShowsAndMoviesAndOpensTitles() {
        FragmentActivity a = actor(3001, "tv");
        ObjectAdapter rows = fragment(a).getAdapter();
        // Actor 3001 in the stub has three shows and four movies.
        until(() -> rows.size() == 2 && row(a, 0).size() == 3 && row(a, 1).size() == 4);
        assertTrue(text(a, R.id.textOverview).startsWith("Mara Quillfeather is an actor"));
        assertEquals("TV Shows", ((ListRow) rows.get(0)).getHeaderItem().getName());
        assertEquals("Movies", ((ListRow) rows.get(1)).getHeaderItem().getName());

        // Waits until at least one card is laid out before taking the first one.
        until(() -> !views(a.getWindow().getDecorView(), VideoCardView.class, new ArrayList<>()).isEmpty());
        VideoCardView card = views(a.getWindow().getDecorView(), VideoCardView.class, new ArrayList<>()).get(0);
        card.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(card.getVideo().tmdbId, ((VideoItem) open.getParcelableExtra("Video")).tmdbId);
    }

    /** The actor's photo, placed over by the placeholder while another screen is in front, comes back. */
    @Test
    public void actorPhotoComesBackAfterAnActionScreenAndHome() {
        // The controller is kept so the test can drive the lifecycle itself.
        ActivityController<ActorDetailsActivity> c = Robolectric.buildActivity(ActorDetailsActivity.class, new Intent(app, ActorDetailsActivity.class)
                .putExtra("LoadFrom", "tv").putExtra("Actor", new Actor(3001, null, null, "", "", 0, "", 0, null, null))).setup();
        ImageView poster = c.get().findViewById(R.id.posterView);
        // A BitmapDrawable means the photo has loaded, as opposed to the placeholder.
        until(() -> poster.getDrawable() instanceof BitmapDrawable);
        until(() -> !views(c.get().getWindow().getDecorView(), VideoCardView.class, new ArrayList<>()).isEmpty());
        views(c.get().getWindow().getDecorView(), VideoCardView.class, new ArrayList<>()).get(0).performLongClick();
        assertEquals(TvActionActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        // Leaving for the action screen and coming back must leave the photo loaded.
        c.pause().stop();
        c.restart().resume();
        until(() -> poster.getDrawable() instanceof BitmapDrawable);

        // Stopping alone puts a non-bitmap drawable in place of the photo; resuming must load the
        // photo again.
        c.pause().stop();
        until(() -> !(poster.getDrawable() instanceof BitmapDrawable));
        c.restart().resume();
        until(() -> poster.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void actorFromAMovieListsMoviesFirstAndAnUnknownPersonClosesTheScreen() {
        FragmentActivity a = actor(3001, "movie");
        until(() -> fragment(a).getAdapter().size() == 2);
        assertEquals("Movies", ((ListRow) fragment(a).getAdapter().get(0)).getHeaderItem().getName());
        // Id 9999 is unknown to the stub, so the screen finishes right after setup.
        assertTrue(actor(9999, "tv").isFinishing());
    }
}
