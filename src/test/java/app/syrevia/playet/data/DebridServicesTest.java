/*
 * Robolectric tests of FetchDebridService and five debrid helpers, run against stubs for each
 * service on StubServer. Setup waits for the start-up licence reply, then marks the licence valid,
 * registers new stubs and saves each service's token. It ends by emptying the debrid table.
 * fetch() runs a service intent the way the cloud screen sends it. table() and rows() turn the
 * table and the parsed lists into strings to compare.
 */
package app.syrevia.playet.data;

import static app.syrevia.playet.ui.DebridCloudTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import app.syrevia.playet.R;
import app.syrevia.playet.WeydGlobals;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AlldebridStub;
import stubs.OffcloudStub;
import stubs.PremiumizeStub;
import stubs.RealDebridStub;
import stubs.StubServer;
import stubs.TorboxStub;

@RunWith(RobolectricTestRunner.class)
public class DebridServicesTest {

    @BeforeClass
    public static void startStandIns() {
        StubServer.start();
    }

    /** Fresh stand-ins, each service signed in with its seed token, behind the licence gate. */
    @Before
    public void signedInBehindTheGate() throws InterruptedException {
        // Waits until the start-up licence reply has written IsBetaAllowed, so the license-valid
        // value on the next line is stored after it.
        await("the start-up licence reply", () -> WeydGlobals.prefs.contains("IsBetaAllowed"));
        WeydGlobals.prefs.edit().putBoolean("license-valid", true).commit();
        StubServer.start().register(RealDebridStub.HOST, new RealDebridStub()).register(PremiumizeStub.HOST, new PremiumizeStub())
                .register(AlldebridStub.HOST, new AlldebridStub()).register(TorboxStub.HOST, new TorboxStub())
                .register(OffcloudStub.HOST, new OffcloudStub());
        assertTrue(RealDebridHelper.saveRdAuth("{\"access_token\":\"rd-test-token\"}"));
        assertTrue(PremiumizeHelper.savePmAuth("{\"access_token\":\"pm-test-token\"}"));
        assertTrue(AlldebridHelper.saveAdAuth("{\"apikey\":\"ad-test-key\"}"));
        // A wrong TorBox key makes saveTbAuth return false, and the right key on the next line
        // returns true.
        assertFalse(TorboxHelper.saveTbAuth("{\"api_key\":\"wrong\"}"));
        assertTrue(TorboxHelper.saveTbAuth("{\"api_key\":\"tb-3f6c2a9e-5d41-4b7a-9c0e-8a1d2f7b6e54\"}"));
        assertTrue(OffcloudHelper.saveOcAuth("{\"api_key\":\"oc-9b2e7d14c06a4f3e8d51a7c2b6f09e3d\"}"));
        // A null selection deletes every row.
        resolver().delete(DebridContract.DebridEntry.CONTENT_URI, null, null);
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Rows as "linkType:name:parentId:status;". */
    static String rows(List<ContentValues> list) {
        StringBuilder b = new StringBuilder();
        // A missing value shows as "null" through string concatenation, as the expected strings
        // rely on.
        for (ContentValues v : list) b.append(v.get("linkType") + ":" + v.get("name") + ":" + v.get("parentId") + ":" + v.get("status") + ";");
        return b.toString();
    }

    static String table() {
        StringBuilder b = new StringBuilder();
        // Ordered by the sequence column, so the names come back in insert order.
        try (Cursor c = resolver().query(DebridContract.DebridEntry.CONTENT_URI, null, null, null, "sequence")) {
            while (c.moveToNext()) b.append(c.getString(c.getColumnIndex("name"))).append(';');
        }
        return b.toString();
    }

    /** Runs a fetch as the cloud screen sends it (TorBox's and Offcloud's gates ask the licence again). */
    static void fetch(String action, int provider) {
        WeydGlobals.prefs.edit().putBoolean("license-valid", true).commit();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FetchDebridService.class).setAction(action)
                .putExtra("provider", provider).putExtra("debridId", "").putExtra("clear-table", 1);
        Robolectric.buildIntentService(FetchDebridService.class, i).create().handleIntent();
    }

    @Test
    public void fetchWritesNothingWithEachServiceSwitchedOff() {
        // This row shows whether a fetch cleared the table. It must remain while every service is
        // off.
        ContentValues kept = new ContentValues();
        kept.put("name", "kept");
        resolver().insert(DebridContract.DebridEntry.CONTENT_URI, kept);
        SharedPreferences.Editor off = WeydGlobals.prefs.edit();
        for (int key : new int[]{R.string.settings_key_real_debrid_enabled, R.string.settings_key_premiumize_enabled,
                R.string.settings_key_alldebrid_enabled, R.string.settings_key_torbox_enabled, R.string.settings_key_off_cloud_enabled})
            off.putBoolean(RuntimeEnvironment.getApplication().getString(key), false);
        off.commit();
        // The provider numbers line up with the switched-off keys above. The later steps show 1 is
        // Real-Debrid and 2 is Premiumize.
        for (int provider : new int[]{1, 2, 3, 4, 6})
            for (String action : new String[]{"torrent", "torrent-list", "download-links"}) {
                fetch(action, provider);
                assertEquals(action + " " + provider, "kept;", table());
            }
        fetch("pm-transfers", 2);
        assertEquals("kept;", table());
        // Switched on, but the service refuses the token: the rows stay too.
        assertTrue(RealDebridHelper.saveRdAuth("{\"access_token\":\"expired\"}"));
        fetch("torrent", 1);
        assertEquals("kept;", table());
        assertTrue(RealDebridHelper.saveRdAuth("{\"access_token\":\"rd-test-token\"}"));
        fetch("torrent", 1);
        // With a valid token the fetch clears the table, and "kept" is replaced by the two torrent
        // names from the stub.
        assertEquals("Big.Buck.Bunny.2008.1080p;Sintel.2010.720p;", table());
    }

    @Test
    public void helpersTurnEachServiceListingIntoRows() throws Exception {
        // subList(1, 2) keeps only the second row of the folder listing.
        assertEquals("Item:Big.Buck.Bunny.2008.1080p.en.srt:301:Ready;", rows(AlldebridHelper.parseTorrentFolderItems("301").subList(1, 2)));
        assertEquals("Download:Tears.of.Steel.2012.mkv:null:Ready;", rows(AlldebridHelper.parseLinkItems()));
        assertEquals("Folder:Big Buck Bunny (2008):null:downloaded;Folder:Sintel S01:null:downloaded;Folder:Tears of Steel (2012):null:downloading;",
                rows(TorboxHelper.parseTorrentFolders()));
        assertEquals("Item:Big.Buck.Bunny.2008.srt:101:downloaded;", rows(TorboxHelper.parseTorrentFolderItems("101").subList(1, 2)));
        // Offcloud: newest first; a request whose name is no video file is a folder.
        assertEquals("Item:Spring.2019.2160p.mkv:null:downloading;Item:Cosmos.Laundromat.2015.720p.mp4:null:downloaded;Folder:Elephants Dream (2006):null:downloaded;",
                rows(OffcloudHelper.parseDebridFolders()));
    }

    /** Alldebrid's hoster check keeps its own cache: the movie history list and its date stay the user's. */
    @Test
    public void alldebridHosterCheckLeavesTheMovieHistoryAlone() {
        List<String> history = new java.util.ArrayList<>(List.of("1001", "1003"));
        // One minute in the future, so the date cannot match one the check itself might set.
        java.util.Date seen = new java.util.Date(System.currentTimeMillis() + 60_000);
        WeydGlobals.setMovieHistoryList(history);
        WeydGlobals.setLastSeenDate(seen);
        assertTrue(AlldebridHelper.isHosterSupported("rapidgator.net"));
        // "1001" is not a supported hoster, and it is also a value in the history list, so the
        // lists must not mix.
        assertFalse(AlldebridHelper.isHosterSupported("1001"));
        assertEquals(List.of("1001", "1003"), WeydGlobals.getMovieHistoryList());
        assertEquals(seen, WeydGlobals.getLastSeenDate());
    }

    @Test
    public void premiumizeLinkFromMagnetIsTheLargestVideo() {
        String sintel = "magnet:?xt=urn:btih:08ada5a7a6183aae1e09d831df6748d566095a10&dn=Sintel";
        // Passing true returns the direct download link of the largest video in the magnet's
        // listing.
        assertEquals("https://cdn.premiumize.me/dl/Isintel5Rm/Sintel.2010.mp4", PremiumizeHelper.getLinkFromMagnet(sintel, 0, true));
        WeydGlobals.prefs.edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.settings_key_premiumize_stream_opt), true).commit();
        // With the stream option on and false passed, the link is the HLS index instead.
        assertEquals("https://cdn.premiumize.me/stream/Isintel5Rm/index.m3u8", PremiumizeHelper.getLinkFromMagnet(sintel, 0, false));
        // Not cached (still downloading), or signed out: no link.
        assertEquals("", PremiumizeHelper.getLinkFromMagnet("magnet:?xt=urn:btih:c9e15763f722f23e98a29decdfae341b98d53056", 0, true));
        // Once signed out, the same cached magnet gives "".
        PremiumizeHelper.logout();
        assertEquals("", PremiumizeHelper.getLinkFromMagnet(sintel, 0, true));
    }
}
