/*
 * Java side of the Offcloud integration. Account, folder, link and cache calls are native methods
 * from the "weyd" library, which is loaded when the class initializes. The Java methods turn the
 * native JSON strings into ContentValues rows or a hoster check. Both parsers map each array
 * object onto the same column names, such as debridId, links and linkType. isValidHoster keeps the
 * hoster list in WeydGlobals for three hours and reloads it through getValidHosters when it is
 * missing or expired.
 */
package app.syrevia.playet.data;

import android.content.ContentValues;

import androidx.annotation.Keep;

import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffcloudHelper {

    static {
        // Loaded before any native method here can run; if the library can't load, class
        // initialization fails.
        System.loadLibrary("weyd");
    }

    /**
     * Keep stops code shrinking from removing or renaming these methods, whose names the native
     * library binds to.
     */
    @Keep
    public static native boolean saveFile(String authData);

    @Keep
    public static native boolean saveOcAuth(String authData);

    @Keep
    private static native String getDebridFolderList();

    @Keep
    public static native boolean deleteResource(String hash);

    @Keep
    public static native void logout();

    @Keep
    public static native String getUser();

    @Keep
    public static native String getFolderContents(String id);

    @Keep
    public static native String getDownloadLink(String server, String folderId, String hash, String provider, boolean forceNoProxy);

    @Keep
    public static native String getCachedStatusBatch(String hashList);

    /**
     * Turns one folder's native listing into rows in array order. An empty string gives an empty
     * list, while malformed JSON or a missing field throws JSONException to the caller.
     */
    public static List parseFolderContents(String folderId) throws JSONException {
        List dbEntries = new ArrayList();

        String json = getFolderContents(folderId);
        if (json.isEmpty())
            return dbEntries;
        JSONArray jsonList = new JSONArray(json);

        for (int i = 0; i < jsonList.length(); i++) {
            JSONObject obj = jsonList.getJSONObject(i);
            ContentValues cv = new ContentValues();
            String[] fullName = obj.getString("name").split("/");
            // Only the last path segment is stored, so "Show/S01/ep1.mkv" becomes "ep1.mkv".
            String name = fullName[fullName.length - 1];

            cv.put("debridId", obj.getString("debridId"));
            cv.put("parentId", obj.getString("parentId"));
            cv.put("name", name);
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
     * Builds the top-level list by walking the array backwards, so the last native entry becomes
     * the first row. The name is stored whole, unlike parseFolderContents.
     */
    public static List parseDebridFolders() throws JSONException {
        List dbEntries = new ArrayList();

        String json = getDebridFolderList();
        if (json.isEmpty())
            return dbEntries;
        JSONArray jsonList = new JSONArray(json);
        for (int i = jsonList.length() - 1; i >= 0; i--) {
            JSONObject obj = jsonList.getJSONObject(i);
            ContentValues cv = new ContentValues();
            int progress;

            String status = obj.getString("status");
            // Only downloading entries get a computed percentage: 250 of 1000 bytes gives 25. A
            // size of 0 gives 0, a read error gives 100, and every other status counts as 100.
            if (status.equals("downloading")) {
                try {
                    if (obj.getLong("size") > 0) {
                        progress = (int) ((obj.getLong("progress") * 100) / obj.getLong("size"));
                    } else {
                        progress = 0;
                    }
                } catch (Exception e) {
                    progress = 100;
                }
            } else {
                progress = 100;
            }

            // Canceled entries are stored with status "error".
            if (status.equals("canceled"))
                status = "error";

            // entries that are not video files are listed as folders
            if (!Utils.isVideoFormat(obj.getString("name"), false))
                obj.put("type", "Folder");

            cv.put("debridId", obj.getString("debridId"));
            cv.put("name", obj.getString("name"));
            cv.put("hash", obj.getString("hash"));
            cv.put("size", obj.getLong("size"));
            cv.put("progress", progress);
            cv.put("status", status);
            cv.put("links", obj.getString("link"));
            cv.put("provider", obj.getString("provider"));
            cv.put("sequence", obj.getInt("sequence"));
            cv.put("linkType", obj.getString("type"));

            dbEntries.add(cv);
        }

        return dbEntries;
    }

    @Keep
    private static native String getValidHosters();

    /**
     * The literal id "{{{MAGNET}}}" passes without a lookup. Otherwise the list is reloaded when
     * it or its expiry is null, or the expiry has passed. Any failure, including native output
     * that isn't a JSON array, returns false.
     */
    public static boolean isValidHoster(String id) {

        if (id.equals("{{{MAGNET}}}"))
            return true;

        try {
            List<String> hosterList = WeydGlobals.getOffcloudHosters();
            Date time = WeydGlobals.getOffcloudHostersExpiry();
            if (hosterList == null || time == null || time.before(new Date(System.currentTimeMillis()))) {
                hosterList = new ArrayList<>();
                JSONArray jsonList = new JSONArray(getValidHosters());
                for (int i = 0; i < jsonList.length(); i++) {
                    hosterList.add(jsonList.getString(i));
                }

                // 60*60*3*1000 is 10,800,000 ms, so the cached list is trusted for three hours
                // from the reload.
                WeydGlobals.setOffcloudHostersExpiry(new Date(System.currentTimeMillis() + 60 * 60 * 3 * 1000));
                WeydGlobals.setOffcloudHosters(hosterList);
            }

            return hosterList.contains(id);
        } catch (Exception e) {
            return false;
        }
    }
}
