/*
 * Builds the profile page as a vertical layout: a row of two buttons above a frame that holds a
 * child profile fragment. Each button starts TraktProfileBackupRestoreActionActivity with method 1
 * (backup) or 2 (restore), and a restore passes the saved backup file's text as restoreJson. On
 * first creation, onViewCreated reads the signed-in user from TraktHelper and puts a
 * ProfileActionFragment for that user in the frame. Every time the view is created, it then tells
 * the browse host that the view exists.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.BrowseSupportFragment;

import app.syrevia.playet.R;
import app.syrevia.playet.action.TraktProfileActionActivity;
import app.syrevia.playet.action.TraktProfileBackupRestoreActionActivity;
import app.syrevia.playet.data.TraktHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * The Trakt Profile page: the profile screen of TraktProfileActionActivity (without the profile
 * selector) for the signed-in user, shown inside the home screen under two buttons that back the
 * profiles up or restore them from the saved backup (TraktProfileBackupRestoreActionActivity).
 */
public class ProfileFragment extends Fragment implements BrowseSupportFragment.MainFragmentAdapterProvider {

    /**
     * Lets the enclosing BrowseSupportFragment host this plain Fragment as a main page;
     * getMainFragmentAdapter returns it.
     */
    private final BrowseSupportFragment.MainFragmentAdapter<ProfileFragment> adapter =
            new BrowseSupportFragment.MainFragmentAdapter<>(this);

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        // Only the start edge is padded, using the home page padding dimension.
        page.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.home_page_padding_start), 0, 0, 0);
        LinearLayout buttons = new LinearLayout(page.getContext());
        // Two passes build the two buttons: pass 1 backs up and pass 2 restores.
        for (int method = 1; method <= 2; method++) {
            Button b = new Button(page.getContext());
            b.setText(method == 1 ? R.string.home_profile_backup : R.string.home_profile_restore);
            // The click lambda needs an effectively final copy of the loop counter.
            int m = method;
            // The backup file is read when the button is clicked, so a restore uses the file as it
            // is at that moment; a backup always sends "[]".
            b.setOnClickListener(v -> startActivity(new Intent(getActivity(), TraktProfileBackupRestoreActionActivity.class)
                    .putExtra("method", m).putExtra("restoreJson", m == 1 ? "[]" : backup())));
            buttons.addView(b);
        }
        page.addView(buttons);
        FrameLayout frame = new FrameLayout(page.getContext());
        // The generated id lets onViewCreated name this frame as the target of the child fragment
        // transaction.
        frame.setId(View.generateViewId());
        // Height 0 with weight 1 gives the frame all the height left below the button row.
        page.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return page;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // After a state restore, the child fragment manager already holds the profile fragment, so
        // it is added only on first creation.
        if (savedInstanceState == null) {
            Bundle user = new Bundle();
            // If the user JSON can't be read, the bundle stays partly or fully empty and the
            // profile fragment is still added.
            try {
                JSONObject u = new JSONObject(TraktHelper.getUser());
                user.putString("currentUuid", u.optString("uuid"));
                user.putString("currentUsername", u.optString("username"));
                user.putString("currentProfileUrl", u.optString("profileurl"));
            } catch (Exception ignored) {
            }
            // Child 1 of the page is the frame from onCreateView, and child 0 is the button row,
            // so this depends on the order of the addView calls.
            getChildFragmentManager().beginTransaction()
                    .replace(((ViewGroup) view).getChildAt(1).getId(), new TraktProfileActionActivity.ProfileActionFragment(user))
                    .commit();
        }
        // This runs on every view creation, including after restores, so the browse host always
        // learns that this page's view is ready.
        adapter.getFragmentHost().notifyViewCreated(adapter);
    }

    /** The saved profile backup (filesDir/backups/trakt_profiles.json), "[]" when there is none. */
    private String backup() {
        try {
            // Decoded as UTF-8. Any failure, including a missing file or a detached fragment in
            // requireContext, falls to the catch.
            return new String(Files.readAllBytes(new File(requireContext().getFilesDir(), "backups/trakt_profiles.json").toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "[]";
        }
    }
}
