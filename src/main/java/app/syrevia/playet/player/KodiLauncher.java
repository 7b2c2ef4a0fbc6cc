/*
 * Hands the video to Kodi and, when Kodi returns, turns the time spent there into a resume
 * position for the caller.
 */
package app.syrevia.playet.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * Plays "videoUrl" in Kodi (org.xbmc.kodi) and, when Kodi returns, finishes with RESULT_OK and the
 * long extras "videoProgress" and "totalLength". Kodi reports no position, so the progress is the
 * start position ("videoProgress") plus the time spent in Kodi, and the length is 0 (unknown).
 */
public class KodiLauncher extends Activity {

    private static final String KODI = "org.xbmc.kodi";
    private long startedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation Kodi was already started, so only the start time is restored and elapsed
        // time still counts from the first launch.
        if (savedInstanceState != null) {
            startedAt = savedInstanceState.getLong("startedAt");
            return;
        }
        Intent kodi = new Intent(Intent.ACTION_VIEW).setPackage(KODI)
                .setDataAndType(Uri.parse(getIntent().getStringExtra("videoUrl")), "video/*");
        try {
            // elapsedRealtime keeps counting while the device sleeps, so sleep time during
            // playback is added to the progress.
            startedAt = SystemClock.elapsedRealtime();
            startActivityForResult(kodi, 1);
        } catch (Exception e) {
            // With no Kodi activity to handle the intent, finish runs without setResult, so the
            // caller gets RESULT_CANCELED and no extras.
            Toast.makeText(this, "Could not find Kodi", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("startedAt", startedAt);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode and data are ignored. A start of 60000 ms plus 1500000 ms spent in Kodi gives
        // 1560000, even if playback stopped earlier.
        long progress = getIntent().getLongExtra("videoProgress", 0) + SystemClock.elapsedRealtime() - startedAt;
        setResult(RESULT_OK, new Intent().putExtra("videoProgress", progress).putExtra("totalLength", 0L));
        finish();
    }
}
