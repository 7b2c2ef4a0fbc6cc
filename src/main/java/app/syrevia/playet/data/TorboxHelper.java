/*
 * Wraps native TorBox calls from the weyd library and reuses RealDebridHelper.parseRows. TorBox
 * folder JSON therefore needs the same keys as Real-Debrid's to become debrid rows, and one
 * incomplete entry fails its list. The class loads the library in its own static block, so its
 * native methods work whether or not RealDebridHelper has been initialized.
 */
package app.syrevia.playet.data;

import androidx.annotation.Keep;

import java.util.List;

import org.json.JSONException;

/**
 * TorBox access through native methods in the weyd library, plus parsers that turn their JSON
 * into ContentValues rows for the debrid table (the row shape RealDebridHelper.parseRows reads).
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
        return RealDebridHelper.parseRows(getTorrentFolders(), false);
    }

    /**
     * One "Item" row per file, with the torrent as parentId.
     */
    public static List parseTorrentFolderItems(String debridId) throws JSONException {
        // withParent is true, so each entry must also carry parentId.
        return RealDebridHelper.parseRows(getTorrentFolderItems(debridId), true);
    }
}
