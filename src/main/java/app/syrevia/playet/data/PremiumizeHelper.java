/*
 * Java side of the Premiumize integration. Native methods from the "weyd" library handle account,
 * file, torrent, link and cache calls. The Java methods turn their JSON into ContentValues rows, a
 * hoster check or a season-pack object. The three parsers share one field mapping and differ only
 * in which native listing they read and in that folder contents also keep parentId. isValidHoster
 * caches the hoster list in WeydGlobals for three hours; LinkResolveService calls it once before
 * scraping.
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

public class PremiumizeHelper {

    static {
        // Must load before any native method is used; if it can't load, class initialization
        // fails.
        System.loadLibrary("weyd");
    }

    @Keep
    public static native boolean savePmAuth(String authData);

    @Keep
    public static native String authorizeUser();

    @Keep
    private static native String getMyFiles();

    @Keep
    public static native String getFolderContents(String id);

    @Keep
    public static native String getDownloadLink(String server, String folderId, String hash, String provider, boolean forceNoProxy);

    @Keep
    public static native String deleteFile(String id);

    @Keep
    public static native String deleteTorrent(String id);

    @Keep
    private static native String getTorrentFolders();

    @Keep
    private static native String getTorrentFolderItems(String id);

    @Keep
    public static native String deleteDownloadLink(String id);

    @Keep
    public static native String deleteTransferLink(String id);

    @Keep
    public static native String clearTransfers();

    @Keep
    public static native void logout();

    @Keep
    public static native String getUser();

    @Keep
    public static native int pollAuthorization();

    @Keep
    public static native String getCachedTorrentSeasonPack(String magnetLink, String title, String season, String episode, boolean force720p, boolean forceJiaRules);

    @Keep
    public static native String getLinkFromMagnet(String magnetLink, int withSubtitles, boolean fileUrlOnly);

    @Keep
    private static native String getValidHosters();

    @Keep
    public static native String getPlayLink(String fileId);

    @Keep
    public static native String getCachedTorrentBatch(String hashList);

    /**
     * Rows for one folder's contents, in native order, including each entry's parentId. The name
     * is kept whole, unlike OffcloudHelper.parseFolderContents. An empty native string is not
     * special-cased, so it fails parsing and throws JSONException.
     */
    public static List parseFolderContents(String folderId) throws JSONException {
        List dbEntries = new ArrayList();

        JSONArray jsonList = new JSONArray(getFolderContents(folderId));
        for (int i = 0; i < jsonList.length(); i++) {
            JSONObject obj = jsonList.getJSONObject(i);
            ContentValues cv = new ContentValues();

            cv.put("debridId", obj.getString("debridId"));
            cv.put("parentId", obj.getString("parentId"));
            cv.put("name", obj.getString("name"));
            cv.put("hash", obj.getString("hash"));
            cv.put("size", obj.getLong("size"));
            cv.put("progress", obj.getInt("progress"));
            cv.put("status", obj.getString("status"));
            cv.put("links", obj.getString("link"));
            cv.put("provider", obj.getString("provider"));
            cv.put("sequence", obj.getInt("sequence"));
            cv.put("linkType", obj.getString("type"));

            dbEntries.add(cv);
        }

        return dbEntries;
    }

    /**
     * Rows for the account's top-level files, without parentId. A missing field in any object
     * throws JSONException, so no partial list is returned.
     */
    public static List parseMyFiles() throws JSONException {
        List dbEntries = new ArrayList();

        JSONArray jsonList = new JSONArray(getMyFiles());

        for (int i = 0; i < jsonList.length(); i++) {
            JSONObject obj = jsonList.getJSONObject(i);
            ContentValues cv = new ContentValues();

            cv.put("debridId", obj.getString("debridId"));
            cv.put("name", obj.getString("name"));
            cv.put("hash", obj.getString("hash"));
            cv.put("size", obj.getLong("size"));
            cv.put("progress", obj.getInt("progress"));
            cv.put("status", obj.getString("status"));
            cv.put("links", obj.getString("link"));
            cv.put("provider", obj.getString("provider"));
            cv.put("sequence", obj.getInt("sequence"));
            cv.put("linkType", obj.getString("type"));

            dbEntries.add(cv);
        }

        return dbEntries;
    }

    /**
     * Rows for the torrent folders, using the same field mapping and error behaviour as
     * parseMyFiles.
     */
    public static List parseTorrentFolders() throws JSONException {
        List dbEntries = new ArrayList();

        JSONArray jsonList = new JSONArray(getTorrentFolders());
        for (int i = 0; i < jsonList.length(); i++) {
            JSONObject obj = jsonList.getJSONObject(i);
            ContentValues cv = new ContentValues();

            cv.put("debridId", obj.getString("debridId"));
            cv.put("name", obj.getString("name"));
            cv.put("hash", obj.getString("hash"));
            cv.put("size", obj.getLong("size"));
            cv.put("progress", obj.getInt("progress"));
            cv.put("status", obj.getString("status"));
            cv.put("links", obj.getString("link"));
            cv.put("provider", obj.getString("provider"));
            cv.put("sequence", obj.getInt("sequence"));
            cv.put("linkType", obj.getString("type"));

            dbEntries.add(cv);
        }

        return dbEntries;
    }

    /**
     * Same check as OffcloudHelper.isValidHoster, but against a separate Premiumize cache in
     * WeydGlobals. "{{{MAGNET}}}" passes, a null or expired list is reloaded, and any failure
     * returns false.
     */
    public static boolean isValidHoster(String id) {

        if (id.equals("{{{MAGNET}}}"))
            return true;

        try {
            List<String> hosterList = WeydGlobals.getPremiumizeHosters();
            Date time = WeydGlobals.getPremiumizeHostersExpiry();
            if (hosterList == null ||
                    time == null ||
                    time.before(new Date(System.currentTimeMillis()))
            ) {
                hosterList = new ArrayList<>();
                JSONArray jsonList = new JSONArray(getValidHosters());
                for (int i = 0; i < jsonList.length(); i++) {
                    hosterList.add(jsonList.getString(i));
                }

                // 10,800,000 ms, so the list is reused for three hours after each reload.
                WeydGlobals.setPremiumizeHostersExpiry(new Date(System.currentTimeMillis() + 60 * 60 * 3 * 1000));
                WeydGlobals.setPremiumizeHosters(hosterList);

            }

            return hosterList.contains(id);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a magnet URI from the info hash (hash "abc" gives "magnet:?xt=urn:btih:abc") and
     * passes the other arguments through positionally. Callers get an empty object instead of an
     * exception, so they must test for keys.
     */
    public static JSONObject getSeasonPackFromMagnet(String hash, String name, String title, String filename, boolean force720p, boolean forceJiaRules) {
        try {
            String linkInfo = getCachedTorrentSeasonPack("magnet:?xt=urn:btih:" + hash, name, title, filename, force720p, forceJiaRules);
            return new JSONObject(linkInfo);
        } catch (Exception e) {
            //on exception return an empty object
            return new JSONObject();
        }
    }
}
