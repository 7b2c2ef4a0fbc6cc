/*
 * Shows a Leanback settings-style menu for rating one video from 0 to 10, then saving or removing
 * that rating through TraktHelper. The activity takes its extras from the intent or from the saved
 * state and hands them to RatingLauncherFragment. That fragment reads VideoType, TmdbId and
 * VideoTitle and opens RatingMenuFragment as its only screen. The menu builds its preferences in
 * code and seeds the seek bar with the current rating. Save, remove and cancel each end the
 * activity.
 */
package app.syrevia.playet.action;

import androidx.leanback.preference.LeanbackSettingsFragmentCompat;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;

import app.syrevia.playet.R;
import app.syrevia.playet.data.TraktHelper;

public class TraktRatingActionActivity extends FragmentActivity {
    /**
     * Holds the three extras the menu reads. On a first start they come from the launching intent.
     * After recreation they come from the bundle written in onSaveInstanceState.
     */
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Its fragments take arguments, so they are built again below, not restored.
        super.onCreate(null);
        if (savedInstanceState == null)
            extras = getIntent().getExtras();
        else
            extras = savedInstanceState;

        TraktRatingActionActivity.RatingLauncherFragment fragment = new TraktRatingActionActivity.RatingLauncherFragment(extras);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copies every extra into the outgoing state, so the savedInstanceState branch in onCreate
        // finds VideoType, TmdbId and VideoTitle again.
        outState.putAll(extras);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Requests immersive fullscreen for the content view. Any exception is caught and dropped,
        // so a failure here does not stop the activity from starting.
        try {
            findViewById(android.R.id.content).setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        } catch (Exception e) {
        }
    }

    public static class RatingLauncherFragment extends LeanbackSettingsFragmentCompat {
        private final Bundle extras;

        public RatingLauncherFragment(Bundle extras) {
            this.extras = extras;
        }

        @Override
        public void onPreferenceStartInitialScreen() {
            // Bundle.getString returns null for an absent key, and such a null is passed into the
            // menu unchanged.
            String videoType = extras.getString("VideoType");
            String tmdbId = extras.getString("TmdbId");
            String videoTitle = extras.getString("VideoTitle");
            startPreferenceFragment(new TraktRatingActionActivity.RatingLauncherFragment.RatingMenuFragment(videoType, tmdbId, videoTitle));
        }

        @Override
        public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
            // Returning false leaves navigation to other fragments unhandled. The rating menu is
            // one flat screen.
            return false;
        }

        @Override
        public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
            // Nested screens are declined the same way.
            return false;
        }

        public static class RatingMenuFragment extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat {
            private final String videoType;
            private final String tmdbId;
            private final String videoTitle;

            public RatingMenuFragment(String videoType, String tmdbId, String videoTitle) {
                this.videoType = videoType;
                this.tmdbId = tmdbId;
                this.videoTitle = videoTitle;
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                try {
                    // If the base setup throws, a toast is shown and the activity is closed rather
                    // than showing a broken menu.
                    super.onCreate(savedInstanceState);
                } catch (Exception e) {
                    Toast.makeText(requireActivity(), "Unable to open Action Menu", Toast.LENGTH_SHORT).show();
                    requireActivity().finish();
                }
            }

            @Override
            public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                TypedValue theme = new TypedValue();
                // Resolves the theme's preferenceTheme attribute. With resolveRefs true,
                // resourceId holds the style that the wrapped context below applies to the
                // preferences built in code.
                requireActivity().getTheme().resolveAttribute(R.attr.preferenceTheme, theme, true);

                Context prefsContext = new androidx.appcompat.view.ContextThemeWrapper(requireActivity(), theme.resourceId);
                PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(prefsContext);
                screen.setTitle("Rate - " + videoTitle);
                setPreferenceScreen(screen);

                SeekBarPreference seekbar = new SeekBarPreference(prefsContext);
                // Range is 0 to 10 in steps of 1. The start value comes from
                // TraktHelper.getRating, and SeekBarPreference clamps it into that range, so a 12
                // would show as 10.
                seekbar.setMax(10);
                seekbar.setMin(0);
                seekbar.setSeekBarIncrement(1);
                seekbar.setTitle(getString(R.string.trakt_rating_seekbar_title));
                seekbar.setValue(TraktHelper.getRating(videoType, tmdbId));
                seekbar.setSummary(getString(R.string.trakt_rating_seekbar_summary));
                seekbar.setKey(getString(R.string.trakt_rating_seekbar_key));
                // Not persistent, so the value lives only in this preference and is read back from
                // it on save.
                seekbar.setPersistent(false);
                screen.addPreference(seekbar);

                Preference saveBtn = new Preference(prefsContext);
                saveBtn.setKey(getString(R.string.trakt_rating_save_key));
                saveBtn.setTitle(getString(R.string.trakt_rating_save_title));
                saveBtn.setPersistent(false);
                screen.addPreference(saveBtn);

                Preference cancelBtn = new Preference(prefsContext);
                cancelBtn.setKey(getString(R.string.trakt_rating_cancel_key));
                cancelBtn.setTitle(getString(R.string.trakt_rating_cancel_title));
                cancelBtn.setPersistent(false);
                screen.addPreference(cancelBtn);

                Preference removeBtn = new Preference(prefsContext);
                removeBtn.setKey(getString(R.string.trakt_rating_remove_key));
                removeBtn.setTitle(getString(R.string.trakt_rating_remove_title));
                removeBtn.setPersistent(false);
                screen.addPreference(removeBtn);
            }

            @Override
            public boolean onPreferenceTreeClick(Preference preference) {
                String key = preference.getKey();
                Toast toast;

                // Keys are compared with the same string resources given to setKey in
                // onCreatePreferences.
                if (key.equals(getString(R.string.trakt_rating_save_key))) {
                    // Looked up by the same string passed to seekbar.setKey above. If no such
                    // preference is found, the save action falls back to removing the rating.
                    SeekBarPreference rating = findPreference(getString(R.string.trakt_rating_seekbar_key));
                    if (rating != null) {
                        // The seek bar position, 0 to 10, goes to addRating unchanged. addRating
                        // and removeRating take tmdbId before videoType, which is the reverse of
                        // getRating's argument order.
                        int ratingValue = rating.getValue();
                        if (TraktHelper.addRating(tmdbId, videoType, ratingValue))
                            toast = Toast.makeText(getContext(), "Rating Saved", Toast.LENGTH_SHORT);
                        else
                            toast = Toast.makeText(getContext(), "Could Not Save Rating", Toast.LENGTH_SHORT);
                    } else {
                        if (TraktHelper.removeRating(tmdbId, videoType))
                            toast = Toast.makeText(getContext(), "Rating Removed", Toast.LENGTH_SHORT);
                        else
                            toast = Toast.makeText(getContext(), "Could Not Remove Rating", Toast.LENGTH_SHORT);
                    }

                    // The result toast is shown before the activity closes, so the message still
                    // appears over the screen beneath.
                    toast.show();
                    requireActivity().finish();

                } else if (key.equals(getString(R.string.trakt_rating_remove_key))) {
                    if (TraktHelper.removeRating(tmdbId, videoType))
                        toast = Toast.makeText(getContext(), "Rating Removed", Toast.LENGTH_SHORT);
                    else
                        toast = Toast.makeText(getContext(), "Could Not Remove Rating", Toast.LENGTH_SHORT);

                    toast.show();
                    requireActivity().finish();

                } else if (key.equals(getString(R.string.trakt_rating_cancel_key))) {
                    requireActivity().finish();
                    requireActivity().finish();

                } else
                    return super.onPreferenceTreeClick(preference);

                // Handled keys also reach the base handler after the activity has been asked to
                // finish.
                return super.onPreferenceTreeClick(preference);
            }
        }
    }
}
