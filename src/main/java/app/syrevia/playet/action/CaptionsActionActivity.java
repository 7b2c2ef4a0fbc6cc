/*
 * Shows a leanback settings screen for choosing a subtitle track, searching Addic7edClient results
 * and changing subtitle style. CaptionsActionActivity hands its extras to
 * CaptionsSettingsFragment, which starts CaptionsTrackListFragment and keeps a reference to it.
 * The track list rebuilds track data from the "Parameters" and "TrackGroupArray" bundles. A row
 * click finishes the activity with a result intent, or opens CaptionsOptionsFragment through the
 * parent, or starts a background search that adds result rows on the main looper. Style changes
 * are written to shared preferences. The host's listener then calls applySubtitleStyle and turns
 * dependent options on or off through trackListFragment and its subtitleFragment, which exists
 * only after the settings row was opened.
 */
package app.syrevia.playet.action;

import androidx.leanback.preference.LeanbackSettingsFragmentCompat;

import com.google.common.collect.ImmutableMap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.widget.RadioButtonPreference;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import model.LinkDetails;
import model.Addic7edSubtitle;

import androidx.media3.exoplayer.source.TrackGroupArray;

import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import subtitles.Addic7edClient;

public class CaptionsActionActivity extends androidx.fragment.app.FragmentActivity {

    /**
     * Bundle the fragments are built from: the launch extras on first start, or the saved state,
     * which onSaveInstanceState fills from this same bundle. This keeps any "addic7ed" list and
     * "videoDetails" across recreation.
     */
    private Bundle intentExtras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Its fragments take arguments, so they are built again below, not restored.
        super.onCreate(null);

        intentExtras = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new CaptionsActionActivity.CaptionsSettingsFragment(intentExtras))
                .commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copies every launch extra so the next onCreate can rebuild the fragments from
        // savedInstanceState alone.
        outState.putAll(intentExtras);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Hides the system bars in immersive mode each time the activity becomes visible; any
            // exception is dropped.
            findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception ignored) {
        }
    }

    /**
     * Host fragment. It opens the track list first, opens the options page for it through
     * startPreferenceFragment, and listens for subtitle style preference changes while resumed.
     */
    public static class CaptionsSettingsFragment extends LeanbackSettingsFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        private final Bundle args;
        private SharedPreferences preferences;
        /**
         * Assigned in onPreferenceStartInitialScreen and used by onSharedPreferenceChanged to turn
         * dependent options on or off. It stays null until that call.
         */
        private CaptionsTrackListFragment trackListFragment;

        public CaptionsSettingsFragment(Bundle args) {
            this.args = args;
        }

        @Override
        public void onPause() {
            WeydGlobals.refreshLicenseAsync();
            super.onPause();
            // preferences is only assigned in onPreferenceStartInitialScreen. Registration is paired with onResume.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            try {
                preferences.registerOnSharedPreferenceChangeListener(this);
            } catch (Exception ignored) {
            }
        }

        @Override
        public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
            return false;
        }

        @Override
        public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
            return false;
        }

        // Shows the track list as the first screen
        @Override
        public void onPreferenceStartInitialScreen() {
            trackListFragment = new CaptionsActionActivity.CaptionsSettingsFragment.CaptionsTrackListFragment(args, this);
            startPreferenceFragment(trackListFragment);
            preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireActivity());
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Each of the seven style keys restyles subtitles through applySubtitleStyle; any
            // other key, or a null key, is ignored.
            if (key != null && (key.equals(getString(R.string.pref_key_mp_font_scale_int))
                    || key.equals(getString(R.string.pref_key_mp_font_weight_int)) ||
                    key.equals(getString(R.string.pref_key_mp_font_spacing)) ||
                    key.equals(getString(R.string.pref_key_mp_subtitle_shadow_padding_int)) ||
                    key.equals(getString(R.string.pref_key_mp_subtitle_bottom_padding_int)) ||
                    key.equals(getString(R.string.pref_key_mp_font_background_int)) ||
                    key.equals(getString(R.string.pref_key_mp_font_shadow_int)))) {
                try {
                    WeydGlobals.getPlaybackFragment().applySubtitleStyle();
                } catch (Exception ignored) {
                }
                // Line padding is allowed only when the spacing value is neither "-999" nor "0".
                // The "-999" default also covers a spacing value that was never stored.
                // setSubtitleEnabled throws while the options page has not been opened, and that
                // exception is dropped.
                if (key.equals(getString(R.string.pref_key_mp_font_spacing))) {
                    String subID = sharedPreferences.getString(getString(R.string.pref_key_mp_font_spacing), "-999");
                    try {
                        trackListFragment.setSubtitleEnabled(getString(R.string.pref_key_mp_subtitle_bottom_padding_int), !subID.equals("-999") && !subID.equals("0"));
                    } catch (Exception ignored) {
                    }
                }
                // The shadow option is allowed only when the background value is neither "-999"
                // nor "0", and a missing value reads as "0". This uses the same rule that
                // onCreatePreferences of CaptionsOptionsFragment applies at start.
                if (key.equals(getString(R.string.pref_key_mp_font_background_int))) {
                    String position = sharedPreferences.getString(getString(R.string.pref_key_mp_font_background_int), "0");
                    try {
                        trackListFragment.setSubtitleEnabled(getString(R.string.pref_key_mp_font_shadow_int), !position.equals("-999") && !position.equals("0"));
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        /**
         * Root page: a row that opens the style options, a "Disabled" radio row, one radio row per
         * text track group, and then either the fetched search results or a button that starts the
         * search.
         */
        public static class CaptionsTrackListFragment extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat {

            private final DefaultTrackSelector.Parameters parameters;
            private final TrackGroupArray trackGroups;
            private final int renderIndex;
            /**
             * Null means no search results are known yet. It is filled from the "addic7ed" arg or
             * by searchAddic7edSubtitles, and the list is sent back in the result intent when set.
             */
            private ArrayList<Addic7edSubtitle> addic7edSubtitles = null;
            /**
             * Needed to build an Addic7edClient. Without it, no search button is shown.
             */
            private final LinkDetails videoDetails;

            /**
             * Created only when the "SUBTITLE_SCREEN" row is clicked; setSubtitleEnabled depends
             * on it.
             */
            private CaptionsOptionsFragment subtitleFragment;
            private final CaptionsActionActivity.CaptionsSettingsFragment parentFragment;

            public CaptionsTrackListFragment(Bundle args, CaptionsActionActivity.CaptionsSettingsFragment fragment) {
                parentFragment = fragment;
                Object argsParameters = args.getParcelable("Parameters");
                Objects.requireNonNull(argsParameters);
                parameters = DefaultTrackSelector.Parameters.fromBundle((Bundle) argsParameters);

                Parcelable parcelableTrackGroups = args.getParcelable("TrackGroupArray");
                Objects.requireNonNull(parcelableTrackGroups);

                trackGroups = TrackGroupArray.fromBundle((Bundle) parcelableTrackGroups);
                renderIndex = args.getInt("RenderIndex", 0);

                // Both extras are optional: without "addic7ed" the list stays null, and without
                // "videoDetails" the search button is left out.
                if (args.containsKey("addic7ed")) {
                    addic7edSubtitles = args.getParcelableArrayList("addic7ed");
                }
                if (args.containsKey("videoDetails"))
                    videoDetails = args.getParcelable("videoDetails");
                else
                    videoDetails = null;
            }

            /**
             * Appends a titled category holding one radio row per search result, keyed "add" plus
             * its index, so a click on the row maps back to that index in addic7edSubtitles. Any
             * exception stops the rest of the build without reporting it.
             */
            private void addAddic7edSubtitles(Context context, PreferenceScreen preferenceScreen) {
                try {
                    PreferenceCategory preferenceCategory = new PreferenceCategory(context);
                    preferenceCategory.setTitle("addic7ed");
                    preferenceScreen.addPreference(preferenceCategory);
                    for (int i = 0; i < addic7edSubtitles.size(); i++) {
                        Addic7edSubtitle sub = addic7edSubtitles.get(i);
                        RadioButtonPreference prefButton = new RadioButtonPreference(context);
                        prefButton.setKey("add" + i);
                        prefButton.setPersistent(false);
                        prefButton.setTitle(sub.title);
                        prefButton.setSummary(sub.summary);
                        preferenceCategory.addPreference(prefButton);
                    }
                    preferenceScreen.addPreference(preferenceCategory);
                } catch (Exception ignored) {
                }
            }

            /**
             * Called on the background thread started from the click handler. A null result means
             * the search failed: the button is turned back with setEnabled/setSelectable(true) so it can be retried.
             * An empty or filled list removes the button.
             */
            private void searchAddic7edSubtitles(Preference subBtn) {
                // Runs the search on the calling thread, which the click handler makes a
                // background one; the result replaces addic7edSubtitles.
                Addic7edClient addic7edProvider = new Addic7edClient(videoDetails);
                addic7edSubtitles = addic7edProvider.search();
                if (addic7edSubtitles == null) {
                    try {
                        subBtn.setEnabled(true);
                        subBtn.setSelectable(true);
                    } catch (Exception ignored) {
                    }
                    Utils.showToast("Error retrieving subtitles. Try again.", Toast.LENGTH_SHORT);
                } else {
                    // Any non-null result removes the search button, so an empty list leaves no
                    // way to search again on this page.
                    getPreferenceManager().getPreferenceScreen().removePreference(subBtn);
                    if (addic7edSubtitles.size() == 0) {
                        Utils.showToast("No subtitles found", Toast.LENGTH_SHORT);
                    } else {
                        PreferenceScreen preferenceScreen = this.getPreferenceManager().getPreferenceScreen();
                        TypedValue typedValue = new TypedValue();
                        requireActivity().getTheme().resolveAttribute(R.attr.preferenceTheme, typedValue, true);
                        Context context = new androidx.appcompat.view.ContextThemeWrapper(requireActivity(), typedValue.resourceId);
                        // The theme and screen are read here, and the rows are added by a task
                        // posted to the main looper.
                        new Handler(Looper.getMainLooper()).post(() -> addAddic7edSubtitles(context, preferenceScreen));
                    }
                }
            }

            /**
             * Passes through to subtitleFragment, which is null until the options page has been
             * opened, so an earlier call throws a NullPointerException.
             */
            public void setSubtitleEnabled(String preferenceKey, boolean enabled) {
                subtitleFragment.setPreferenceEnabled(preferenceKey, enabled);
            }

            @Override
            public boolean onPreferenceTreeClick(Preference preference) {
                // A click that arrives after the fragment has been detached is consumed without
                // doing anything.
                if (getActivity() == null)
                    return true;
                String key = preference.getKey();
                Intent intent = new Intent();
                // A row without a key, such as the "addic7ed" category, is consumed without
                // setting a result.
                if (key == null) {
                    return true;
                }
                if (key.equals("disabled")) {
                    intent.putExtra("isDisabled", true);
                } else if (key.equals("SUBTITLE_SCREEN")) {
                    // The options page is opened by the parent settings fragment and this activity
                    // stays open, so no result is set.
                    subtitleFragment = new CaptionsOptionsFragment(getActivity());
                    parentFragment.startPreferenceFragment(subtitleFragment);
                    return true;
                } else if (key.equals("addic7ed")) {
                    // setEnabled/setSelectable(false) is applied before the search thread starts. A failed search
                    // reverses it.
                    preference.setEnabled(false);
                    preference.setSelectable(false);
                    Toast.makeText(requireActivity(), "Searching for subtitles", Toast.LENGTH_LONG).show();
                    new Thread(() -> {
                        searchAddic7edSubtitles(preference);
                    }).start();
                    return true;
                } else if (key.startsWith("add")) {
                    // This check must come after the "addic7ed" key check, since "addic7ed" also
                    // starts with "add" and parseInt would throw on "ic7ed". For example, "add2"
                    // gives addic7edIndex 2.
                    intent.putExtra("addic7edIndex", Integer.parseInt(key.replace("add", "")));
                } else {
                    // Track rows are keyed "key" plus the group index, so "key1" gives trackNumber
                    // 1.
                    intent.putExtra("trackNumber", Integer.parseInt(key.toLowerCase().replace("key", "")));
                    intent.putExtra("isDisabled", false);
                }
                // The fetched list goes back with the chosen index, so both result keys refer to
                // the same list.
                if (addic7edSubtitles != null)
                    intent.putParcelableArrayListExtra("addic7ed", addic7edSubtitles);
                intent.putExtra("renderIndex", renderIndex);
                // The choice is returned with RESULT_CANCELED, and the activity finishes right
                // away.
                requireActivity().setResult(Activity.RESULT_CANCELED, intent);
                requireActivity().finish();
                return super.onPreferenceTreeClick(preference);
            }

            @Override
            public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                TypedValue typedValue = new TypedValue();
                requireActivity().getTheme().resolveAttribute(R.attr.preferenceTheme, typedValue, true);
                Context context = new androidx.appcompat.view.ContextThemeWrapper(requireActivity(), typedValue.resourceId);
                PreferenceScreen rootScreen = this.getPreferenceManager().createPreferenceScreen(context);
                rootScreen.setTitle("Subtitles");

                setPreferenceScreen(rootScreen);

                // Created as a PreferenceScreen but handled by key in onPreferenceTreeClick, which
                // opens CaptionsOptionsFragment instead.
                Preference settingsPref = this.getPreferenceManager().createPreferenceScreen(context);
                settingsPref.setTitle("SUBTITLE SETTINGS");
                settingsPref.setIcon(R.drawable.icon_settingstab);
                settingsPref.setKey("SUBTITLE_SCREEN");
                rootScreen.addPreference(settingsPref);

                RadioButtonPreference disablePref = new RadioButtonPreference(context);
                disablePref.setTitle("Disabled");
                disablePref.setPersistent(false);
                disablePref.setKey("disabled");
                ImmutableMap overrides = parameters.overrides;
                boolean anySubEnabled = false;
                // anySubEnabled is false at this point, so "Disabled" starts checked. The track
                // loop clears it as soon as any track row is checked.
                disablePref.setChecked(!anySubEnabled);
                rootScreen.addPreference(disablePref);

                // While parameters.getRendererDisabled(renderIndex) is true, no track group is shown checked.
                boolean captionsDisabled = parameters.getRendererDisabled(renderIndex);

                for (int i = 0; i < trackGroups.length; i++) {
                    RadioButtonPreference prefButton = new RadioButtonPreference(context);
                    String preferenceTitle = "";
                    try {
                        // A group whose language is the literal "addic7ed" keeps that text as its
                        // title. Other groups show the display name of their language tag, and a
                        // missing language throws and gives "Unknown".
                        if (Objects.equals(trackGroups.get(i).getFormat(0).language, "addic7ed")) {
                            preferenceTitle = "addic7ed";
                        } else {
                            preferenceTitle = Locale.forLanguageTag(trackGroups.get(i).getFormat(0).language).getDisplayLanguage();
                        }
                    } catch (Exception ignored) {
                        preferenceTitle = "Unknown";
                    }
                    try {
                        // A label containing "sdh" in any case adds " (SDH)". For example,
                        // "English SDH" gives the title "English (SDH)".
                        if (Objects.requireNonNull(trackGroups.get(i).getFormat(0).label).toLowerCase().contains("sdh")) {
                            preferenceTitle += " (SDH)";
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        // For labels of the form "addic7ed - " plus the rest, the rest becomes the
                        // row's summary.
                        if (Objects.requireNonNull(trackGroups.get(i).getFormat(0).label).startsWith("addic7ed - ")) {
                            prefButton.setSummary(Objects.requireNonNull(trackGroups.get(i).getFormat(0).label).replace("addic7ed - ", ""));
                        }
                    } catch (Exception ignored) {
                    }

                    prefButton.setTitle(preferenceTitle);
                    prefButton.setKey("key" + i);
                    prefButton.setPersistent(false);
                    // A row is checked only when the renderer is enabled and the map holds a
                    // non-null override for that exact group. When several groups match, several
                    // rows can be checked.
                    prefButton.setChecked(!captionsDisabled && overrides.size() > 0 && overrides.get(trackGroups.get(i)) != null);
                    if (prefButton.isChecked())
                        disablePref.setChecked(false);

                    rootScreen.addPreference(prefButton);
                }

                // A known result list is shown directly and the search button is left out. The
                // button is offered only when there is no list and videoDetails is set.
                if (addic7edSubtitles != null) {
                    PreferenceCategory preferenceCategory = new PreferenceCategory(requireActivity());
                    preferenceCategory.setTitle("addic7ed");
                    rootScreen.addPreference(preferenceCategory);
                    for (int i = 0; i < addic7edSubtitles.size(); i++) {
                        Addic7edSubtitle sub = addic7edSubtitles.get(i);
                        RadioButtonPreference prefButton = new RadioButtonPreference(context);
                        prefButton.setKey("add" + i);
                        prefButton.setPersistent(false);
                        prefButton.setTitle(sub.title);
                        prefButton.setSummary(sub.summary);
                        preferenceCategory.addPreference(prefButton);
                    }
                } else if (videoDetails != null) {
                    Preference subBtn = new Preference(context);
                    subBtn.setKey("addic7ed");
                    subBtn.setTitle("Search addic7ed");
                    subBtn.setIcon(R.drawable.ic_subtitle_search);
                    rootScreen.addPreference(subBtn);
                }
            }
        }

        /**
         * Page of subtitle style options that are bound to shared preference keys. The host's
         * listener turns the line padding and shadow options on or off here through
         * setPreferenceEnabled.
         */
        public static class CaptionsOptionsFragment extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat {
            private final Activity activity;

            public CaptionsOptionsFragment(Activity activity) {
                this.activity = activity;
            }

            /**
             * Changes nothing when the key has no preference on this page or when the lookup
             * throws.
             */
            public void setPreferenceEnabled(String preferenceKey, boolean enabled) {
                try {
                    Preference pref = findPreference(preferenceKey);
                    if (pref != null) {
                        pref.setEnabled(enabled);
                        pref.setSelectable(enabled);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                TypedValue typedValue = new TypedValue();
                // Uses the activity passed to the constructor, not requireActivity(), to resolve
                // the preference theme.
                activity.getTheme().resolveAttribute(R.attr.preferenceTheme, typedValue, true);
                Context context = new androidx.appcompat.view.ContextThemeWrapper(activity, typedValue.resourceId);
                PreferenceScreen preferenceScreen = this.getPreferenceManager().createPreferenceScreen(context);
                preferenceScreen.setTitle("Options");

                setPreferenceScreen(preferenceScreen);

                ListPreference fontScalePref = new ListPreference(context);
                fontScalePref.setTitle(getString(R.string.pref_title_font_scale));
                fontScalePref.setKey(getString(R.string.pref_key_mp_font_scale_int));
                fontScalePref.setSummary(getString(R.string.pref_summary_font_scale_description));
                fontScalePref.setEntries(getResources().getStringArray(R.array.pref_entries_font_scale_ids));
                fontScalePref.setEntryValues(getResources().getStringArray(R.array.pref_entryValues_font_scale_ids));
                preferenceScreen.addPreference(fontScalePref);

                ListPreference fontWeightPref = new ListPreference(context);
                fontWeightPref.setTitle(getString(R.string.pref_title_font_weight));
                fontWeightPref.setKey(getString(R.string.pref_key_mp_font_weight_int));
                fontWeightPref.setSummary(getString(R.string.pref_summary_font_weight_description));
                fontWeightPref.setEntries(getResources().getStringArray(R.array.pref_entries_font_weight_ids));
                fontWeightPref.setEntryValues(getResources().getStringArray(R.array.pref_entryValues_font_weight_ids));
                preferenceScreen.addPreference(fontWeightPref);

                ListPreference fontBackgroundPref = new ListPreference(context);
                fontBackgroundPref.setTitle(getString(R.string.pref_title_font_background));
                fontBackgroundPref.setKey(getString(R.string.pref_key_mp_font_background_int));
                fontBackgroundPref.setSummary(getString(R.string.pref_summary_font_background_description));
                fontBackgroundPref.setEntries(getResources().getStringArray(R.array.pref_entries_font_background_ids));
                fontBackgroundPref.setEntryValues(getResources().getStringArray(R.array.pref_entryValues_font_background_ids));
                preferenceScreen.addPreference(fontBackgroundPref);

                ListPreference fontShadowPref = new ListPreference(context);
                fontShadowPref.setTitle(getString(R.string.pref_title_font_shadow));
                fontShadowPref.setKey(getString(R.string.pref_key_mp_font_shadow_int));
                fontShadowPref.setSummary(getString(R.string.pref_summary_font_shadow_description));
                fontShadowPref.setEntries(getResources().getStringArray(R.array.pref_entries_font_shadow_ids));
                fontShadowPref.setEntryValues(getResources().getStringArray(R.array.pref_entryValues_font_shadow_ids));
                // The shadow option starts with setEnabled/setSelectable(false) when the background value is "0". It
                // also gets that call if reading the background throws.
                try {
                    if (fontBackgroundPref.getValue().equals("0")) {
                        fontShadowPref.setEnabled(false);
                        fontShadowPref.setSelectable(false);
                    }
                } catch (Exception ignored) {
                    fontShadowPref.setEnabled(false);
                    fontShadowPref.setSelectable(false);
                }
                preferenceScreen.addPreference(fontShadowPref);

                ListPreference fontSpacingPref = new ListPreference(context);
                fontSpacingPref.setTitle(getString(R.string.pref_title_font_spacing));
                fontSpacingPref.setKey(getString(R.string.pref_key_mp_font_spacing));
                fontSpacingPref.setSummary(getString(R.string.pref_summary_font_spacing_description));
                fontSpacingPref.setEntries(getResources().getStringArray(R.array.pref_entries_font_spacing_ids));
                fontSpacingPref.setEntryValues(getResources().getStringArray(R.array.pref_entryValues_font_spacing_ids));
                preferenceScreen.addPreference(fontSpacingPref);

                SeekBarPreference linePaddingPref = new SeekBarPreference(context);
                linePaddingPref.setTitle(getString(R.string.pref_title_line_padding));
                linePaddingPref.setKey(getString(R.string.pref_key_mp_subtitle_bottom_padding_int));
                linePaddingPref.setSummary(getString(R.string.pref_summary_line_padding_description));
                // The value starts at the resource default, with a range of 0 to 100 in steps of
                // 10.
                linePaddingPref.setValue(getResources().getInteger(R.integer.pref_defaultValue_line_padding));
                linePaddingPref.setMax(100);
                linePaddingPref.setMin(0);
                linePaddingPref.setSeekBarIncrement(10);
                try {
                    // Line padding starts with setEnabled/setSelectable(false) for spacing "-999" or "0". This
                    // matches the rule applied on later changes.
                    if (fontSpacingPref.getValue().equals("-999") || fontSpacingPref.getValue().equals("0")) {
                        linePaddingPref.setEnabled(false);
                        linePaddingPref.setSelectable(false);
                    }
                } catch (Exception ignored) {
                }
                preferenceScreen.addPreference(linePaddingPref);

                // Shadow padding has no dependency on other options and is always enabled.
                ListPreference fontShadowPaddingPref = new ListPreference(context);
                fontShadowPaddingPref.setTitle(getString(R.string.pref_title_font_shadow_padding));
                fontShadowPaddingPref.setKey(getString(R.string.pref_key_mp_subtitle_shadow_padding_int));
                fontShadowPaddingPref.setSummary(getString(R.string.pref_summary_font_shadow_padding_description));
                fontShadowPaddingPref.setEntries(getResources().getStringArray(R.array.pref_entries_font_shadow_padding_ids));
                fontShadowPaddingPref.setEntryValues(getResources().getStringArray(R.array.pref_entryValues_font_shadow_padding_ids));
                preferenceScreen.addPreference(fontShadowPaddingPref);
            }
        }
    }

}
