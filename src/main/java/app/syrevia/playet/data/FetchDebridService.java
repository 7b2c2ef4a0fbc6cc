/*
 * Handles intents that each name one debrid listing, picked by the action string and a numeric
 * "provider" extra. Each listing calls one helper's parse method and bulk-inserts the returned
 * rows into DebridContract's content URI. The action is first mapped to an internal code, then to
 * a helper. A branch returns without touching the table when the chosen provider's WeydGlobals
 * enabled flag is off or the provider number has no case. The optional "clear-table" extra empties
 * the table, and it is applied only after the fetch has returned its list.
 */
package app.syrevia.playet.data;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;

import app.syrevia.playet.WeydGlobals;

import java.util.List;

public class FetchDebridService extends IntentService {

    /**
     * The string passed to IntentService names the worker thread that processes intents one at a
     * time.
     */
    public FetchDebridService() {
        super("FetchDebridService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // A missing provider extra selects provider 1.
            int provider = intent.getIntExtra("provider", 1);
            try {
                List<ContentValues> debridList;
                int code = -1;
                // A null action is switched on as the empty string, because switching on a null
                // String would throw. That value, like any other unknown action, keeps code at -1
                // and reaches the default return.
                switch (action != null ? action : "") {
                    case "pm-my-files":
                        code = 1;
                        break;
                    case "pm-transfers":
                        code = 0;
                        break;
                    case "torrent":
                        code = 2;
                        break;
                    case "torrent-list":
                        code = 3;
                        break;
                    case "download-links":
                        code = 4;
                        break;
                }
                switch (code) {
                    // "pm-transfers" always uses PremiumizeHelper, whatever the provider extra
                    // says.
                    case 0:
                        if (!WeydGlobals.isPremiumizeEnabled()) {
                            return;
                        }
                        debridList = PremiumizeHelper.parseTorrentFolders();
                        break;
                    // "pm-my-files" likewise ignores the provider extra.
                    case 1:
                        debridList = PremiumizeHelper.parseMyFiles();
                        break;
                    case 2:
                        // Provider numbers map to helpers as follows: 1 RealDebridHelper, 2
                        // PremiumizeHelper, 3 AlldebridHelper, 4 TorboxHelper, 6 OffcloudHelper.
                        // Any other number, including 5, returns with no change.
                        switch (provider) {
                            case 1:
                                if (!WeydGlobals.isRealDebridEnabled()) {
                                    return;
                                }
                                debridList = RealDebridHelper.parseTorrentFolders();
                                break;
                            case 2:
                                if (!WeydGlobals.isPremiumizeEnabled()) {
                                    return;
                                }
                                debridList = PremiumizeHelper.parseTorrentFolders();
                                break;
                            case 3:
                                if (!WeydGlobals.isAlldebridEnabled()) {
                                    return;
                                }
                                debridList = AlldebridHelper.parseTorrentFolders();
                                break;
                            case 4:
                                if (!WeydGlobals.isTorboxEnabled()) {
                                    return;
                                }
                                debridList = TorboxHelper.parseTorrentFolders();
                                break;
                            case 6:
                                if (!WeydGlobals.isOffCloudEnabled()) {
                                    return;
                                }
                                debridList = OffcloudHelper.parseDebridFolders();
                                break;
                            default:
                                return;
                        }
                        break;
                    case 3:
                        // The same provider table as the "torrent" case. The debridId extra is
                        // passed as-is and is null when absent.
                        switch (provider) {
                            case 1:
                                if (!WeydGlobals.isRealDebridEnabled()) {
                                    return;
                                }
                                debridList = RealDebridHelper.parseTorrentFolderItems(intent.getStringExtra("debridId"));
                                break;
                            case 2:
                                if (!WeydGlobals.isPremiumizeEnabled()) {
                                    return;
                                }
                                debridList = PremiumizeHelper.parseFolderContents(intent.getStringExtra("debridId"));
                                break;
                            case 3:
                                if (!WeydGlobals.isAlldebridEnabled()) {
                                    return;
                                }
                                debridList = AlldebridHelper.parseTorrentFolderItems(intent.getStringExtra("debridId"));
                                break;
                            case 4:
                                if (!WeydGlobals.isTorboxEnabled()) {
                                    return;
                                }
                                debridList = TorboxHelper.parseTorrentFolderItems(intent.getStringExtra("debridId"));
                                break;
                            case 6:
                                if (!WeydGlobals.isOffCloudEnabled()) {
                                    return;
                                }
                                debridList = OffcloudHelper.parseFolderContents(intent.getStringExtra("debridId"));
                                break;
                            default:
                                return;
                        }
                        break;
                    case 4:
                        // Only providers 1 and 3 have link lists. Every other number returns.
                        switch (provider) {
                            case 1:
                                if (!WeydGlobals.isRealDebridEnabled()) {
                                    return;
                                }
                                debridList = RealDebridHelper.parseLinkItems();
                                break;
                            case 3:
                                if (!WeydGlobals.isAlldebridEnabled()) {
                                    return;
                                }
                                debridList = AlldebridHelper.parseLinkItems();
                                break;
                            default:
                                return;
                        }
                        break;
                    default:
                        return;
                }
                // Checked only for presence. Its value is ignored. Because the list was already
                // fetched, a parse exception earlier skips this delete and leaves the old rows in
                // place.
                if (intent.hasExtra("clear-table")) {
                    // The "2=2" condition matches every row, so all providers' rows are removed,
                    // not just the ones being reloaded.
                    getApplicationContext().getContentResolver().delete(DebridContract.DebridEntry.CONTENT_URI, "2=2", null);
                }
                // An empty list produces a zero-length array for bulkInsert.
                ContentValues[] debridArray = new ContentValues[debridList.size()];
                debridArray = debridList.toArray(debridArray);
                getApplicationContext().getContentResolver().bulkInsert(DebridContract.DebridEntry.CONTENT_URI, debridArray);
            } catch (Exception ignored) { }
        }
    }
}
