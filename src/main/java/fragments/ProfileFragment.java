package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.BrowseSupportFragment;

import app.syrevia.playet.action.TraktProfileActionActivity;

/**
 * The Trakt Profile page: the profile screen of TraktProfileActionActivity (without the profile
 * selector) shown inside the home screen.
 */
public class ProfileFragment extends Fragment implements BrowseSupportFragment.MainFragmentAdapterProvider {

    private final BrowseSupportFragment.MainFragmentAdapter<ProfileFragment> adapter =
            new BrowseSupportFragment.MainFragmentAdapter<>(this);

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(View.generateViewId());
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (savedInstanceState == null)
            getChildFragmentManager().beginTransaction()
                    .replace(view.getId(), new TraktProfileActionActivity.ProfileActionFragment(new Bundle()))
                    .commit();
        adapter.getFragmentHost().notifyViewCreated(adapter);
    }
}
