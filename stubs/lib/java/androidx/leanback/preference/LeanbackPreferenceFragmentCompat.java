/*
 * Library stand-in: androidx.leanback:leanback-preference is not served, so this is a small
 * LeanbackPreferenceFragmentCompat built on androidx.preference, with the members the app calls.
 */
package androidx.leanback.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

/**
 * A preference list under a title line. The title is the preference screen's, or what
 * setTitle sets.
 */
public abstract class LeanbackPreferenceFragmentCompat extends PreferenceFragmentCompat {
    private TextView titleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout frame = new LinearLayout(inflater.getContext());
        frame.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(inflater.getContext());
        titleView.setTextAppearance(android.R.style.TextAppearance_Large);
        int padding = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        titleView.setPadding(padding, padding, padding, padding);
        frame.addView(titleView);
        frame.addView(super.onCreateView(inflater, frame, savedInstanceState),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getPreferenceScreen() != null) {
            setTitle(getPreferenceScreen().getTitle());
        }
    }

    public void setTitle(CharSequence title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
