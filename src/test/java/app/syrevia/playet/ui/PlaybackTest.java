/*
 * Robolectric tests for PlaybackActivity and its PlaybackFragment. Each test starts the player
 * with the extras a caller sends, creates the surface by hand, reads the private ExoPlayer and
 * controls glue by reflection, and drives time through the main looper so playback advances.
 * TraktStub records scrobbles, so resume points and start and stop percentages can be checked
 * against positions in a 120 s video. Audio and caption pickers are opened from the controls row
 * as separate activities and their results handed back. The player is paused under a translucent
 * picker and also stopped under an opaque one.
 */
package app.syrevia.playet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.Action;
import androidx.media3.common.C;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import model.LinkDetails;
import model.StreamLink;
import model.VideoItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.action.AudioActionActivity;
import app.syrevia.playet.action.CaptionsActionActivity;
import playback.PlaybackControlsGlue;
import stubs.StubServer;
import stubs.TraktStub;

/**
 * The player, started as DebridCloudFragment (PlayDebrid) and LinkResolveFragment (PlayVideo) start
 * it, on the media stand-in's two-minute file. The player's clock moves as the test moves
 * Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlaybackTest {
    /**
     * Passed as VideoUrl by debrid; the parsed file name supplies the show, season and episode.
     */
    private static final String URL = "https://download.real-debrid.com/d/RD1/Northbound.Signals.S01E02.mkv";
    /**
     * Controller of the running PlaybackActivity, used to move it through pause, stop, restart and
     * resume as the system would.
     */
    private ActivityController<PlaybackActivity> c;
    private PlaybackFragment fragment;
    /**
     * Read from the fragment's private fields after setup; player is read again after each resume.
     */
    private ExoPlayer player;
    private PlaybackControlsGlue glue;
    /**
     * Intent of the most recently opened picker, needed to hand its result back to the player
     * activity.
     */
    private Intent pickerIntent;
    /**
     * True when the picker is opaque, meaning the player activity was stopped as well as paused
     * and must be restarted.
     */
    private boolean stopped;

    @BeforeClass
    public static void startStandIns() {
        StubServer.start();
    }

    /** Waits for a condition, moving the clock on by 10 ms a step so that the player's thread works on. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 30_000_000_000 ns gives a 30 s wall-clock deadline.
        long end = System.nanoTime() + 30_000_000_000L;
        while (true) {
            // Each step moves the looper's clock 10 ms before testing, so a condition that already
            // holds needs only one step.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            // The real sleep gives the player's own thread time to catch up with the moved clock.
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        // Walks up from the runtime class because the field may be declared on a superclass; the
        // loop has no end test and ends only by returning or throwing.
        for (Class<?> k = o.getClass(); ; k = k.getSuperclass())
            try {
                Field f = k.getDeclaredField(name);
                // setAccessible lets private fields be read.
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // The failure is raised only after Object also lacks the field.
                if (k == Object.class) throw new IllegalStateException(e);
            }
    }

    /** Signed in to a fresh Trakt stand-in, library on. */
    @Before
    public void signIn() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Registers a new TraktStub on the stub server for each test.
        StubServer.start().register(TraktStub.HOST, new TraktStub());
        // Subtitles start off, Trakt scrobbling is on with reminders off, and the stored access
        // token counts as signed in.
        WeydGlobals.prefs.edit().putBoolean(app.getString(R.string.show_subtitles), false).putBoolean(app.getString(R.string.settings_key_trakt_enabled), true)
                .putBoolean(app.getString(R.string.settings_key_trakt_reminders_enabled), false)
                .putString("trakt-auth", "{\"access_token\":\"playet-seed-access-token\"}").commit();
    }

    /** Starts the player as the app does; the system's surface is made, as a device would. */
    private void play(Intent extras) throws Exception {
        c = Robolectric.buildActivity(PlaybackActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class).putExtras(extras)).setup();
        // The fragment is found by the tag held in the playback_fragment_tag string.
        fragment = (PlaybackFragment) c.get().getSupportFragmentManager().findFragmentByTag(c.get().getString(R.string.playback_fragment_tag));
        SurfaceView surface = fragment.getSurfaceView();
        // The fake holder never reports a surface on its own, so surfaceCreated is called on each
        // registered callback here.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(surface.getHolder());
        player = field(fragment, "player");
        glue = field(fragment, "controller");
        // Returns only once playback has begun.
        await("playing", () -> player.isPlaying());
    }

    private static LinkDetails details(String title, String type) {
        LinkDetails d = new LinkDetails();
        d.title = title;
        d.videoType = type;
        return d;
    }

    private Intent debrid(long progress) {
        // This season and episode combine with parentId 2001 into the scrobble key
        // episode:2001:1:2 that the tests look for.
        VideoItem v = new VideoItem.Builder().title("Episode 2").description("The second one").build();
        v.videoType = "episode";
        v.parentId = "2001";
        v.seasonNumber = 1;
        v.episodeNumber = 2;
        // As the cloud screen parses the file name: the title's id comes from the TMDb search.
        LinkDetails d = Utils.parseVideoDetails("Northbound.Signals.S01E02.1080p.mkv");
        // videoProgress is the resume position in ms and videoTotalLength the full length, so
        // debrid(30000) resumes a quarter of the way in, which the start scrobble reports as 25.0.
        return new Intent().putExtra("Action", "PlayDebrid").putExtra("Video", v).putExtra("VideoUrl", URL).putExtra("videoProgress", progress)
                .putExtra("videoTotalLength", 120000L).putExtra("videoDetails", d).putExtra("provider", 1);
    }

    /** Moves the clock until the video has played on by ms. */
    private void advance(long ms) throws InterruptedException {
        // The target is measured from the current position, so advance(5000) from 30000 waits for
        // 35000.
        long to = player.getCurrentPosition() + ms;
        await("the clock", () -> {
            // Each check moves the clock a further 100 ms on top of await's own 10 ms step.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return player.getCurrentPosition() >= to;
        });
    }

    private static List<String> scrobbles() {
        List<String> out = new ArrayList<>();
        // toArray copies the recorded scrobbles before they become strings, which are compared as
        // map texts such as {action=start, progress=25.0, ...}.
        for (Object s : TraktStub.scrobbles.toArray()) out.add(s.toString());
        return out;
    }

    @Test
    public void debridVideoResumesScrobblesAndReturnsItsProgress() throws Exception {
        play(debrid(30000));
        // The title is built as s1e2 - Episode 2 from season, episode and episode title; the
        // description becomes the subtitle.
        assertEquals("s1e2 - Episode 2", glue.getTitle());
        assertEquals("The second one", glue.getSubtitle());
        assertEquals(120000, player.getDuration());
        assertEquals(30000, player.getCurrentPosition(), 500);
        advance(5000);
        await("the start", () -> scrobbles().contains("{action=start, progress=25.0, key=episode:2001:1:2}"));
        // Paused behind a dialog and resumed: it plays on from where it was.
        long at = player.getCurrentPosition();
        // A pause and resume, as a dialog would cause; the player field is read again because
        // resume may set a new instance.
        c.pause().resume();
        await("playing", () -> (player = field(fragment, "player")) != null && player.isPlaying());
        assertEquals(at, player.getCurrentPosition(), 500);

        // Back sets the result before pause and stop run.
        c.get().onBackPressed();
        c.pause().stop();
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        Intent result = shadowOf(c.get()).getResultIntent();
        // The result's videoProgress is the last position and totalLength the 120000 ms duration.
        assertEquals(player.getCurrentPosition(), result.getLongExtra("videoProgress", 0), 500);
        assertEquals(120000, result.getLongExtra("totalLength", 0));
        // Stopped about 35 s into 120 s, so the stop scrobble's progress starts with 29. (35 / 120
        // ≈ 29.2 %).
        await("the stop", () -> scrobbles().toString().contains("action=stop, progress=29."));
    }

    @Test
    public void foundLinkResumesAtTheScrobblePercentAndShowsItsDetails() throws Exception {
        VideoItem v = new VideoItem.Builder().title("The Glass Orchard").description("An orchard of glass.").tmdbId("1001").build();
        v.videoType = "movie";
        LinkDetails d = details("The Glass Orchard", "movie");
        StreamLink link = new StreamLink();
        link.fileName = "The.Glass.Orchard.2023.1080p.WEB.mkv";
        link.source = "Orion";
        link.quality = "1080p";
        // The details dialog shows size 204800 as 2.00 GB (204800 / 102400) and bitrate 85 as
        // 8.5Mb/s.
        link.size = 204800;
        link.bitrate = 85;
        link.linkType = 2;
        link.url = "https://cdn.premiumize.me/dl/F1/The.Glass.Orchard.2023.1080p.WEB.mkv";
        // scrobblePercent 2500 is read as 25.00 %, so playback starts at 30000 ms of the 120000 ms
        // file.
        play(new Intent().putExtra("Action", "PlayVideo").putExtra("Video", v).putExtra("VideoUrl", link.url).putExtra("videoDetails", d)
                .putExtra("videoLink", link).putExtra("provider", 2).putExtra("scrobblePercent", 2500L));
        assertEquals("The Glass Orchard", glue.getTitle());
        assertEquals(30000, player.getCurrentPosition(), 500);
        await("the start", () -> scrobbles().contains("{action=start, progress=25.0, key=movie:1001}"));
        advance(5000);
        long at = player.getCurrentPosition();
        c.pause().resume();
        await("playing", () -> (player = field(fragment, "player")) != null && player.isPlaying());
        assertEquals(at, player.getCurrentPosition(), 500);

        // The fourth secondary action (index 3) opens the details dialog.
        glue.onActionClicked((Action) glue.getControlsRow().getSecondaryActionsAdapter().get(3));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The dialog's title is the video type, Movie for a movie.
        assertEquals("Movie", dialog.getTitle().toString());
        // The message gives title, description, file name, source, quality, size, bitrate and URL,
        // in that order.
        assertEquals("The Glass Orchard\nAn orchard of glass.\n\nThe.Glass.Orchard.2023.1080p.WEB.mkv\nSource: Orion\nVideo Quality: 1080p\n"
                + "Size: 2.00 GB\nBitrate: 8.5Mb/s\nURL: " + link.url, dialog.getMessage().toString());
    }

    private void key(int code) {
        // A down and an up event make one press; idling the looper afterwards lets the seek and
        // overlay changes run.
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
    }

    private void seeks(int code, long by) {
        long at = player.getCurrentPosition();
        key(code);
        // Seeks are checked within 1000 ms because playback moves on while the keys are handled.
        assertEquals(at + by, player.getCurrentPosition(), 1000);
    }

    @Test
    public void remoteKeysSeekPauseResumeAndShowTheControls() throws Exception {
        play(debrid(5000));
        advance(4000);
        // After 4 s of play with no key pressed, the controls overlay is hidden.
        assertFalse(fragment.isControlsOverlayVisible());
        // Right while the controls are hidden jumps 10 s forward; fast forward and rewind move 30
        // s.
        seeks(KeyEvent.KEYCODE_DPAD_RIGHT, 10000);
        seeks(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 30000);
        seeks(KeyEvent.KEYCODE_MEDIA_REWIND, -30000);
        // The first key showed the controls (where left and right move the seek bar's focus); they hide again.
        assertTrue(fragment.isControlsOverlayVisible());
        advance(4000);
        assertFalse(fragment.isControlsOverlayVisible());
        // With the controls hidden again, left jumps 10 s back.
        seeks(KeyEvent.KEYCODE_DPAD_LEFT, -10000);
        advance(4000);
        // Centre shows the controls without seeking.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(fragment.isControlsOverlayVisible());
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player.getPlayWhenReady());
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player.getPlayWhenReady());
        key(KeyEvent.KEYCODE_BUTTON_L1);
        // L1 jumps to the start.
        assertEquals(0, player.getCurrentPosition(), 300);

        // A jump past the end ends the video, which leaves the player with the result.
        key(KeyEvent.KEYCODE_BUTTON_R1);
        // R1 jumps past the end, and the player finishes its activity once the video ends.
        await("the end", () -> c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        // Played to its end: the stop is sent at 100 %, no more.
        await("the stop", () -> scrobbles().contains("{action=stop, progress=100.0, key=episode:2001:1:2}"));
    }

    /** Opens a picker from the controls row, as the system does: the player is paused (and stopped under an opaque picker). */
    private <A extends FragmentActivity> A picker(Class<A> type, int action) {
        // Secondary action 1 opens the audio picker and 0 the captions picker; the intent started
        // for a result is kept for receiveResult.
        glue.onActionClicked((Action) glue.getControlsRow().getSecondaryActionsAdapter().get(action));
        pickerIntent = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        A a = Robolectric.buildActivity(type, pickerIntent).setup().get();
        c.pause();
        // windowIsTranslucent false means an opaque picker, under which the system stops the
        // activity beneath instead of only pausing it.
        stopped = !a.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent}).getBoolean(0, false);
        if (stopped) c.stop();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static PreferenceFragmentCompat screen(FragmentActivity a) {
        ShadowLooper.idleMainLooper();
        // LeanbackSettingsFragment hosts its preference screen as a child fragment under this tag.
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
                .findFragmentByTag("androidx.leanback.preference.LeanbackSettingsFragment.PREFERENCE_FRAGMENT");
    }

    private static List<String> titles(PreferenceGroup g) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < g.getPreferenceCount(); i++)
            out.add(g.getPreference(i) instanceof PreferenceGroup && g.getPreference(i).getKey() == null ? titles((PreferenceGroup) g.getPreference(i)).toString() : String.valueOf(g.getPreference(i).getTitle()));
        return out;
    }

    /** Clicks a picker entry and hands its result back to the player, which comes to the front again. */
    private void pick(FragmentActivity a, String key) {
        Preference p = screen(a).findPreference(key);
        p.performClick();
        // Clicking an entry finishes the picker with its result.
        assertTrue(a.isFinishing());
        // The result goes back to the player activity against the same intent that opened the
        // picker.
        shadowOf(c.get()).receiveResult(pickerIntent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        // An opaque picker stopped the player activity, so it is restarted and started before it
        // resumes.
        if (stopped) c.restart().start();
        c.resume();
        ShadowLooper.idleMainLooper();
    }

    private Tracks.Group selected(int type) {
        // Returns the first selected group of the given type, or null when no track of that type
        // is selected.
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) if (g.getType() == type && g.isSelected()) return g;
        return null;
    }

    @Test
    public void audioPickerListsTracksAndAmplifyAndSwitchesTheTrack() throws Exception {
        play(debrid(5000));
        // English audio is selected when playback begins.
        assertEquals("en", selected(C.TRACK_TYPE_AUDIO).getTrackFormat(0).language);
        AudioActionActivity a = picker(AudioActionActivity.class, 1);
        PreferenceFragmentCompat s = screen(a);
        // The amplify level setting comes first, then one entry per audio track.
        assertEquals(List.of(a.getString(R.string.pref_title_mp_audio_amplify_level), "English", "German"), titles(s.getPreferenceScreen()));
        // key1 is the second audio track; its summary lists label, codec, channel count and sample
        // rate.
        assertTrue(String.valueOf(((Preference) s.findPreference("key1")).getSummary()).startsWith("Kommentar\nCodec: raw\nChannels: 1ch\nSample Rate: 8,000 Hz"));
        pick(a, "key1");
        // The track switch happens on the player, so the test waits for the German track to become
        // selected.
        await("German audio", () -> selected(C.TRACK_TYPE_AUDIO) != null && "de".equals(selected(C.TRACK_TYPE_AUDIO).getTrackFormat(0).language));
        assertTrue(player.isPlaying());
    }

    private Intent subtitlesOn(Intent extras) {
        // The preference is written before the player starts, so subtitles read as on from the
        // first frame.
        WeydGlobals.prefs.edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.show_subtitles), true).commit();
        return extras;
    }

    @Test
    public void subtitlePickerListsDisablesAndLoadsAnAddic7edSubtitle() throws Exception {
        play(subtitlesOn(debrid(5000)));
        // With subtitles on, the English text track is selected at start.
        assertEquals("English", selected(C.TRACK_TYPE_TEXT).getTrackFormat(0).label);
        CaptionsActionActivity a = picker(CaptionsActionActivity.class, 0);
        // The captions picker lists the settings screen, a disabled entry, one entry per text
        // track and the Addic7ed search.
        assertEquals(List.of("SUBTITLE SETTINGS", "Disabled", "English", "Search addic7ed"), titles(screen(a).getPreferenceScreen()));
        pick(a, "disabled");
        // Picking disabled leaves no text track selected.
        await("no subtitles", () -> selected(C.TRACK_TYPE_TEXT) == null);

        CaptionsActionActivity b = picker(CaptionsActionActivity.class, 0);
        // When reopened, the picker shows disabled as checked.
        assertTrue(((TwoStatePreference) screen(b).findPreference("disabled")).isChecked());
        screen(b).findPreference("addic7ed").performClick();
        // Search results arrive later as entries add1, add2 and so on, so the presence of add2
        // shows the list has filled.
        await("the search", () -> screen(b).findPreference("add2") != null);
        // Index 3 is the group of versions found, flattened by titles.
        assertEquals("[Version LOL, Version KILLERS, Version WEB-DL]", titles(screen(b).getPreferenceScreen()).get(3));
        assertEquals("Northbound Signals - 01x02 - Episode 2 - English", screen(b).findPreference("add1").getSummary());
        pick(b, "add1");
        await("the Addic7ed subtitle", () -> selected(C.TRACK_TYPE_TEXT) != null);
        // The loaded track's label begins with addic7ed and ends with the chosen version.
        assertEquals("addic7ed - Northbound Signals - 01x02 - Episode 2 - KILLERS", selected(C.TRACK_TYPE_TEXT).getTrackFormat(0).label);
        advance(6000);
        SubtitleView view = field(fragment, "subtitleView");
        List<Cue> cues = field(view, "cues");
        // Six seconds later, the subtitle view's first cue comes from the KILLERS file.
        assertEquals("Subtitle 101020 KILLERS line 2", String.valueOf(cues.get(0).text));
    }

    @Test
    public void captionSettingsRestyleTheSubtitlesLive() throws Exception {
        play(subtitlesOn(debrid(5000)));
        CaptionsActionActivity a = picker(CaptionsActionActivity.class, 0);
        // SUBTITLE_SCREEN opens the nested caption style screen inside the same picker.
        screen(a).findPreference("SUBTITLE_SCREEN").performClick();
        PreferenceFragmentCompat options = screen(a);
        ((ListPreference) options.findPreference(a.getString(R.string.pref_key_mp_font_weight_int))).setValue("#FFFF00");
        ((ListPreference) options.findPreference(a.getString(R.string.pref_key_mp_font_scale_int))).setValue("5");
        SubtitleView view = field(fragment, "subtitleView");
        // Changing the picker's preferences restyles the player's subtitle view at once, while the
        // picker is still open.
        assertEquals(Color.YELLOW, ((CaptionStyleCompat) field(view, "style")).foregroundColor);
        advance(6000);
        List<Cue> cues = field(view, "cues");
        assertEquals("Line 1", String.valueOf(cues.get(0).text));
        // Font scale value 5 gives cues a text size of 0.08, checked within 1e-4.
        assertEquals(0.08f, cues.get(0).textSize, 1e-4f);
    }
}
