/*
 * Asks the update server for the APK of the current release channel, saves it under the cache
 * directory, and starts the installer on it through a content URI. When the download fails, the
 * call returns without doing anything else.
 */
package update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;

/**
 * Downloads the newer release from the app's own server and hands it to the package installer.
 */
public class AppUpdater {

    /**
     * Download the APK of the current release channel into the cache and open it with the
     * installer. Blocks: call it on a worker thread.
     */
    public static void downloadUpdate() {
        Context context = WeydGlobals.getAppContext();
        File apk = new File(context.getCacheDir(), "updates/playet.apk");
        if (!Utils.downloadFile("https://api.syrevia.app/playet/v1/update?channel=" + Uri.encode(WeydGlobals.getReleaseChannel()), null, apk)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The same FileProvider that serves downloaded subtitles.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", apk), "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI. NEW_TASK is needed because the
        // application context starts the activity from outside any activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
