/*
 * Shows the action menu for one debrid row and reports the choice back to the activity that
 * launched it. The activity only hosts DebridMenuFragment, which builds its items from the
 * intent's flags and calls back into the activity. Play items finish at once through finishWith,
 * while Delete runs delete on a worker thread that finishes when the calls are done. In both paths
 * the row goes back unchanged in the "debrid" extra.
 */
package app.syrevia.playet.action;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.preference.LeanbackPreferenceFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.syrevia.playet.data.AlldebridHelper;
import app.syrevia.playet.data.OffcloudHelper;
import app.syrevia.playet.data.PremiumizeHelper;
import app.syrevia.playet.data.RealDebridHelper;
import app.syrevia.playet.data.TorboxHelper;
import app.syrevia.playet.data.WatchDataRefresher;

import model.DebridItem;

/**
 * The menu of one debrid cloud row (extras "debrid", "canPlay", "canDelete", "isFolder" and
 * "debridType", the row's watch-progress key). A play choice finishes with result code 5 (default
 * player), 6 Exo, 7 VLC, 8 MX, 9 Kodi or 10 (play with), and the row in "debrid". Delete removes
 * the row from its service here (a folder as a torrent or transfer, any other row as a link or
 * file, by the row's source), drops its watch progress and finishes with RESULT_OK.
 */
public class DebridActionActivity extends FragmentActivity {

    /**
     * The position of each title fixes its result code as 5 plus its index, so reordering this
     * array changes which player each item asks for.
     */
    private static final String[] PLAY_TITLES = {"Play", "Play with ExoPlayer", "Play with VLC", "Play with MX Player",
            "Play with Kodi", "Play with..."};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself; replacing it only when
        // there is no saved state keeps the menu from being built twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new DebridMenuFragment()).commit();
        }
    }

    private void finishWith(int resultCode) {
        // The row from the launching intent goes back with every result, so the caller knows which
        // row the choice applies to.
        setResult(resultCode, new Intent().putExtra("debrid", (DebridItem) getIntent().getParcelableExtra("debrid")));
        finish();
    }

    /**
     * Deletes the row at its service; the reply is not checked (the list is fetched again).
     */
    private void delete() {
        Intent intent = getIntent();
        DebridItem debrid = intent.getParcelableExtra("debrid");
        boolean isFolder = intent.getBooleanExtra("isFolder", false);
        String id = debrid.debridId;
        // The service calls run off the main thread. Every path, including an exception or an
        // unknown source, ends with RESULT_OK.
        new Thread(() -> {
            try {
                String key = intent.getStringExtra("debridType");
                // Watch progress is dropped first, and only when the row has a progress key.
                if (key != null && !key.isEmpty()) {
                    WatchDataRefresher.deleteWatchItem(id, key);
                }
                switch (debrid.source != null ? debrid.source : "") {
                    case "RD":
                        if (isFolder) RealDebridHelper.deleteTorrent(id);
                        else RealDebridHelper.deleteDownloadLink(id);
                        break;
                    case "PM":
                        // A Premiumize row takes one of three calls: a file is deleted as a link,
                        // a finished folder as a torrent, and any other folder as a transfer.
                        if (!isFolder) PremiumizeHelper.deleteDownloadLink(id);
                        else if ("finished".equals(debrid.status)) PremiumizeHelper.deleteTorrent(id);
                        else PremiumizeHelper.deleteTransferLink(id);
                        break;
                    case "AD":
                        if (isFolder) AlldebridHelper.deleteTorrent(id);
                        else AlldebridHelper.deleteLink(id);
                        break;
                    case "TB":
                        // TorBox and Offcloud rows take a single call whatever isFolder says.
                        TorboxHelper.deleteLink(id);
                        break;
                    case "OC":
                        OffcloudHelper.deleteResource(id);
                        break;
                }
            } catch (Exception ignored) {
            }
            // setResult and finish run back on the UI thread.
            runOnUiThread(() -> finishWith(RESULT_OK));
        }).start();
    }

    public static class DebridMenuFragment extends LeanbackPreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            DebridActionActivity activity = (DebridActionActivity) requireActivity();
            Intent intent = activity.getIntent();
            DebridItem debrid = intent.getParcelableExtra("debrid");
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
            // A missing row leaves the title empty instead of failing here.
            screen.setTitle(debrid != null ? debrid.name : "");
            if (intent.getBooleanExtra("canPlay", false)) {
                for (int i = 0; i < PLAY_TITLES.length; i++) {
                    // resultCode is a new local in each iteration, so each lambda keeps its own
                    // code: Play gives 5 and Play with... gives 10.
                    int resultCode = 5 + i;
                    add(screen, PLAY_TITLES[i], p -> {
                        activity.finishWith(resultCode);
                        return true;
                    });
                }
            }
            if (intent.getBooleanExtra("canDelete", false)) {
                add(screen, intent.getBooleanExtra("isFolder", false) ? "Delete Torrent" : "Delete", p -> {
                    // The item is disabled at once, so a second click cannot start another delete
                    // while the thread runs.
                    p.setEnabled(false);
                    Toast.makeText(activity, "Deleting...", Toast.LENGTH_SHORT).show();
                    activity.delete();
                    return true;
                });
            }
            setPreferenceScreen(screen);
        }

        private void add(PreferenceScreen screen, String title, Preference.OnPreferenceClickListener listener) {
            Preference p = new Preference(requireContext());
            p.setTitle(title);
            p.setOnPreferenceClickListener(listener);
            screen.addPreference(p);
        }
    }
}
