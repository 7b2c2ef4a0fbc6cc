/*
 * Robolectric tests of the long-press action menus and the audio and caption track pickers. The TV
 * and movie menus are opened on titles read from the app's content provider after a sync against
 * the stub server. open and kept build the action activity from an intent, then poll until the
 * menu fragment shows a given preference. pref, shown and click act through the static menu and
 * activity fields, so each step works on whatever was opened last. Effects that reach the server
 * are checked by polling the local list rows with count, or with the watched and watchlist queries
 * of WatchDataRefresher.
 */
package app.syrevia.playet.action;

import static app.syrevia.playet.ui.TraktListsTest.await;
import static app.syrevia.playet.ui.TraktListsTest.count;
import static app.syrevia.playet.ui.TraktListsTest.signInAndSync;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.database.CursorMapper;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.syrevia.playet.R;
import app.syrevia.playet.data.TraktListContract;
import app.syrevia.playet.data.WatchContract;
import app.syrevia.playet.data.WatchDataRefresher;
import app.syrevia.playet.ui.LinkResolveActivity;
import app.syrevia.playet.ui.TraktListActivity;
import model.LinkDetails;
import model.TraktListItemCursorMapper;
import model.TvCursorMapper;
import model.VideoItem;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActionMenuTest {

    /**
     * Set by the last open, kept or shows call and read by every helper below; each new open
     * replaces both fields.
     */
    private static PreferenceFragmentCompat menu;
    private static FragmentActivity activity;

    @BeforeClass
    public static void server() {
        // Started once for the class; signInAndSync and every menu action talk to it.
        StubServer.start();
    }

    /** A title as a screen's cursor mapper gives it to the long press. */
    private static VideoItem item(Uri uri, String where, CursorMapper mapper) {
        // The query must match at least one row; only the first row is converted, with the mapper
        // of the screen being imitated.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, null, null)) {
            c.moveToFirst();
            return (VideoItem) mapper.convert(c);
        }
    }

    private static VideoItem listItem(long list, String tmdbId) {
        // Picks the row of one title in one list, by list id and show id.
        return item(TraktListContract.TraktListUris.LIST_ITEMS_URI, "listTraktId = " + list + " AND showTmdbId = '" + tmdbId + "'",
                new TraktListItemCursorMapper());
    }

    /** Opens the menu and waits until it shows the item. */
    private static void open(Class<? extends FragmentActivity> type, Intent intent, int shownKey) throws Exception {
        // setClass replaces any component already set on the intent, so callers pass intents that
        // carry only extras.
        activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        await("menu", () -> {
            // The menu is the first child fragment of the fragment in android.R.id.content, looked
            // up again on each poll because it may not be attached yet.
            menu = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                    .getChildFragmentManager().getFragments().stream().findFirst().orElse(null);
            // A null menu, or the preference not yet visible, keeps the poll going until the menu
            // has loaded its state.
            return menu != null && shown(shownKey);
        });
    }

    /** Opens the menu as open does, keeping the controller to recreate it with. */
    private static <T extends FragmentActivity> ActivityController<T> kept(Class<T> type, Intent intent, int shownKey) throws Exception {
        // setup takes the activity through create, start and resume before the wait.
        ActivityController<T> c = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup();
        shows(c, shownKey);
        return c;
    }

    /** Waits until the controller's menu shows the item. */
    private static void shows(ActivityController<? extends FragmentActivity> c, int shownKey) throws Exception {
        // After a recreate the controller holds a new activity, so activity is read again and the
        // menu is looked up in it.
        activity = c.get();
        await("menu", () -> {
            menu = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                    .getChildFragmentManager().getFragments().stream().findFirst().orElse(null);
            return menu != null && shown(shownKey);
        });
    }

    private static Preference pref(int key) {
        // findPreference returns null for a key the menu does not have, so shown and click need
        // the key to be present.
        return menu.findPreference(RuntimeEnvironment.getApplication().getString(key));
    }

    private static boolean shown(int key) {
        return pref(key).isVisible();
    }

    private static Intent click(int key) {
        pref(key).performClick();
        // Returns the next activity started since the last one was taken, or null if none was
        // started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Asserts a LinkResolveActivity start for the title and episode (0/0 for a movie). */
    private static void assertPlays(Intent play, String type, String title, int season, int episode) {
        assertEquals(LinkResolveActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("PlayVideo", play.getStringExtra("Action"));
        LinkDetails l = play.getParcelableExtra("Video-Details");
        VideoItem v = play.getParcelableExtra("Video");
        // Compares all four values as one string, such as "tv Starwake 1/1", so a failure shows
        // them together; type and title come from Video-Details, season and episode from Video.
        assertEquals(type + " " + title + " " + season + "/" + episode, l.videoType + " " + l.title + " " + v.seasonNumber + "/" + v.episodeNumber);
    }

    /** Lists trailers; removes the title from the list it came from and adds it to another, at Trakt. */
    private static void trailersAndLists(String trailer, String tmdbId, long from, long to) throws Exception {
        click(R.string.action_key_trailers);
        // The trailers dialog must list exactly the one expected trailer name.
        assertArrayEquals(new String[]{trailer}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        click(R.string.action_key_remove_from_list);
        assertEquals("Removed from list", ShadowToast.getTextOfLatestToast());
        // One query serves both lists through its list id; the rows are polled rather than checked
        // at once, while the toasts are checked straight after each action.
        String sql = "SELECT * FROM traktlistitem WHERE listTraktId = ? AND showTmdbId = ?";
        await("removed at Trakt", () -> count(sql, Long.toString(from), tmdbId) == 0);
        // Adding goes through the preference's change listener, with the target list id passed as
        // a string.
        pref(R.string.action_key_add_to_list).callChangeListener(Long.toString(to));
        assertEquals("Added to list", ShadowToast.getTextOfLatestToast());
        await("added at Trakt", () -> count(sql, Long.toString(to), tmdbId) == 1);
        click(R.string.action_key_add_watchlist);
        // Watchlist rows are counted under list id -2, and the wait also needs the menu to switch
        // to offering removal.
        await("watchlisted at Trakt", () -> count(sql, "-2", tmdbId) == 1 && shown(R.string.action_key_remove_watchlist));
    }

    private static void removeFromWatchlist() {
        click(R.string.action_key_remove_watchlist);
        // Removal asks for confirmation, and pressing the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void tvMenu() throws Exception {
        // Signs in and syncs, so the lists and the content provider hold the titles used below.
        signInAndSync();
        // Show 2003 as list 5001 holds it; because the intent carries the list id, the menu offers
        // removal from that list, which is what open waits for.
        VideoItem show = listItem(5001, "2003");
        open(TvActionActivity.class, new Intent().putExtra("video", show).putExtra(TraktListActivity.listIdExtra, 5001L),
                R.string.action_key_remove_from_list);
        assertTrue(shown(R.string.action_key_add_watchlist));
        // The play-next title names the next episode, here season 1 episode 1.
        assertTrue(pref(R.string.action_key_play_next).getTitle().toString().endsWith(" s1e1"));
        Intent play = click(R.string.action_key_play_next);
        assertPlays(play, "tv", "Starwake", 1, 1);
        // The play intent carries a runtime of 55 and none of the progress extras that the resume
        // entry sends.
        assertEquals(55, play.getIntExtra("runtime", 0));
        assertFalse(play.hasExtra("videoProgress") || play.hasExtra("scrobblePercent"));
        Intent random = click(R.string.action_key_random);
        // Random play is flagged by isRandomPlay and carries a Video whose parentId is the show's
        // id, 2003.
        assertTrue(random.getBooleanExtra("isRandomPlay", false));
        assertEquals("2003", ((VideoItem) random.getParcelableExtra("Video")).parentId);
        trailersAndLists("Official Trailer", "2003", 5001, 5002);

        // As the calendar opens it: one episode of the show
        open(TvActionActivity.class, new Intent().putExtra("video", show).putExtra("season", 1).putExtra("episode", 1),
                R.string.action_key_mark_watched);
        // Each toggle is awaited on both the menu and the stored watched state, since either may
        // update later than the click.
        click(R.string.action_key_mark_watched);
        await("watched", () -> shown(R.string.action_key_mark_unwatched) && WatchDataRefresher.isEpisodeWatched("2003", 1, 1));
        click(R.string.action_key_mark_unwatched);
        await("unwatched", () -> shown(R.string.action_key_mark_watched) && !WatchDataRefresher.isEpisodeWatched("2003", 1, 1));
        // This runs after trailersAndLists added the show to the watchlist, so there is an entry
        // to remove.
        removeFromWatchlist();
        await("removed", () -> shown(R.string.action_key_add_watchlist) && !WatchDataRefresher.isShowInWatchlist("2003"));
    }

    @Test
    public void tvMenuResumesTheNextEpisodeAfterHistory() throws Exception {
        signInAndSync();
        // Show 2006 is read from the TV content table through TvCursorMapper.
        VideoItem show = item(WatchContract.WatchListUris.TV_CONTENT_URI, "tmdbId = '2006'", new TvCursorMapper());
        open(TvActionActivity.class, new Intent().putExtra("video", show), R.string.action_key_resume);
        // The resume title names the episode and its progress: season 2 episode 1 at 12.0%.
        assertEquals("Continue s2e1 from 12.0%", pref(R.string.action_key_resume).getTitle().toString());
        Intent play = click(R.string.action_key_resume);
        assertPlays(play, "tv", "Hollow Creek", 2, 1);
        // scrobblePercent is the percentage times 100: 12.0% is sent as 1200, and 42.5% in the
        // movie test as 4250.
        assertEquals(1200L, play.getLongExtra("scrobblePercent", 0));
    }

    @Test
    public void tvMenuOfAShowOffTheWatchlistKeepsNoWatchedStateOfTheShowBefore() throws Exception {
        signInAndSync();
        // The first menu, on show 2006's season 1 episode 1, shows that episode as watched; the
        // second menu, on show 2003, must not take that state over.
        VideoItem watchedShow = item(WatchContract.WatchListUris.TV_CONTENT_URI, "tmdbId = '2006'", new TvCursorMapper());
        open(TvActionActivity.class, new Intent().putExtra("video", watchedShow).putExtra("season", 1).putExtra("episode", 1),
                R.string.action_key_mark_unwatched);
        open(TvActionActivity.class, new Intent().putExtra("video", listItem(5001, "2003")).putExtra("season", 1).putExtra("episode", 1),
                R.string.action_key_add_watchlist);
        // After the add, the episode on show 2003 must still read as unwatched.
        click(R.string.action_key_add_watchlist);
        assertTrue(shown(R.string.action_key_mark_watched));
        assertFalse(shown(R.string.action_key_mark_unwatched));
    }

    @Test
    public void tvAndMovieMenusComeBackWhenRecreated() throws Exception {
        signInAndSync();
        VideoItem show = item(WatchContract.WatchListUris.TV_CONTENT_URI, "tmdbId = '2006'", new TvCursorMapper());
        ActivityController<TvActionActivity> tv = kept(TvActionActivity.class, new Intent().putExtra("video", show), R.string.action_key_resume);
        // recreate destroys the activity and builds a new one from saved state, so the menu must
        // restore its resume entry.
        tv.recreate();
        shows(tv, R.string.action_key_resume);
        assertEquals("Continue s2e1 from 12.0%", pref(R.string.action_key_resume).getTitle().toString());
        // Exactly one fragment after recreation: the menu is not added a second time on top of the
        // restored one.
        assertEquals(1, tv.get().getSupportFragmentManager().getFragments().size());

        ActivityController<MoviesActionActivity> movie = kept(MoviesActionActivity.class, new Intent().putExtra("video", listItem(5002, "1004"))
                .putExtra(TraktListActivity.listIdExtra, 5002L), R.string.action_key_resume);
        movie.recreate();
        shows(movie, R.string.action_key_resume);
        assertEquals("Continue from 42.5%", pref(R.string.action_key_resume).getTitle().toString());
    }

    /** The extras PlaybackFragment gives a track picker: the selector's parameters and one renderer's groups. */
    private static Intent tracks(Format... formats) {
        // One group per format, each holding that single format, and all the groups go to renderer
        // index 1.
        TrackGroup[] groups = new TrackGroup[formats.length];
        for (int i = 0; i < formats.length; i++) groups[i] = new TrackGroup(formats[i]);
        // The parameters and the groups travel as Bundles, the form the picker reads back from its
        // extras.
        return new Intent().putExtra("Parameters", new DefaultTrackSelector.Parameters.Builder(RuntimeEnvironment.getApplication()).build().toBundle())
                .putExtra("TrackGroupArray", new TrackGroupArray(groups).toBundle()).putExtra("RenderIndex", 1);
    }

    private static List<String> titles(ActivityController<? extends FragmentActivity> c) {
        // The titles of the screen's top-level preferences in order; the screen comes from
        // TraktAccountTest.screen.
        PreferenceScreen s = TraktAccountTest.screen(c).getPreferenceScreen();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < s.getPreferenceCount(); i++) out.add(String.valueOf(s.getPreference(i).getTitle()));
        return out;
    }

    @Test
    public void trackPickersComeBackWhenRecreated() {
        Intent audio = tracks(new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage("en").build(),
                new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage("de").build());
        ActivityController<AudioActionActivity> a = Robolectric.buildActivity(AudioActionActivity.class,
                audio.setClass(RuntimeEnvironment.getApplication(), AudioActionActivity.class)).setup();
        a.recreate();
        // The audio picker lists the amplify-level entry first, then one entry per track, with the
        // language code shown as a name: en gives English and de gives German.
        assertEquals(List.of(a.get().getString(R.string.pref_title_mp_audio_amplify_level), "English", "German"), titles(a));

        Intent captions = tracks(new Format.Builder().setSampleMimeType(MimeTypes.TEXT_VTT).setLanguage("en").setLabel("English").build());
        ActivityController<CaptionsActionActivity> s = Robolectric.buildActivity(CaptionsActionActivity.class,
                captions.setClass(RuntimeEnvironment.getApplication(), CaptionsActionActivity.class)).setup();
        // The caption list is taken before any recreate and must come back unchanged after each
        // one.
        List<String> before = titles(s);
        assertTrue(before.contains("English"));
        s.recreate();
        assertEquals(before, titles(s));
        // Even after SUBTITLE_SCREEN is clicked, a further recreate must yield the same top-level
        // list.
        TraktAccountTest.screen(s).findPreference("SUBTITLE_SCREEN").performClick();
        s.recreate();
        assertEquals(before, titles(s));
    }

    @Test
    public void movieMenu() throws Exception {
        signInAndSync();
        // Movie 1004 as list 5002 holds it, with stored progress, so the menu offers resume.
        open(MoviesActionActivity.class, new Intent().putExtra("video", listItem(5002, "1004"))
                .putExtra(TraktListActivity.listIdExtra, 5002L), R.string.action_key_resume);
        assertEquals("Continue from 42.5%", pref(R.string.action_key_resume).getTitle().toString());
        Intent play = click(R.string.action_key_resume);
        // A movie plays with season and episode 0/0.
        assertPlays(play, "movie", "Quiet Engine", 0, 0);
        assertEquals(4250L, play.getLongExtra("scrobblePercent", 0));
        // The title moves from list 5002 to 5001, the reverse of the TV test.
        trailersAndLists("Trailer", "1004", 5002, 5001);

        // The marks are checked the same way as in the TV test, but with the movie queries of
        // WatchDataRefresher.
        click(R.string.action_key_mark_watched);
        await("watched", () -> shown(R.string.action_key_mark_unwatched) && WatchDataRefresher.isMovieWatched("1004"));
        click(R.string.action_key_mark_unwatched);
        await("unwatched", () -> shown(R.string.action_key_mark_watched) && !WatchDataRefresher.isMovieWatched("1004"));
        removeFromWatchlist();
        await("removed", () -> shown(R.string.action_key_add_watchlist) && !WatchDataRefresher.isMovieInWatchlist("1004"));
    }
}
