/*
 * Wraps native Real-Debrid calls from the weyd library. Account methods are exposed directly,
 * while the private list methods return JSON that parseRows turns into ContentValues rows with a
 * fixed set of keys. isValidHoster keeps the hoster list in WeydGlobals with an expiry time, so
 * repeated checks reuse one native fetch until the expiry passes. The static initializer must load
 * the library before any native method runs.
 */
package app.syrevia.playet.data;

import android.content.ContentValues;

import androidx.annotation.Keep;

import app.syrevia.playet.WeydGlobals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Real-Debrid access through native methods in the weyd library, plus parsers that turn their JSON
 * into ContentValues rows for the debrid table.
 */
public class RealDebridHelper {

    static {
        // Loaded once at class initialization; no native method works before it.
        System.loadLibrary("weyd");
    }

    @Keep
    public static native boolean saveRdAuth(String authData);

    @Keep
    public static native void logout();

    @Keep
    public static native String authorizeUser();

    @Keep
    public static native int pollAuthorization();

    @Keep
    public static native String getDownloadLink(String link);

    @Keep
    public static native String deleteTorrent(String id);

    @Keep
    public static native String deleteDownloadLink(String id);

    @Keep
    private static native String getTorrentFolders();

    @Keep
    private static native String getTorrentFolderItems(String id);

    @Keep
    private static native String getLinkItems();

    @Keep
    private static native String getValidHosters();

    /**
     * One row per torrent. A missing key or an empty response throws JSONException.
     */
    public static List parseTorrentFolders() throws JSONException {
        // parseRows throws JSONException when the text is not a JSON array.
        return parseRows(getTorrentFolders(), false);
    }

    /**
     * One row per file of the torrent, with parentId.
     */
    public static List parseTorrentFolderItems(String debridId) throws JSONException {
        return parseRows(getTorrentFolderItems(debridId), true);
    }

    /**
     * One "Download" row per unrestricted link.
     */
    public static List parseLinkItems() throws JSONException {
        return parseRows(getLinkItems(), false);
    }

    /**
     * The JSON keys "link" and "type" are stored as "links" and "linkType".
     */
    static List parseRows(String json, boolean withParent) throws JSONException {
        // Returns a raw List of ContentValues. Every object must carry all the keys read below,
        // because getString, getLong and getInt throw on a missing key, which aborts the whole
        // list instead of skipping one entry.
        List dbEntries = new ArrayList();
        JSONArray jsonList = new JSONArray(json);
        for (int i = 0; i < jsonList.length(); i++) {
            JSONObject obj = jsonList.getJSONObject(i);
            ContentValues cv = new ContentValues();
            cv.put("debridId", obj.getString("debridId"));
            if (withParent) {
                // parentId is read only for folder items; folder and link rows carry none.
                cv.put("parentId", obj.getString("parentId"));
            }
            cv.put("name", obj.getString("name"));
            cv.put("hash", obj.getString("hash"));
            cv.put("size", obj.getLong("size"));
            cv.put("progress", obj.getInt("progress"));
            cv.put("status", obj.getString("status"));
            cv.put("links", obj.getString("link"));
            cv.put("provider", obj.getString("provider"));
            cv.put("sequence", obj.getInt("sequence"));
            // linkType is stored as whatever string "type" holds.
            cv.put("linkType", obj.getString("type"));
            dbEntries.add(cv);
        }
        return dbEntries;
    }

    /**
     * Hoster check backed by a list cached in WeydGlobals for three hours. Any failure returns
     * false; the magnet placeholder is always accepted.
     */
    public static boolean isValidHoster(String host) {
        // Checked before the cache is touched, so the placeholder is accepted even when the hoster
        // list cannot load.
        if (host.equals("{{{MAGNET}}}"))
            return true;
        try {
            List<String> hosterList = WeydGlobals.getMovieWatchList();
            Date time = WeydGlobals.getLastSyncDate();
            // The stored date is an expiry, not a sync time. The list is refetched when either
            // cached value is missing or the expiry has already passed.
            if (hosterList == null || time == null || time.before(new Date(System.currentTimeMillis()))) {
                hosterList = new ArrayList<>();
                JSONArray jsonList = new JSONArray(getValidHosters());
                for (int i = 0; i < jsonList.length(); i++) {
                    hosterList.add(jsonList.getString(i));
                }
                // Sets the expiry to now plus 10,800,000 ms (3 × 60 × 60 × 1000), which is three
                // hours ahead.
                WeydGlobals.setLastSyncDate(new Date(System.currentTimeMillis() + 60 * 60 * 3 * 1000));
                WeydGlobals.setMovieWatchList(hosterList);
            }
            // Matches the host string exactly and case-sensitively.
            return hosterList.contains(host);
        } catch (Exception e) {
            // A native or JSON error during a refresh lands here before either setter runs, so the
            // previous cache stays as it was.
            return false;
        }
    }
}
