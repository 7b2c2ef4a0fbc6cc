/*
 * Builds a vertical page: a header row of the provider icon and text views, six provider logo
 * buttons and four list buttons, then the superclass's cloud view filling the rest. Each button
 * opens DebridCloudActivity with a provider number and a display type. The page registers with its
 * browse host once its view exists.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.VerticalGridView;

import app.syrevia.playet.R;
import app.syrevia.playet.ui.DebridCloudActivity;
import app.syrevia.playet.ui.DebridCloudFragment;

/**
 * The Cloud page: the debrid cloud rows of DebridCloudActivity (first provider, all items) shown
 * inside the home screen, under the header the cloud screen fills (provider icon and text), one
 * logo button per provider that opens that provider's cloud in DebridCloudActivity, and one
 * button per other list a provider's fetch serves (download links, Premiumize's transfers and files).
 */
public class CloudFragment extends DebridCloudFragment implements BrowseSupportFragment.MainFragmentAdapterProvider {

    /** Logos of providers 1 to 6 (Real-Debrid, Premiumize, AllDebrid, TorBox, EasyDebrid, Offcloud). */
    private static final int[] LOGOS = {R.drawable.logo_realdebrid, R.drawable.logo_premiumize, R.drawable.logo_alldebrid,
            R.drawable.logo_torbox, R.drawable.logo_easydebrid, R.drawable.logo_offcloud};

    /** The other lists: their titles on the cloud screen, then provider and display type of each. */
    private static final int[] LISTS = {R.string.cloud_title_rd_links, R.string.cloud_title_ad_links,
            R.string.cloud_title_pm_transfers, R.string.cloud_title_my_files};
    /**
     * Pairs of provider and display type, index for index with LISTS; the third entry opens
     * provider 2 with display type 4.
     */
    private static final int[][] LIST_OPENS = {{1, 3}, {3, 3}, {2, 4}, {2, 5}};

    private final BrowseSupportFragment.MainFragmentAdapter<CloudFragment> adapter =
            new BrowseSupportFragment.MainFragmentAdapter<>(this);

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.home_page_padding_start), 0, 0, 0);
        LinearLayout header = new LinearLayout(page.getContext());
        // 40 dp in pixels, e.g. 60 at density 1.5, used for the icon and for every logo button.
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        ImageView icon = new ImageView(page.getContext());
        icon.setId(R.id.header_icon);
        header.addView(icon, size, size);
        TextView text = new TextView(page.getContext());
        text.setId(R.id.header_text);
        // Width 0 with weight 1 lets the text take whatever space the icon and buttons leave.
        header.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        for (int i = 0; i < LOGOS.length; i++) {
            ImageButton provider = new ImageButton(page.getContext());
            provider.setImageResource(LOGOS[i]);
            provider.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Logo i opens provider i + 1 with display type 1, so the first logo opens provider 1.
            provider.setOnClickListener(open(i + 1, 1));
            header.addView(provider, size, size);
        }
        for (int i = 0; i < LISTS.length; i++) {
            Button list = new Button(page.getContext());
            list.setText(LISTS[i]);
            list.setOnClickListener(open(LIST_OPENS[i][0], LIST_OPENS[i][1]));
            header.addView(list);
        }
        page.addView(header);
        // Height 0 with weight 1 gives the cloud view all the height below the header.
        page.addView(super.onCreateView(inflater, page, savedInstanceState),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return page;
    }

    private View.OnClickListener open(int debridProvider, int displayType) {
        // The two ints are captured per listener, so each button keeps its own pair.
        return v -> startActivity(new Intent(getActivity(), DebridCloudActivity.class)
                .putExtra("debridProvider", debridProvider).putExtra("displayType", displayType));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes a browse host, since getFragmentHost() is used without a null check.
        adapter.getFragmentHost().notifyViewCreated(adapter);
    }

    public VerticalGridView getVerticalGridView() {
        // requireView throws IllegalStateException when there is no view, and findViewById returns
        // null if the view holds no browse_grid.
        return requireView().findViewById(androidx.leanback.R.id.browse_grid);
    }
}
