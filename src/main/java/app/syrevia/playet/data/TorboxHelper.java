package app.syrevia.playet.data;

import android.content.ContentValues;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TorBox access through native methods in the weyd library, plus parsers that turn their JSON
 * into ContentValues rows for the debrid table.
 */
public class TorboxHelper {

    static {
        System.loadLibrary("weyd");
    }

    @Keep
    public static native boolean saveTbAuth(String authData);

    @Keep
    public static native void logout();

    @Keep
    private static native String getTorrentFolders();

    @Keep
    private static native String getTorrentFolderItems(String id);

    /**
     * A playable URL for a torrent file, "" when there is none. link is "torrentId/fileId"; a bare
     * file id takes its torrent id from sourceId.
     */
    @Keep
    public static native String requestDownloadLink(String sourceId, String link);

    /**
     * Deletes a torrent from the account.
     */
    @Keep
    public static native boolean deleteLink(String id);

    /**
     * One "Folder" row per torrent. A missing key throws and aborts the whole list.
     */
    public static List parseTorrentFolders() throws JSONException {
        return parse(getTorrentFolders(), false);
    }

    /**
     * One "Item" row per file, with the torrent as parentId.
     */
    public static List parseTorrentFolderItems(String debridId) throws JSONException {
        return parse(getTorrentFolderItems(debridId), true);
    }

    private static List parse(String json, boolean withParent) throws JSONException {
        List dbEntries = new ArrayList();
        JSONArray jsonList = new JSONArray(json);
        for (int i = 0; i < jsonList.length(); i++) {
            JSONObject obj = jsonList.getJSONObject(i);
            ContentValues cv = new ContentValues();
            cv.put("debridId", obj.getString("debridId"));
            if (withParent)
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
}
