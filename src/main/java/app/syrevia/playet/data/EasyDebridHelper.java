package app.syrevia.playet.data;

import androidx.annotation.Keep;


import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EasyDebridHelper {
    static {
        System.loadLibrary("weyd");
    }

    @Keep
    public static native void logout();

    @Keep
    public static native String getUser();

    @Keep
    public static native boolean saveEdAuth(String response);

    @Keep
    public static native String getDownloadLink(String hash, String episodePack, String fileNum, String seasonEpisode, boolean getBest);

    @Keep
    public static native String getCachedItemSeasonPack(String magnetLink, String type, String season, String episode, boolean getBest);

    /**
     * Never returns null: any failure in the native call or the parse yields an empty JSONObject.
     * The hash is wrapped into a magnet URI before the native call.
     */
    public static JSONObject getCachedSeasonPackJson(String hash, String type, String season, String episode, boolean getBest) {
        try {
            String magnetLink = "magnet:?xt=urn:btih:" + hash;
            return new JSONObject(getCachedItemSeasonPack(magnetLink, type, season, episode, getBest));
        } catch (Exception ignored) { }

        return new JSONObject();
    }

    @Keep
    public static native String getCachedStatusBatch(String torrents);

    @Keep
    private static native String getValidHosters();

    /** The supported hoster list and the time it expires (isHosterSupported's cache). */
    private static List<String> validHosters;
    private static Date validHostersExpiry;

    /**
     * Same 3-hour hoster cache as AlldebridHelper, kept in its own list and expiry date.
     * host must not be null, and the magnet placeholder always passes.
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
            if (supportedHosterList.contains(host)) {
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }
}
