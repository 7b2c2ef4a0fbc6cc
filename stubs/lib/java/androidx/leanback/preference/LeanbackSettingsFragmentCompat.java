/*
 * Library stand-in: androidx.leanback:leanback-preference is not served, so this is a small
 * LeanbackSettingsFragmentCompat built on androidx.preference, with the members the app calls.
 */
package androidx.leanback.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Hosts a stack of preference screens: the first comes from onPreferenceStartInitialScreen,
 * each startPreferenceFragment pushes one more, and back returns to the one before.
 */
public abstract class LeanbackSettingsFragmentCompat extends Fragment
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    /** The preference library's id for the pane a preference screen is shown in. */
    private static final int CONTAINER_ID = androidx.preference.R.id.preferences_detail;
    private static final String PREFERENCE_FRAGMENT_TAG = "androidx.leanback.preference.LeanbackSettingsFragment.PREFERENCE_FRAGMENT";

    /** Called once, when the fragment is first created (not when it is restored). */
    public abstract void onPreferenceStartInitialScreen();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This stub returns a bare FrameLayout as the whole screen, while the library inflates its
        // own settings layout here, with its own container for the preference screens.
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setId(CONTAINER_ID);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            onPreferenceStartInitialScreen();
        }
        FragmentManager fragments = getChildFragmentManager();
        OnBackPressedCallback back = new OnBackPressedCallback(fragments.getBackStackEntryCount() > 0) {
            @Override
            public void handleOnBackPressed() {
                fragments.popBackStack();
            }
        };
        fragments.addOnBackStackChangedListener(() -> back.setEnabled(fragments.getBackStackEntryCount() > 0));
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), back);
    }

    /** Shows a preference screen; one already shown is kept on the back stack. */
    public void startPreferenceFragment(Fragment fragment) {
        FragmentManager fragments = getChildFragmentManager();
        if (fragments.findFragmentByTag(PREFERENCE_FRAGMENT_TAG) != null) {
            fragments.beginTransaction().addToBackStack(null)
                    .replace(CONTAINER_ID, fragment, PREFERENCE_FRAGMENT_TAG).commit();
        } else {
            fragments.beginTransaction()
                    .add(CONTAINER_ID, fragment, PREFERENCE_FRAGMENT_TAG).commit();
        }
    }
}
