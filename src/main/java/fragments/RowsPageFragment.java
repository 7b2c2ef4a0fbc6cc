/*
 * Sets up a leanback rows page over one shared rows adapter. Selections go to MainActivity's info
 * panel, and clicks open VideoDetailsActivity. Between onResume and onPause, the page registers as
 * the activity's active page and watches global focus changes. Subclasses fill rows and may
 * override onItemSelected.
 */
package fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Row;

import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.action.MoviesActionActivity;
import app.syrevia.playet.action.TvActionActivity;
import app.syrevia.playet.ui.VideoDetailsActivity;
import app.syrevia.playet.ui.MainActivity;

import model.VideoItem;

import widget.VideoCardView;

/**
 * A home page of rows, shown right of MainFragment's headers. While resumed it is MainActivity's
 * active page; it tells the activity whether the focus is inside it, so that back reaches
 * handleBack() there, and it shows the selected title in MainFragment's info panel.
 */
public class RowsPageFragment extends RowsSupportFragment {

    /**
     * One ListRowPresenter serves every row; subclasses add their rows here, and onCreate hands
     * this adapter to the fragment.
     */
    protected final ArrayObjectAdapter rows = new ArrayObjectAdapter(new ListRowPresenter());

    /**
     * Walks from the newly focused view up through its parents and stops at a match with this
     * page's view or at the first parent that isn't a View. The activity gets the negation, so
     * setFragmentFocused(true) means focus is outside this page.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusListener = (oldFocus, newFocus) -> {
        boolean inPage = false;
        for (Object v = newFocus; v instanceof View && !inPage; v = ((View) v).getParent())
            inPage = v == getView();
        main().setFragmentFocused(!inPage);
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAdapter(rows);
        // The cast assumes every row in the adapter is a Row.
        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> onItemSelected(item, (Row) row));
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            // Only VideoItem cards open details; clicks on other items do nothing.
            if (item instanceof VideoItem) startActivity(new Intent(getActivity(), VideoDetailsActivity.class)
                    .putExtra("Video", Utils.toDetailsVideo(requireContext(), (VideoItem) item)));
        });
    }

    /**
     * A long press on a card opens the action screen of its show or movie.
     */
    protected boolean onCardLongClick(View card) {
        // Returns false, meaning not handled, for views that aren't cards, for cards without a
        // video and for any other type, such as "episode".
        VideoItem v = card instanceof VideoCardView ? ((VideoCardView) card).getVideo() : null;
        if (v == null || !v.videoType.matches("tv|movie")) return false;
        startActivity(new Intent(getActivity(), v.videoType.equals("tv") ? TvActionActivity.class : MoviesActionActivity.class)
                .putExtra("video", v));
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        main().setActiveFragment(this);
        // The listener is added here and removed in onPause, so only the resumed page reports
        // focus.
        getView().getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
    }

    @Override
    public void onPause() {
        // Removed before super.onPause, while the view still exists.
        getView().getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
        super.onPause();
    }

    /**
     * Back inside the page: to the first row, and from there back to the headers.
     */
    public void handleBack() {
        // From row 2, the first back jumps to row 0; a second back, from row 0, starts the
        // transition that shows the headers.
        if (getSelectedPosition() > 0) setSelectedPosition(0);
        else ((BrowseSupportFragment) getParentFragment()).startHeadersTransition(true);
    }

    /**
     * Shows a selected title in the info panel: title, year, overview, genre, poster, backdrop and
     * the certification badge.
     */
    protected void onItemSelected(Object item, Row row) {
        // Non-video items, including null when nothing is selected, leave the panel unchanged.
        if (!(item instanceof VideoItem)) return;
        VideoItem v = (VideoItem) item;
        // The title is passed twice and two arguments are left empty. A missing or empty
        // certification gives "" instead of a normalized rating.
        main().playVideo(v.title, v.title, v.year, v.description, "", uri(v.backdropUrl), v.genre,
                uri(v.cardImageUrl), "", v.certification == null || v.certification.isEmpty()
                        ? "" : WeydGlobals.normalizeRating(v.certification));
    }

    /**
     * Assumes the host activity is MainActivity, and only works while the fragment is attached.
     */
    protected MainActivity main() {
        return (MainActivity) getActivity();
    }

    /**
     * Null and empty URLs both become null instead of a parsed empty Uri.
     */
    private static Uri uri(String url) {
        return url == null || url.isEmpty() ? null : Uri.parse(url);
    }
}
