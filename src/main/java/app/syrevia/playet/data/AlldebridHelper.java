/*
 * Java front end for native account, link and torrent calls, with the native library loaded in a
 * static block the first time the class is used. Three parse methods take the JSON array text
 * returned by a private native call and turn each element into a ContentValues row with a shared
 * key set. Two JSON keys are renamed on the way: "link" becomes "links" and "type" becomes
 * "linkType". isHosterSupported keeps the list of supported hosters in static fields and refreshes
 * it from native code once it is three hours old.
 */
package app.syrevia.playet.data;

import android.content.ContentValues;

import androidx.annotation.Keep;


import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and isHosterSupported's two cache fields are shared by all callers in
 * the process.
 */
public class AlldebridHelper {

    @Keep
    public static native void logout();

    @Keep
    public static native String getUser();

    @Keep
    public static native String authorizeUser();

    @Keep
    public static native int pollAuthorization();

    @Keep
    public static native boolean saveAdAuth(String response);

    /**
     * Private, so within this class its JSON array text is read only by parseLinkItems.
     */
    @Keep
    private static native String getLinkItems();

    // Standard Torrents
    @Keep
    private static native String getTorrentFolders();

    /**
     * The id is passed through unchanged from parseTorrentFolderItems.
     */
    @Keep
    private static native String getTorrentFolderItems(String id);

    /**
     * Any element missing one of the required keys makes getString, getLong or getInt throw
     * JSONException, so the call fails as a whole and returns no partial list.
     */
    public static List parseTorrentFolders() throws JSONException {
        List folderList = new ArrayList<>();
        JSONArray AdJSONResponse = new JSONArray(getTorrentFolders());
        for (int i = 0; i < AdJSONResponse.length(); i++){
            JSONObject debridFolder = AdJSONResponse.getJSONObject(i);
            ContentValues fileValue = new ContentValues();
            fileValue.put("debridId", debridFolder.getString("debridId"));
            fileValue.put("name", debridFolder.getString("name"));
            fileValue.put("hash", debridFolder.getString("hash"));
            fileValue.put("size", debridFolder.getLong("size"));
            // Starts at 100, which is kept only when reading progress or size throws inside the
            // try below.
            int progress = 100;
            try {
                // The multiplication is done in long before dividing, so large sizes don't
                // overflow. For example, progress 512 and size 2048 give 512*100/2048 = 25. A size
                // of 0 gives 0 instead of dividing by zero.
                progress = (debridFolder.getLong("size") > 0) ? (int) (debridFolder.getLong("progress")*100/debridFolder.getLong("size")) : 0;
            } catch (Exception ignored) { }
            fileValue.put("progress", progress);
            fileValue.put("status", debridFolder.getString("status"));
            // Stored under "links", the key name every parse method here uses for the "link"
            // field.
            fileValue.put("links", debridFolder.getString("link"));
            fileValue.put("provider", debridFolder.getString("provider"));
            fileValue.put("sequence", debridFolder.getInt("sequence"));
            fileValue.put("linkType", debridFolder.getString("type"));
            folderList.add(fileValue);
        }
        return folderList;
    }

    /**
     * Unlike the folder parser, it adds parentId and copies progress as an int without computing a
     * percentage.
     */
    public static List parseTorrentFolderItems(String debridId) throws JSONException {
        List fileList = new ArrayList<>();
        JSONArray AdJSONResponse = new JSONArray(getTorrentFolderItems(debridId));
        for (int i = 0; i < AdJSONResponse.length(); i++){
            JSONObject debridFolder = AdJSONResponse.getJSONObject(i);
            ContentValues fileValue = new ContentValues();
            fileValue.put("debridId", debridFolder.getString("debridId"));
            fileValue.put("parentId", debridFolder.getString("parentId"));
            fileValue.put("name", debridFolder.getString("name"));
            fileValue.put("hash", debridFolder.getString("hash"));
            fileValue.put("size", debridFolder.getLong("size"));
            fileValue.put("progress", debridFolder.getInt("progress"));
            fileValue.put("status", debridFolder.getString("status"));
            fileValue.put("links", debridFolder.getString("link"));
            fileValue.put("provider", debridFolder.getString("provider"));
            fileValue.put("sequence", debridFolder.getInt("sequence"));
            fileValue.put("linkType", debridFolder.getString("type"));
            fileList.add(fileValue);
        }
        return fileList;
    }

    /**
     * Same key set as the folder parser minus the percentage step: progress is read directly as an
     * int.
     */
    public static List parseLinkItems() throws JSONException {
        List linkList = new ArrayList<>();
        JSONArray AdJSONResponse = new JSONArray(getLinkItems());
        for (int i = 0; i < AdJSONResponse.length(); i++){
            JSONObject debridFolder = AdJSONResponse.getJSONObject(i);
            ContentValues linkValue = new ContentValues();
            linkValue.put("debridId", debridFolder.getString("debridId"));
            linkValue.put("name", debridFolder.getString("name"));
            linkValue.put("hash", debridFolder.getString("hash"));
            linkValue.put("size", debridFolder.getLong("size"));
            linkValue.put("progress", debridFolder.getInt("progress"));
            linkValue.put("status", debridFolder.getString("status"));
            linkValue.put("links", debridFolder.getString("link"));
            linkValue.put("provider", debridFolder.getString("provider"));
            linkValue.put("sequence", debridFolder.getInt("sequence"));
            linkValue.put("linkType", debridFolder.getString("type"));
            linkList.add(linkValue);
        }
        return linkList;
    }

    @Keep
    public static native String deleteLink(String urlLink);

    @Keep
    public static native String getLinkFromMagnet(String id, String hostSetting, String parentId, String deletePref, boolean getBest, boolean getSubs, boolean isTV);

    @Keep
    public static native String getDownloadLink(String id);

    @Keep
    public static native String deleteTorrent(String id);

    @Keep
    public static native String getCachedTorrentBatch(String torrents);

    @Keep
    public static native boolean saveMagnet(String hash);

    /**
     * Its result is parsed as a JSON array of host strings by isHosterSupported.
     */
    @Keep
    private static native String getValidHosters();

    /** The supported hoster list and the time it expires (isHosterSupported's cache). */
    private static List<String> validHosters;
    /**
     * Null until the first successful load. After that it holds the instant the cached list stops
     * being used.
     */
    private static Date validHostersExpiry;

    /**
     * host must not be null, because equals is called on it before the try. The placeholder
     * returns true without touching the cache. Any failure while loading or parsing returns false
     * and leaves both cache fields unchanged, because they are assigned only after the whole array
     * is read.
     */
    public static boolean isHosterSupported(String host) {
        if (host.equals("{{{MAGNET}}}")) {
            return true;
        }
        try {
            // Parse Json only if there is no saved data or the cache (valid for 3 hours) has expired
            List<String> supportedHosterList = validHosters;
            Date cacheDate = validHostersExpiry;
            if (supportedHosterList == null || cacheDate == null
                    || cacheDate.before(new Date(System.currentTimeMillis()))) {
                // API Call
                supportedHosterList = new ArrayList<>();
                JSONArray hosterJSON = new JSONArray(getValidHosters());
                // Add supported Hosters
                for (int i = 0; i < hosterJSON.length(); i++) {
                    supportedHosterList.add(hosterJSON.getString(i));
                }
                // Save the cache
                validHostersExpiry = new Date(System.currentTimeMillis() + (30000 * 60 * 6 ) );
                validHosters = supportedHosterList;
            }
            // An exact, case-sensitive match through String.equals, so host must be given in the
            // same form as the returned names.
            if (supportedHosterList.contains(host)) {
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    static {
        // Runs once, at class initialisation, so the library is loaded before any native method
        // here can be called.
        System.loadLibrary("weyd");
    }
}
