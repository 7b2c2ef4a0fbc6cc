/*
 * Robolectric tests run the link search from start to finish. A title is opened in
 * LinkResolveActivity, the service intent it starts is captured and run through
 * LinkResolveService, and the activity's list is read once the queue for that intent's key is done
 * with nothing remaining. Before each test, stub hosts for the scraper script, a torrent index and
 * Orion are registered on StubServer. Preferences in WeydGlobals.prefs switch on
 * stop-on-first-found, fetch-all and the licence gate. The queue key ties the activity, the
 * service and the stored links together, so tests that hand one service two intents can check that
 * each search keeps to its own titles.
 */
package app.syrevia.playet.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.data.LibraryContract;
import app.syrevia.playet.data.LinkContract;
import app.syrevia.playet.data.LinkResolveService;
import app.syrevia.playet.data.OrionHelper;
import model.LinkDetails;
import model.StreamLink;
import model.VideoItem;
import stubs.OrionStub;
import stubs.ScraperScriptStub;
import stubs.StubServer;
import stubs.TorrentIndexStub;

/** Issue 10: the scraper script, finding links for a title, and Orion. */
@RunWith(RobolectricTestRunner.class)
public class LinkResolveTest {
    /**
     * Both the URL given to Utils.updateScraperScript and, with its scheme changed to http, the
     * one stored under scraper_url; the stub registered under ScraperScriptStub.HOST answers it.
     */
    static final String SCRIPT = "https://scrapers.syrevia.app/scraper.json";
    /**
     * Queue key of the last search started by play, read from the service intent's scraperQueueKey
     * extra (0 if absent); backCancelsTheSearch uses it to query the stored links.
     */
    int key;

    @BeforeClass
    public static void server() {
        // Started once for the class; fresh calls start again and registers the hosts for each
        // test.
        StubServer.start();
    }

    @Before
    public void fresh() {
        // New stub instances are registered for every test, so no stub object is shared between
        // tests.
        StubServer.start().register(ScraperScriptStub.HOST, new ScraperScriptStub())
                .register(TorrentIndexStub.HOST, new TorrentIndexStub()).register(OrionStub.HOST, new OrionStub());
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 600 times. Each step sleeps 50 ms of real time and moves the main looper
        // on 50 ms, so a condition gets about 30 s before the final assertion fails.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // The test thread owns the main looper, so idling it is what lets posted callbacks
            // such as toasts and list updates run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked once more after the loop, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(done.getAsBoolean());
    }

    static void set(String key, boolean on) {
        // commit writes synchronously, so the setting is in place before the next activity or
        // service reads it.
        WeydGlobals.prefs.edit().putBoolean(key, on).commit();
    }

    /** Play as VideoDetailsFragment sends it; the service runs as Android would, to its end. */
    LinkResolveActivity play(String title, String year, String season, String episode, String id, boolean back) throws Exception {
        // The TMDb id goes into both tmdbId and parentId. videoType is movie when no season is
        // given and episode otherwise, while LinkDetails uses movie or tv.
        VideoItem v = new VideoItem();
        v.videoType = season == null ? "movie" : "episode";
        v.tmdbId = id;
        v.parentId = id;
        LinkDetails d = new LinkDetails();
        d.videoType = season == null ? "movie" : "tv";
        d.title = title;
        d.year = year;
        d.season = season;
        d.episode = episode;
        Intent in = new Intent(RuntimeEnvironment.getApplication(), LinkResolveActivity.class)
                .putExtra("Action", "PlayVideo").putExtra("Video", v).putExtra("Video-Details", d);
        // setup runs create, start and resume, which is where the activity starts
        // LinkResolveService; the shadow application only records that intent, it does not run it.
        LinkResolveActivity a = Robolectric.buildActivity(LinkResolveActivity.class, in).setup().get();
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The key is read before the service runs, so the await below and later queries can find
        // this search.
        key = svc.getIntExtra("scraperQueueKey", 0);
        // Back is pressed before the service runs, so the search is cancelled from its very start.
        if (back) a.onBackPressed();
        // Runs onHandleIntent synchronously on the test thread, then destroys the service as
        // Android would after its last intent.
        Robolectric.buildIntentService(LinkResolveService.class, svc).create().handleIntent().destroy();
        // Work can go on in other threads after handleIntent returns, so the search counts as
        // finished only when it is marked done and has no requests remaining.
        await(() -> WeydGlobals.isDone(key) && WeydGlobals.getRemaining(key) <= 0);
        // A further second on the main looper lets the activity apply the final results to its
        // list and status text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return a;
    }

    /**
     * Reads the rows in adapter order, casting each item to StreamLink.
     */
    static List<StreamLink> links(LinkResolveActivity a) {
        ListView list = a.findViewById(R.id.link_list);
        List<StreamLink> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add((StreamLink) list.getAdapter().getItem(i));
        return out;
    }

    static String text(LinkResolveActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartDownloadsScraperScript() throws Exception {
        // The stub host does not serve this script URL, so the first-start download fails.
        String bad = "https://scrapers.syrevia.app/missing.json";
        WeydGlobals.prefs.edit().putString("scraper_url", bad).commit();
        // Only create is run; the download it triggers reports back through a toast.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Could not get Scraper script from " + bad, ShadowToast.getTextOfLatestToast());
        // A failed download leaves first_start true, so the runnable below still counts as a first
        // start.
        assertTrue(WeydGlobals.prefs.getBoolean("first_start", true));

        // An http URL is fetched over https.
        WeydGlobals.prefs.edit().putString("scraper_url", SCRIPT.replace("https", "http")).commit();
        // The runnable runs on its own thread and is joined, so the download finishes off the main
        // thread and only its toast waits on the looper.
        Thread t = new Thread(new ScraperRunnable(main));
        t.start();
        t.join();
        // Two toasts in all: the failure above and the success now.
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Scraper script updated", ShadowToast.getTextOfLatestToast());
        assertFalse(WeydGlobals.prefs.getBoolean("first_start", true));
        // last_refresh holds seconds since the epoch; the 5 s tolerance covers the time the
        // download took.
        assertEquals(System.currentTimeMillis() / 1000, WeydGlobals.prefs.getLong("last_refresh", 0), 5);
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // The script and both index files are saved in the cache directory.
        for (String f : new String[]{"scraper.json", "index-torrents.json", "index-files.json"})
            assertTrue(f, new File(cache, f).isFile());

        // Later starts leave the script alone.
        new ScraperRunnable(main).run();
        // With first_start now false, running the runnable again on this thread shows no new
        // toast, so the count stays at 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void playMovieListsLinksAndPlaysDirectOne() throws Exception {
        // Each play test first installs the script from the stub host and fails if the update does
        // not succeed.
        assertTrue(Utils.updateScraperScript(SCRIPT));
        LinkResolveActivity a = play("The Glass Orchard", "2023", null, null, "1001", false);
        assertEquals("The Glass Orchard (2023)", text(a, R.id.link_title));
        // The status line counts the list rows.
        assertEquals("5 links found", text(a, R.id.link_status));
        List<StreamLink> links = links(a);
        assertEquals(5, links.size());
        // linkType 2 marks a direct link and any other row counts as a torrent; for each kind, the
        // last matching index is kept.
        int direct = -1, torrent = -1;
        for (int i = 0; i < links.size(); i++) {
            StreamLink l = links.get(i);
            assertTrue(l.fileName, l.fileName.startsWith("the.glass.orchard.2023."));
            if (l.linkType == 2) direct = i;
            else torrent = i;
        }
        StreamLink torrentLink = links.get(torrent);
        // A torrent row's URL is a magnet link built from its info hash.
        assertEquals("magnet:?xt=urn:btih:" + torrentLink.hash, torrentLink.url);
        assertTrue(torrentLink.size > 0);
        ListView list = a.findViewById(R.id.link_list);
        View row = list.getAdapter().getView(torrent, null, list);
        assertEquals(torrentLink.quality, ((TextView) row.findViewById(R.id.link_quality)).getText().toString());
        // The size is divided by 102400 and shown with two decimals, so 204800 reads 2.00 GB;
        // Locale.US keeps the decimal point a dot.
        assertEquals(String.format(Locale.US, "%.2f GB", torrentLink.size / 102400d), ((TextView) row.findViewById(R.id.link_size)).getText().toString());
        // The source column joins the scraper name and the link kind with a middle dot.
        assertEquals("TorrentIndex · Torrent", ((TextView) row.findViewById(R.id.link_source)).getText().toString());

        // A torrent needs a debrid service, and every one is behind the licence.
        list.performItemClick(null, torrent, torrent);
        // The click posts its toast, so the looper is idled before reading it; no player is
        // started for the torrent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Torrent links need a debrid service", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // A direct link starts PlaybackActivity at once, passing its URL as VideoUrl along with
        // the Action and Video extras the screen received.
        list.performItemClick(null, direct, direct);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(links.get(direct).url, started.getStringExtra("VideoUrl"));
        assertTrue(started.getStringExtra("VideoUrl").startsWith("https://torrentindex.example/dl/"));
        assertEquals("PlayVideo", started.getStringExtra("Action"));
        assertNotNull(started.getParcelableExtra("Video"));
    }

    @Test
    public void playEpisodeFindsItOrItsSeasonPack() throws Exception {
        assertTrue(Utils.updateScraperScript(SCRIPT));
        LinkResolveActivity a = play("Hollow Creek", "2021", "1", "2", "2006", false);
        // An episode title is the show name plus season and episode padded to two digits (season
        // 1, episode 2 gives S01E02), with no year.
        assertEquals("Hollow Creek S01E02", text(a, R.id.link_title));
        assertEquals(5, links(a).size());
        for (StreamLink l : links(a)) assertTrue(l.fileName, l.fileName.startsWith("hollow.creek.S01E02."));

        // Starwake has season packs only: the fallback finds them.
        a = play("Starwake", "2021", "1", "2", "2003", false);
        // No S01E02 files come back for Starwake, so the search falls back to its season packs:
        // three files named starwake.S01.
        assertEquals(3, links(a).size());
        for (StreamLink l : links(a)) assertTrue(l.fileName, l.fileName.startsWith("starwake.S01."));
    }

    @Test
    public void stopOnFirstFoundStopsAfterFirstResults() throws Exception {
        assertTrue(Utils.updateScraperScript(SCRIPT));
        set(RuntimeEnvironment.getApplication().getString(R.string.stop_on_first_found), true);
        // With stop_on_first_found on, the search stops after the first scraper that returns
        // links, so every row shares the first row's source.
        List<StreamLink> links = links(play("The Glass Orchard", "2023", null, null, "1001", false));
        assertFalse(links.isEmpty());
        for (StreamLink l : links) assertEquals(links.get(0).source, l.source);

        // Nothing under the title: the stored alternative titles are tried until one finds links.
        altTitle("1003", "Méridien de fer");
        // Iron Meridian finds nothing under its own title, so the alternative title stored for id
        // 1003 is searched next, and the files carry that title's name.
        links = links(play("Iron Meridian", "2023", null, null, "1003", false));
        assertFalse(links.isEmpty());
        for (StreamLink l : links) assertTrue(l.fileName, l.fileName.startsWith("meridien.de.fer.2023."));
    }

    static void altTitle(String id, String title) {
        // Inserts one AltTitles row through the content resolver, keyed by the video type movie
        // and the id that play and open pass as tmdbId.
        ContentValues cv = new ContentValues();
        cv.put("altvideoType", "movie");
        cv.put("altTmdbId", id);
        cv.put("altTitle", title);
        RuntimeEnvironment.getApplication().getContentResolver().insert(LibraryContract.AltTitles.CONTENT_URI, cv);
    }

    @Test
    public void fetchAllSearchesAlternativeTitlesToo() throws Exception {
        assertTrue(Utils.updateScraperScript(SCRIPT));
        altTitle("1001", "Der Glasgarten");
        // Without fetch_all the alternative title is not searched, so all five links come from the
        // main title.
        assertEquals(5, links(play("The Glass Orchard", "2023", null, null, "1001", false)).size());

        set(RuntimeEnvironment.getApplication().getString(R.string.fetch_all), true);
        List<StreamLink> links = links(play("The Glass Orchard", "2023", null, null, "1001", false));
        // With fetch_all both titles are searched: five links each, ten in all.
        assertEquals(10, links.size());
        int alt = 0;
        for (StreamLink l : links) if (l.fileName.startsWith("der.glasgarten.2023.")) alt++;
        assertEquals(5, alt);
    }

    /** Opens the link screen of a movie as play does; its service intent is the next one started. */
    static LinkResolveActivity open(String title, String year, String id) {
        // Unlike play, this sets no parentId and leaves the service unrun, so the caller decides
        // when, and on which service instance, the intent is handled.
        VideoItem v = new VideoItem();
        v.videoType = "movie";
        v.tmdbId = id;
        LinkDetails d = new LinkDetails();
        d.videoType = "movie";
        d.title = title;
        d.year = year;
        return Robolectric.buildActivity(LinkResolveActivity.class, new Intent(RuntimeEnvironment.getApplication(), LinkResolveActivity.class)
                .putExtra("Action", "PlayVideo").putExtra("Video", v).putExtra("Video-Details", d)).setup().get();
    }

    static Intent nextService() {
        // Takes the oldest recorded service intent not yet read, so each call must follow the open
        // it belongs to.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Hands the service its next intent, as IntentService does on its worker thread. */
    static void handle(LinkResolveService service, Intent intent) {
        // Calls the protected onHandleIntent by reflection on the existing instance, so the second
        // intent reaches the same service without another create.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
    }

    static void awaitRequest(Intent service) throws InterruptedException {
        // Waits on the key carried by that intent, so two searches in flight can each be awaited
        // separately.
        int key = service.getIntExtra("scraperQueueKey", 0);
        await(() -> WeydGlobals.isDone(key) && WeydGlobals.getRemaining(key) <= 0);
    }

    /** A second title handed to the same service, as Android hands a queued intent, keeps to its own titles. */
    @Test
    public void secondTitleInTheSameServiceSearchesOnlyItsOwnAlternativeTitles() throws Exception {
        assertTrue(Utils.updateScraperScript(SCRIPT));
        set(RuntimeEnvironment.getApplication().getString(R.string.fetch_all), true);
        // An alternative title is stored only for id 1001, so a Frostline screen holding only
        // frostline.2022 files shows the second request used only its own titles.
        altTitle("1001", "Der Glasgarten");
        open("The Glass Orchard", "2023", "1001");
        Intent first = nextService();
        // get keeps the service alive instead of destroying it, so it can take the second intent
        // below.
        LinkResolveService service = Robolectric.buildIntentService(LinkResolveService.class, first).create().handleIntent().get();
        // The first search finishes before the second intent arrives.
        awaitRequest(first);
        LinkResolveActivity a = open("Frostline", "2022", "1009");
        Intent second = nextService();
        handle(service, second);
        awaitRequest(second);
        // Main-looper time lets Frostline's activity refresh its list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5, links(a).size());
        for (StreamLink l : links(a)) assertTrue(l.fileName, l.fileName.startsWith("frostline.2022."));
    }

    /** The first title's delayed Orion request still reports to its own search when a second title comes in. */
    @Test
    public void secondTitleWhileTheFirstIsRunningLeavesEachSearchItsOwn() throws Exception {
        // As in the sign-in test, waits for the start-up licence check to store IsBetaAllowed
        // before the licence is marked valid below.
        await(() -> WeydGlobals.prefs.contains("IsBetaAllowed"));
        // results_delay 1 holds back Orion's answer, so the first search is still running when the
        // second intent is handled.
        WeydGlobals.prefs.edit().putBoolean("license-valid", true).putInt(
                RuntimeEnvironment.getApplication().getString(R.string.results_delay), 1).commit();
        // Signs in against the Orion stub: the first poll is pending and only the second returns
        // 1.
        OrionHelper.authorizeUser();
        OrionHelper.pollAuthorization();
        assertEquals(1, OrionHelper.pollAuthorization());
        assertTrue(Utils.updateScraperScript(SCRIPT));
        LinkResolveActivity a = open("The Glass Orchard", "2023", "1001");
        Intent first = nextService();
        // The first search is not awaited here; the second intent is handed over while it is still
        // running.
        LinkResolveService service = Robolectric.buildIntentService(LinkResolveService.class, first).create().handleIntent().get();
        LinkResolveActivity b = open("Frostline", "2022", "1009");
        Intent second = nextService();
        handle(service, second);
        // Both keys are awaited in turn, and each search counts as done only when its own requests
        // are finished.
        awaitRequest(first);
        awaitRequest(second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Each: the five links of the scrapers and Orion's three.
        assertEquals(8, links(a).size());
        assertEquals(8, links(b).size());
        // No Glass Orchard file may appear on Frostline's screen; the name is lower-cased first so
        // any capitalisation counts.
        for (StreamLink l : links(b)) assertFalse(l.fileName, l.fileName.toLowerCase(Locale.ROOT).contains("glass"));
        // Signs out of Orion at the end, so the sign-in made here does not stay in force after the
        // test.
        OrionHelper.clearOrionSettings();
    }

    @Test
    public void backCancelsTheSearch() throws Exception {
        assertTrue(Utils.updateScraperScript(SCRIPT));
        // back is true, so the activity is sent back before the service handles the search.
        LinkResolveActivity a = play("The Glass Orchard", "2023", null, null, "1001", true);
        assertTrue(a.isFinishing());
        // No link rows are stored under this search's queue key, so the cancelled search saved
        // nothing.
        try (Cursor c = a.getContentResolver().query(LinkContract.Links.CONTENT_URI, null, "queueKey = ?", new String[]{"" + key}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void orionSignInIsRefusedThenRunsBehindTheGate() throws Exception {
        // The orion action asks OauthActivity to start the Orion sign-in, which the licence gate
        // refuses with a dialog.
        Robolectric.buildActivity(OauthActivity.class, new Intent("orion")).setup();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("license is not valid"));

        // Behind the gate, once the refused start-up licence is applied: a code, pending on its
        // first poll, then a token.
        await(() -> WeydGlobals.prefs.contains("IsBetaAllowed"));
        WeydGlobals.prefs.edit().putBoolean("license-valid", true).putInt(
                RuntimeEnvironment.getApplication().getString(R.string.results_delay), 0).commit();
        // authorizeUser returns JSON whose direct field is the sign-in URL, ending in
        // /authenticate/ followed by the code kept in WeydGlobals.
        assertTrue(new org.json.JSONObject(OrionHelper.authorizeUser()).getString("direct").endsWith("/authenticate/" + WeydGlobals.getOrionCode()));
        // The first poll reports pending as 0; the second returns 1 and stores a token.
        assertEquals(0, OrionHelper.pollAuthorization());
        assertEquals(1, OrionHelper.pollAuthorization());
        assertTrue(OrionHelper.getToken().startsWith("orion-token-"));
        assertTrue(WeydGlobals.isOrionEnabled());
        // The account status text starts with the account's e-mail on its own line, followed by
        // the account type.
        assertTrue(OrionHelper.getAccountStatus().startsWith("viewer@example.com\nType: Premium"));

        // Orion's streams come with the scrapers' links.
        assertTrue(Utils.updateScraperScript(SCRIPT));
        int orion = 0;
        // Rows are counted by source, which separates the three Orion rows from the scrapers'
        // links.
        for (StreamLink l : links(play("Hollow Creek", "2021", "1", "2", "2006", false)))
            if (l.source.equals("Orion")) orion++;
        assertEquals(3, orion);

        OrionHelper.clearOrionSettings();
        // Once cleared, the token reads as an empty string and Orion is no longer enabled.
        assertEquals("", OrionHelper.getToken());
        assertFalse(WeydGlobals.isOrionEnabled());
    }
}
