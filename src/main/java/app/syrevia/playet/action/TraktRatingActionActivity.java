package app.syrevia.playet.action;

import T.l_2;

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

import app.syrevia.playet.data.TraktHelper;

/**
 * Hosts the rating screen for one title. What it acts on comes only from the "VideoType", "TmdbId"
 * and "VideoTitle" extras.
 */
public class TraktRatingActionActivity extends FragmentActivity {
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first launch the intent extras are used. After recreation the saved bundle is used
        // instead, and it holds the same keys because onSaveInstanceState copies them in.
        if (savedInstanceState == null)
            extras = getIntent().getExtras();
        else
            extras = savedInstanceState;

        TraktRatingActionActivity.RatingLauncherFragment fragment = new TraktRatingActionActivity.RatingLauncherFragment(extras);

        r()
                .m()
                .o(android.R.id.content, fragment)
                .i();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copies the launch extras into the saved state so the keys are still there when the
        // activity is recreated.
        outState.putAll(extras);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Hides the system bars. Any failure is ignored so the screen still opens.
            findViewById(android.R.id.content).setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        } catch (Exception e) {
        }
    }

    public static class RatingLauncherFragment extends l_2 {
        private final Bundle extras;

        public RatingLauncherFragment(Bundle extras) {
            this.extras = extras;
        }

        @Override
        public void k2() {
            String videoType = extras.getString("VideoType");
            String tmdbId = extras.getString("TmdbId");
            String videoTitle = extras.getString("VideoTitle");
            l2(new TraktRatingActionActivity.RatingLauncherFragment.RatingMenuFragment(videoType, tmdbId, videoTitle));
        }

        @Override
        public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
            // Returning false means nested fragment and screen navigation is not handled here.
            return false;
        }

        @Override
        public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
            return false;
        }

        public static class RatingMenuFragment extends T.i_2 {
            private final String videoType;
            private final String tmdbId;
            private final String videoTitle;

            public RatingMenuFragment(String videoType, String tmdbId, String videoTitle) {
                this.videoType = videoType;
                this.tmdbId = tmdbId;
                this.videoTitle = videoTitle;
            }

            @Override
            public void H0(Bundle savedInstanceState) {
                try {
                    super.H0(savedInstanceState);
                } catch (Exception e) {
                    // If the base setup throws, the user gets a toast and the host activity closes
                    // instead of crashing.
                    Toast.makeText(K1(), "Unable to open Action Menu", Toast.LENGTH_SHORT).show();
                    K1().finish();
                }
            }

            @Override
            public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                TypedValue theme = new TypedValue();
                // Passing true resolves attribute references down to a final resource id. That id
                // styles every preference built below through prefsContext.
                K1().getTheme().resolveAttribute(2130969050, theme, true);

                Context prefsContext = new k.d_2(K1(), theme.resourceId);
                PreferenceScreen screen = n2().a(prefsContext);
                // String concatenation shows "null" if the VideoTitle extra was missing.
                screen.N0("Rate - " + videoTitle);
                setPreferenceScreen(screen);

                // Items are appended in this order: rating bar, save, cancel, remove.
                SeekBarPreference seekbar = new SeekBarPreference(prefsContext);
                seekbar.W0(10);
                seekbar.X0(0);
                seekbar.Y0(1);
                seekbar.N0(getString(2131887267));
                // The current rating for this title is read from TraktHelper each time the screen
                // is built.
                seekbar.Z0(TraktHelper.getRating(videoType, tmdbId));
                seekbar.K0(getString(2131887268));
                seekbar.A0(getString(2131887263));
                seekbar.G0(false);
                screen.W0(seekbar);

                Preference saveBtn = new Preference(prefsContext);
                saveBtn.A0(getString(2131887262));
                saveBtn.N0(getString(2131887266));
                saveBtn.G0(false);
                screen.W0(saveBtn);

                Preference cancelBtn = new Preference(prefsContext);
                cancelBtn.A0(getString(2131887260));
                cancelBtn.N0(getString(2131887264));
                cancelBtn.G0(false);
                screen.W0(cancelBtn);

                Preference removeBtn = new Preference(prefsContext);
                removeBtn.A0(getString(2131887261));
                removeBtn.N0(getString(2131887265));
                removeBtn.G0(false);
                screen.W0(removeBtn);
            }

            @Override
            public boolean onPreferenceTreeClick(Preference preference) {
                String key = preference.w();
                Toast toast;

                if (key.equals(getString(2131887262))) {
                    // Looked up by the same string passed to seekbar.A0 above. If no such
                    // preference is found, the save action falls back to removing the rating.
                    SeekBarPreference rating = findPreference(getString(2131887263));
                    if (rating != null) {
                        int ratingValue = rating.V0();
                        if (TraktHelper.addRating(videoType, tmdbId, ratingValue))
                            toast = Toast.makeText(K(), "Rating Saved", Toast.LENGTH_SHORT);
                        else
                            toast = Toast.makeText(K(), "Could Not Save Rating", Toast.LENGTH_SHORT);
                    } else {
                        if (TraktHelper.removeRating(videoType, tmdbId))
                            toast = Toast.makeText(K(), "Rating Removed", Toast.LENGTH_SHORT);
                        else
                            toast = Toast.makeText(K(), "Could Not Remove Rating", Toast.LENGTH_SHORT);
                    }

                    toast.show();
                    // Each handled branch closes the activity once its toast is shown.
                    K1().finish();

                } else if (key.equals(getString(2131887261))) {
                    if (TraktHelper.removeRating(videoType, tmdbId))
                        toast = Toast.makeText(K(), "Rating Removed", Toast.LENGTH_SHORT);
                    else
                        toast = Toast.makeText(K(), "Could Not Remove Rating", Toast.LENGTH_SHORT);

                    toast.show();
                    K1().finish();

                } else if (key.equals(getString(2131887260))) {
                    K1().finish();
                    K1().finish();

                } else
                    return super.onPreferenceTreeClick(preference);

                return super.onPreferenceTreeClick(preference);
            }
        }
    }
}
