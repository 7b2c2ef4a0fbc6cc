package fragments;

import android.os.Bundle;
import android.view.View;

import androidx.leanback.app.BrowseSupportFragment;

/**
 * The Calendar/History page: the calendar grid of CalendarActivity (all titles, upcoming) shown
 * inside the home screen.
 */
public class CalendarFragment extends app.syrevia.playet.ui.CalendarFragment
        implements BrowseSupportFragment.MainFragmentAdapterProvider {

    private final BrowseSupportFragment.MainFragmentAdapter<CalendarFragment> adapter =
            new BrowseSupportFragment.MainFragmentAdapter<>(this);

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return adapter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter.getFragmentHost().notifyViewCreated(adapter);
    }
}
