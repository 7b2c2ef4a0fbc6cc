/*
 * Shows a leanback settings screen for picking an audio track and setting a loudness level during
 * playback. AudioActionActivity passes its launch extras, or its saved state, to
 * AudioSettingsFragment, which opens AudioTrackListFragment as the first screen. That fragment
 * rebuilds DefaultTrackSelector.Parameters and a TrackGroupArray from the "Parameters" and
 * "TrackGroupArray" bundles and lists a seek bar plus one radio row per track group. A row click
 * finishes the activity with an intent that carries "trackNumber" or "isDisabled", plus
 * "renderIndex". Moving the seek bar changes a shared preference, and the host fragment's listener
 * then calls applyLoudnessGain on WeydGlobals.getPlaybackFragment().
 */
package app.syrevia.playet.action;

import androidx.leanback.preference.LeanbackSettingsFragmentCompat;

import com.google.common.collect.ImmutableMap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;

import app.syrevia.playet.R;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.widget.RadioButtonPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import androidx.media3.exoplayer.source.TrackGroupArray;

import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

public class AudioActionActivity extends androidx.fragment.app.FragmentActivity {

    /**
     * Bundle the fragments are built from: the launch intent's extras on first start, or the saved
     * state, which onSaveInstanceState fills from this same bundle, so a recreated activity lists
     * the same tracks.
     */
    private Bundle intentExtras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Its fragments take arguments, so they are built again below, not restored.
        super.onCreate(null);

        intentExtras = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new AudioActionActivity.AudioSettingsFragment(intentExtras))
                .commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copies every launch extra, including the "Parameters" and "TrackGroupArray" bundles, so
        // the next onCreate can rebuild the fragments from savedInstanceState alone.
        outState.putAll(intentExtras);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Hides the system bars in immersive mode each time the activity becomes visible; any
            // exception is dropped so the screen still opens.
            findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception ignored) {
        }
    }

    /**
     * Host fragment that opens the track list as its first screen and, while resumed, listens for
     * shared preference changes, acting only on the amplify level key.
     */
    public static class AudioSettingsFragment extends LeanbackSettingsFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        private final Bundle args;
        private SharedPreferences preferences;

        public AudioSettingsFragment(Bundle args) {
            this.args = args;
        }

        @Override
        public void onPause() {
            super.onPause();
            // preferences is only assigned in onPreferenceStartInitialScreen, so the listener is registered in onResume and
            // removed here, pairing with each resume.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Guarded because preferences stays null until onPreferenceStartInitialScreen has run.
            try {
                preferences.registerOnSharedPreferenceChangeListener(this);
            } catch (Exception ignored) {
            }
        }

        @Override
        public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
            // Reports the request as not handled; this host opens no other fragment from a
            // preference.
            return false;
        }

        @Override
        public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
            // Reports the request as not handled; this host opens no nested screen.
            return false;
        }

        // Shows the track list as the first screen
        @Override
        public void onPreferenceStartInitialScreen() {
            startPreferenceFragment(new AudioActionActivity.AudioSettingsFragment.AudioTrackListFragment(args));
            preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireActivity());
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the amplify level key triggers work, and a null key is skipped. Any exception
            // from applyLoudnessGain is dropped so the settings screen keeps running.
            if (key != null && key.equals(getString(R.string.pref_key_mp_audio_amplify_level_int))) {
                try {
                    WeydGlobals.getPlaybackFragment().applyLoudnessGain();
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Single page with the loudness seek bar followed by one radio row per audio track group;
         * all its track state is fixed at construction from the args bundle.
         */
        public static class AudioTrackListFragment extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat {

            private final DefaultTrackSelector.Parameters parameters;
            private final TrackGroupArray trackGroups;
            private final int renderIndex;
            private final int overrideAudioTrack;

            public AudioTrackListFragment(Bundle args) {
                // "Parameters" and "TrackGroupArray" are required: if either is missing,
                // requireNonNull throws here. Each is cast to Bundle and rebuilt with fromBundle.
                Object argsParameters = args.getParcelable("Parameters");
                Objects.requireNonNull(argsParameters);

                parameters = DefaultTrackSelector.Parameters.fromBundle((Bundle) argsParameters);

                Parcelable parcelableTrackGroups = args.getParcelable("TrackGroupArray");
                Objects.requireNonNull(parcelableTrackGroups);

                trackGroups = TrackGroupArray.fromBundle((Bundle) parcelableTrackGroups);
                // renderIndex defaults to 0 and is echoed back in the result. overrideAudioTrack
                // uses getInt's default of 0 and picks the group whose row is moved to the top.
                renderIndex = args.getInt("RenderIndex", 0);

                overrideAudioTrack = args.getInt("overrideAudioTrackDisplay");
            }

            @Override
            public boolean onPreferenceTreeClick(Preference preference) {
                String key = preference.getKey();
                Intent intent = new Intent();
                // Moving the seek bar must not close the screen, so its key returns true before
                // any result intent is set.
                if (key.equals(getString(R.string.pref_key_mp_audio_amplify_level_int))) {
                    return true;
                }
                if (key.equals("disabled")) {
                    intent.putExtra("isDisabled", true);
                } else {
                    // Row keys are "key" plus the group index, so "key3" becomes "3" and then
                    // trackNumber 3.
                    intent.putExtra("trackNumber", Integer.parseInt(key.toLowerCase().replace("key", "")));
                    intent.putExtra("isDisabled", false);
                }
                intent.putExtra("renderIndex", renderIndex);
                // The result intent is set with RESULT_CANCELED and the activity finishes right
                // away, so one click both returns the choice and closes the screen.
                requireActivity().setResult(Activity.RESULT_CANCELED, intent);
                requireActivity().finish();
                return super.onPreferenceTreeClick(preference);
            }

            @Override
            public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                TypedValue typedValue = new TypedValue();
                // Resolves the theme's preferenceTheme attribute and wraps the activity in it, so
                // the rows created in code below use that theme.
                requireActivity().getTheme().resolveAttribute(R.attr.preferenceTheme, typedValue, true);
                Context context = new androidx.appcompat.view.ContextThemeWrapper(requireActivity(), typedValue.resourceId);
                PreferenceScreen preferenceScreen = this.getPreferenceManager().createPreferenceScreen(context);
                preferenceScreen.setTitle("Audio Tracks");

                setPreferenceScreen(preferenceScreen);

                SeekBarPreference seekBarPreference = new SeekBarPreference(context);
                // The maximum is 50 / 2 = 25, in steps of 1. The start value is the saved amplify
                // level, or the resource default when none is stored.
                seekBarPreference.setMax(50 / 2);
                seekBarPreference.setSeekBarIncrement(1);
                seekBarPreference.setTitle(getString(R.string.pref_title_mp_audio_amplify_level));
                seekBarPreference.setDefaultValue(getResources().getInteger(R.integer.pref_defaultValue_mp_audio_amplify_level));
                seekBarPreference.setSummary(getString(R.string.pref_summary_mp_audio_amplify_level_description));
                seekBarPreference.setKey(getString(R.string.pref_key_mp_audio_amplify_level_int));
                seekBarPreference.setValue(WeydGlobals.prefs.getInt(getString(R.string.pref_key_mp_audio_amplify_level_int), getResources().getInteger(R.integer.pref_defaultValue_mp_audio_amplify_level)));
                preferenceScreen.addPreference(seekBarPreference);


                // Raw map keyed by track group. A group with a non-null entry has an active
                // override, and its row starts checked.
                ImmutableMap overrides = parameters.overrides;
                List<Preference> prefList = new ArrayList<>();
                Preference prefEnabled = null;
                // Becomes false only when an overridden group is not overrideAudioTrack. For
                // example, with override entries only for group 0 and overrideAudioTrack 0, it
                // stays true.
                boolean allTracksDisabled = true;
                for (int i = 0; i < trackGroups.length; i++) {
                    RadioButtonPreference prefButton = new RadioButtonPreference(context);
                    String displayLanguage = "";
                    try {
                        // A missing language makes forLanguageTag throw, so displayLanguage stays
                        // empty and the title falls back to "Language Unknown".
                        displayLanguage = Locale.forLanguageTag(trackGroups.get(i).getFormat(0).language).getDisplayLanguage();
                    } catch (Exception ignored) {
                    }
                    if (displayLanguage.isEmpty())
                        displayLanguage = "Language Unknown";
                    String preferenceSummary = "";
                    try {
                        if (!Objects.requireNonNull(trackGroups.get(i).getFormat(0).label).isEmpty()) {
                            preferenceSummary = trackGroups.get(i).getFormat(0).label + "\n";
                        }
                    } catch (Exception ignored) {
                    }

                    // Builds lines such as "Codec: mp4a-latm/mp4a.40.2", "Channels: 2ch" and
                    // "Sample Rate: 48,000 Hz" for mime "audio/mp4a-latm", codecs "mp4a.40.2", 2
                    // channels and 48000 Hz. Any missing part is skipped on its own.
                    preferenceSummary += "Codec: ";
                    // Stays true when there is no mime type, so the codecs string is appended
                    // without a leading "/".
                    boolean isFirst = true;
                    try {
                        preferenceSummary += Objects.requireNonNull(trackGroups.get(i).getFormat(0).sampleMimeType).replace("audio/", "");
                        isFirst = false;
                    } catch (Exception ignored) {
                    }

                    try {
                        if (trackGroups.get(i).getFormat(0).codecs != null) {
                            if (!isFirst) {
                                preferenceSummary += "/";
                            }
                            preferenceSummary += trackGroups.get(i).getFormat(0).codecs;
                        }
                    } catch (Exception ignored) {
                    }
                    preferenceSummary += "\n";
                    try {
                        preferenceSummary += "Channels: " + trackGroups.get(i).getFormat(0).channelCount + "ch\n";
                    } catch (Exception ignored) {
                    }
                    try {
                        preferenceSummary += String.format(Locale.US, "Sample Rate: %,d Hz", trackGroups.get(i).getFormat(0).sampleRate);
                    } catch (Exception ignored) {
                    }

                    prefButton.setSummary(preferenceSummary);
                    prefButton.setTitle(displayLanguage);
                    prefButton.setKey("key" + i);
                    prefButton.setPersistent(false);
                    prefButton.setChecked(false);
                    if (overrides.size() > 0) {
                        if (overrides.get(trackGroups.get(i)) != null) {
                            if (overrideAudioTrack != i) {
                                allTracksDisabled = false;
                            }
                            prefButton.setChecked(true);
                        }
                    }

                    // The overrideAudioTrack row goes to index 0 of prefList and the other rows
                    // keep track order. For example, with 3 groups and overrideAudioTrack 2, the
                    // order is 2, 0, 1.
                    if (overrideAudioTrack == i) {
                        prefList.add(0, prefButton);
                    } else
                        prefList.add(prefButton);
                    if (prefEnabled == null && i == overrideAudioTrack) {
                        prefEnabled = prefButton;
                    }
                }

                for (int i = 0; i < prefList.size(); i++) {
                    RadioButtonPreference pref = (RadioButtonPreference) prefList.get(i);
                    // When allTracksDisabled is still true, every row is reset and only the first
                    // one is checked. That is the overrideAudioTrack row whenever that index is
                    // within trackGroups.
                    if (allTracksDisabled)
                        pref.setChecked(i == 0);
                    preferenceScreen.addPreference(pref);
                }
            }
        }
    }

}
