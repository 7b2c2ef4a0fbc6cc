/*
 * Hosts a tree of preference screens built from one XML resource, each opened as its own Screen
 * fragment whose root argument picks the subtree. It can also be a page of a BrowseSupportFragment
 * through its MainFragmentAdapter. Two static helpers write every stored setting into a
 * timestamped JSON file and read such a file back into the preferences.
 */
package app.syrevia.playet.ui;

import android.os.Bundle;
import android.view.View;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.preference.LeanbackPreferenceFragmentCompat;
import androidx.leanback.preference.LeanbackSettingsFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;

/**
 * The settings (R.xml.weyd_settings): SettingsActivity's content and the home screen's Settings
 * page. The first screen lists the categories; each opens as its own screen, and back returns.
 */
public class SettingsFragment extends LeanbackSettingsFragmentCompat
        implements BrowseSupportFragment.MainFragmentAdapterProvider {

    /**
     * Lets a BrowseSupportFragment show this fragment as one of its pages.
     */
    private final BrowseSupportFragment.MainFragmentAdapter<SettingsFragment> adapter =
            new BrowseSupportFragment.MainFragmentAdapter<>(this);

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps a host theme's own dialog theme; the home screen's has none.
        requireActivity().getTheme().applyStyle(R.style.SettingsDialogs, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the home screen is a browse host; SettingsActivity has none to tell.
        if (adapter.getFragmentHost() != null) {
            view.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.home_page_padding_start), 0, 0, 0);
            adapter.getFragmentHost().notifyViewCreated(adapter);
        }
    }

    @Override
    public void onPreferenceStartInitialScreen() {
        // A null root key makes the Screen show the resource's top screen.
        startPreferenceFragment(screen(null));
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // Opens the nested screen by its key as a new Screen and returns true, so the click counts
        // as handled.
        startPreferenceFragment(screen(pref.getKey()));
        return true;
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Returning false reports that a preference naming a fragment is not handled here.
        return false;
    }

    private static Screen screen(String rootKey) {
        Screen screen = new Screen();
        Bundle args = new Bundle();
        // PreferenceFragmentCompat hands this argument to onCreatePreferences as rootKey.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey);
        screen.setArguments(args);
        return screen;
    }

    /**
     * Restore the settings from a backup written by backupSettings; each value keeps its type.
     * @return Whether the backup was read and written
     */
    public static boolean restoreSettings(File backup) {
        try {
            // Reads the whole file as UTF-8 text; any failure, from a missing file to bad JSON or
            // a failed restore, ends in false rather than an exception.
            String json = new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8);
            Utils.restorePreferences(Utils.jsonToMap(new JSONObject(json)), true);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Write every setting, as JSON, into a new file in the folder.
     * @return The backup's file name
     */
    public static String backupSettings(File folder) throws IOException {
        // The name holds the current time in milliseconds. Files.write with no options creates the
        // file or truncates one of the same name, and an IOException goes to the caller.
        String name = "settings-" + System.currentTimeMillis() + ".json";
        Files.write(new File(folder, name).toPath(),
                Utils.mapToJson(WeydGlobals.prefs.getAll()).toString().getBytes(StandardCharsets.UTF_8));
        return name;
    }

    /**
     * One screen of the tree: the root, or the category whose key is the root argument.
     */
    public static class Screen extends LeanbackPreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // A root key absent from the resource makes setPreferencesFromResource throw
            // IllegalArgumentException.
            setPreferencesFromResource(R.xml.weyd_settings, rootKey);
        }
    }
}
