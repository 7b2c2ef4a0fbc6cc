/*
 * Wraps the calendar grid of its superclass in a frame with a bar of buttons above it, and
 * registers as a browse page so the home screen can host it. The loader selects preview rows of
 * calendar type 1. A cursor with rows goes to the superclass, while an empty one triggers a single
 * request for the preview to be rebuilt.
 */
package fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.syrevia.playet.R;
import app.syrevia.playet.data.CalendarBuilderService;
import app.syrevia.playet.data.CalendarContract;
import app.syrevia.playet.ui.CalendarActivity;

/**
 * The Calendar/History page: the preview of the user's calendar (the calendarPreview rows of
 * type 1, which the Trakt sync refreshes) in the calendar grid, under a bar holding the page
 * title, one button per calendar type that opens it in CalendarActivity, and the date label.
 */
public class CalendarFragment extends app.syrevia.playet.ui.CalendarFragment
        implements BrowseSupportFragment.MainFragmentAdapterProvider {

    /**
     * Button order gives the calendarType extra as index plus one, so the first title sends 1 and
     * the last sends 5.
     */
    private static final int[] TYPES = {R.string.title_calendar_latest, R.string.title_calendar_upcoming,
            R.string.title_calendar_inlibrary, R.string.title_calendar_files, R.string.title_calendar_queue};

    private final BrowseSupportFragment.MainFragmentAdapter<CalendarFragment> adapter =
            new BrowseSupportFragment.MainFragmentAdapter<>(this);
    /**
     * Kept per fragment instance, so a new instance may ask the service again.
     */
    private boolean previewRequested = false;

    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return adapter;
    }

    /** The bar comes first, so the grid finds its title before the grid's own title view. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setPaddingRelative(getResources().getDimensionPixelSize(R.dimen.home_page_padding_start), 0, 0, 0);
        LinearLayout bar = new LinearLayout(frame.getContext());
        TextView title = new TextView(frame.getContext());
        title.setId(R.id.browse_title_group);
        // setTextSize with a bare number uses scaled pixels.
        title.setTextSize(22);
        bar.addView(title);
        for (int i = 0; i < TYPES.length; i++) {
            Button type = new Button(frame.getContext());
            type.setText(TYPES[i]);
            // A per-iteration copy, since the lambda cannot capture the changing i; the third
            // button (i = 2) opens type 3.
            int calendarType = i + 1;
            type.setOnClickListener(v -> startActivity(new Intent(getActivity(), CalendarActivity.class)
                    .putExtra("calendarType", calendarType)));
            bar.addView(type);
        }
        TextView date = new TextView(frame.getContext());
        date.setId(R.id.date_label);
        bar.addView(date);
        frame.addView(bar);
        // The frame is passed only as the container; the returned grid is added explicitly below.
        View grid = super.onCreateView(inflater, frame, savedInstanceState);
        FrameLayout.LayoutParams below = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 56 dp in pixels, e.g. 112 at density 2.0. The grid is added last, so it is drawn over
        // the bar, while this margin keeps it below the bar on screen.
        below.topMargin = (int) (56 * getResources().getDisplayMetrics().density);
        frame.addView(grid, below);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes a browse host, since getFragmentHost() is used without a null check; the host
        // learns that the page's view exists.
        adapter.getFragmentHost().notifyViewCreated(adapter);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Selects rows of calendar type 1, sorted by air date, then air time, season and episode.
        return new CursorLoader(requireContext(), CalendarContract.CalendarEntry.PREVIEW_URI, null,
                "calendarCalendarType = ? ", new String[]{"1"},
                "calendarAirDate, calendarAirTime, calednarSeasonNumber, calendarEpisodeNumber");
    }

    /** An empty preview asks CalendarBuilderService once to refresh the previews. */
    @Override
    public void handleCursorLoaded(Loader loader, Cursor data) {
        // moveToFirst both tests for rows and leaves the cursor on the first one when the
        // superclass receives it, so the superclass never sees an empty or null cursor.
        if (data != null && data.moveToFirst()) {
            super.handleCursorLoaded(loader, data);
        } else if (!previewRequested) {
            // Set before the start, so repeated empty loads send at most one request per instance.
            previewRequested = true;
            requireContext().startService(new Intent(requireContext(), CalendarBuilderService.class)
                    .setAction("update-calendar-preview"));
        }
    }
}
