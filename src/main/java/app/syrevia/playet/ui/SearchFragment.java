/*
 * Runs a leanback search screen whose results come from a content provider, not from memory.
 * Starting a query restarts one CursorLoader; onCreateLoader also starts FetchSearchService for
 * the query, and onSearchResults puts the loader's cursor over RESULTS_URI into a single ListRow.
 * Selecting an item near the end of the row asks the service for the next page, clicking opens
 * actor or video details, and a long click opens a movie or tv action screen. Flags shared by the
 * listeners decide whether a query change starts a search, whether the service is called and
 * whether a selection becomes a click.
 */
package app.syrevia.playet.ui;

import presenter.VideoListRowPresenter;
import presenter.VideoPresenterSelector;

import androidx.core.view.ViewCompat;
import androidx.core.view.OnApplyWindowInsetsListener;

import androidx.loader.content.CursorLoader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.CursorObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderView;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SearchBar;
import androidx.leanback.widget.SearchEditText;
import androidx.leanback.widget.SpeechOrbView;
import androidx.leanback.widget.SpeechRecognitionCallback;
import androidx.loader.app.LoaderManager;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.action.MoviesActionActivity;
import app.syrevia.playet.action.TvActionActivity;
import app.syrevia.playet.data.FetchSearchService;
import app.syrevia.playet.data.VideoContract;

import widget.VideoCardView;

import model.Actor;
import model.VideoCursorMapper;
import model.VideoItem;

public class SearchFragment extends SearchSupportFragment implements SearchSupportFragment.SearchResultProvider, LoaderManager.LoaderCallbacks {
    /**
     * Outer adapter returned by getResultsAdapter. onSearchResults adds at most one row to it,
     * searchRow.
     */
    private ArrayObjectAdapter rowsAdapter;
    /**
     * Cursor-backed items of that row, mapped to VideoItem by VideoCursorMapper; each finished
     * load swaps in the new cursor.
     */
    private CursorObjectAdapter resultsAdapter;
    private LoaderManager loaderManager;
    /**
     * Last query passed to startSearch. It is used for the header text, next-page requests and the
     * search that runs again when the keyboard hides.
     */
    private String query = "";

    /**
     * Set just before a details screen opens. While it is true, onCreateLoader starts no service
     * and selections are not auto-clicked. It is cleared in onResume and in onCreateLoader.
     */
    private boolean launchingDetails = false;
    /**
     * This value is used as the loader id, the same for every search. It is not a result page;
     * those come from VideoItem.page.
     */
    private int loaderId = 1;
    private boolean hasResults = false;
    /**
     * True between a next-page request and the next results. During that time onSearchResults
     * leaves the header unchanged and onCreateLoader skips the service.
     */
    private boolean loadingMore = false;
    /**
     * -1 means no position to restore in onResume().
     */
    private int savedPosition = -1;
    private final VideoLongClickListener longClickListener = new VideoLongClickListener();
    private ListRow searchRow = null;
    private RowHeaderView headerView = null;
    /**
     * True when the intent extra or saved state says so, or after a touch reaches the result grid;
     * any key event on the grid clears it.
     */
    private boolean touchMode = false;
    /**
     * Guard for onQueryTextChange: while it is true, text changes start no search. It is cleared
     * when results arrive, on submit, when the keyboard shows and when the orb gains focus.
     */
    private boolean searchInProgress = false;
    private boolean searchBarFocused = false;
    /**
     * Makes ItemSelectedListener skip one automatic click after new results arrive.
     */
    private boolean skipFocusClick = false;

    /**
     * Asks the package manager whether this app has the given permission; the result is true only
     * for PERMISSION_GRANTED.
     */
    private boolean hasPermission(String permission) {
        final Context context = getActivity();
        return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(
                permission, context.getPackageName());
    }

    private void startSearch(String searchQuery) {
        try {
            // Empty queries and the literal text nil start nothing, and any exception while
            // restarting the loader is dropped.
            if (TextUtils.isEmpty(searchQuery) || searchQuery.equals("nil"))
                return;

            query = searchQuery;

            // each search restarts the one loader, which drops the previous search's loader
            loaderManager.restartLoader(loaderId, null, this);

        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 16, RESULT_OK passes the returned data to setSearchQuery with submit
        // set. Any other result, when there are no result rows, sends focus back to the speech
        // orb.
        if (requestCode == 16) {
            if (resultCode == Activity.RESULT_OK) {
                // Cleared first so the incoming query is not blocked by the guard in
                // onQueryTextChange.
                searchInProgress = false;
                setSearchQuery(data, true);
            } else if (!hasResultRows()) {
                getView().findViewById(R.id.lb_search_bar_speech_orb).requestFocus();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated fragment takes touchMode and the Trakt profile URL from saved state. A new
        // one reads touchMode from the activity intent, which defaults to false.
        if (savedInstanceState != null) {
            try {
                touchMode = savedInstanceState.getBoolean(SearchActivity.IS_TOUCH_EXTRA);
                WeydGlobals.setTraktProfileUrl(savedInstanceState.getString("savedTraktProfileUrl"));
            } catch (Exception ignored){}
        }
        else
            touchMode = getActivity().getIntent().getBooleanExtra(SearchActivity.IS_TOUCH_EXTRA, false);

        loaderManager = LoaderManager.getInstance(this);
        VideoPresenterSelector builtInPresenterSelector = new VideoPresenterSelector();
        builtInPresenterSelector.setOnLongClickListener(this.longClickListener);
        builtInPresenterSelector.setSearchMode(true);
        resultsAdapter = new CursorObjectAdapter(builtInPresenterSelector);
        final VideoListRowPresenter rowPresenter = new VideoListRowPresenter();
        rowPresenter.setKeepChildForeground(true);
        rowPresenter.enableChildRoundedCorners(false);
        rowPresenter.setSelectEffectEnabled(false);
        rowPresenter.setShadowEnabled(false);
        // Returning false leaves the touch to the grid. The listener only records that touch is in
        // use and marks a search as in progress, which enables auto-click in ItemSelectedListener.
        rowPresenter.setMotionInterceptListener(new BaseGridView.OnTouchInterceptListener() {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent e) {
                touchMode = true;
                searchInProgress = true;
                return false;
            }
        });
        // Any key on the grid switches back to key mode without consuming the event.
        rowPresenter.setKeyInterceptListener(new BaseGridView.OnKeyInterceptListener() {
            @Override
            public boolean onInterceptKeyEvent(KeyEvent event) {
                touchMode = false;
                return false;
            }
        });
        rowsAdapter = new ArrayObjectAdapter(rowPresenter);

        resultsAdapter.setMapper(new VideoCursorMapper());
        setSearchResultProvider(this);
        setOnItemViewClickedListener(new SearchFragment.ItemClickListener());
        setOnItemViewSelectedListener(new ItemSelectedListener());

        // Calls the provider's searchClear method on RESULTS_URI before any loader for this
        // fragment starts.
        getContext().getContentResolver().call(VideoContract.VideoEntry.RESULTS_URI, "searchClear", null, null);

        hasPermission(Manifest.permission.RECORD_AUDIO);
        // When the device has no recognizer, an empty SpeechRecognitionCallback is installed, so
        // the leanback fragment calls it instead of a SpeechRecognizer and voice input does
        // nothing.
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            setSpeechRecognitionCallback(new SpeechRecognitionCallback(){
                @Override
                public void recognizeSpeech(){

                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View textEntryView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            // All lookups sit in one try, so if any view is missing the default focus behavior
            // stays in place.
            BrowseFrameLayout browser = (BrowseFrameLayout) textEntryView.findViewById(R.id.lb_search_frame);
            SearchBar sb = browser.findViewById(R.id.lb_search_bar);
            SearchEditText sett = sb.findViewById(R.id.lb_search_text_editor);
            // The leanback listener is kept and called first so its own focus handling still runs;
            // if it is null, the call throws inside the try and is skipped.
            final View.OnFocusChangeListener previousListener = sett.getOnFocusChangeListener();
            sett.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    try {
                        previousListener.onFocusChange(v, hasFocus);
                    } catch (Exception ignored) {
                    }
                    searchBarFocused = hasFocus;
                }
            });

            SpeechOrbView speechOrb = (SpeechOrbView) sb.findViewById(R.id.lb_search_bar_speech_orb);
            final View.OnFocusChangeListener previousListener2 = speechOrb.getOnFocusChangeListener();
            speechOrb.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    try {
                        previousListener2.onFocusChange(v, hasFocus);
                    } catch (Exception ignored) {
                    }
                    // In touch mode, focusing the orb starts voice recognition at once. Gaining
                    // focus also clears the in-progress guard.
                    if (hasFocus) {
                        if (touchMode) {
                            try {
                                startRecognition();
                            } catch (Exception ignored) {
                            }
                        }
                        searchInProgress = false;
                    }
                }
            });
        } catch (Exception ignored) {

        }
        return textEntryView;
    }

    public void focusSearchBar() {
        getView().findViewById(R.id.lb_search_bar).requestFocus();
    }

    public boolean isSearchBarFocused() {
        return searchBarFocused;
    }

    /**
     * Needs both a row and a non-empty last result. After a search with no results the row still
     * exists, so this returns false.
     */
    public boolean hasResultRows() {
        return rowsAdapter.size() > 0 && hasResults;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onSearchResults(androidx.loader.content.Loader loader, Cursor data) {

        // A cursor that is already closed is ignored, and the current results stay.
        if (data.isClosed())
            return;

        int index;
        boolean hasResultsFlag;

        // moveToFirst fails only on an empty cursor, which picks the no-results header. Both
        // headers are formatted with the current query.
        if (data.moveToFirst()) {
            hasResultsFlag = true;
            index = R.string.search_results_header;
        } else {
            hasResultsFlag = false;
            index = R.string.search_no_results_header;
        }

        hasResults = hasResultsFlag;
        // The search has its results, so the next query change starts a new one.
        searchInProgress = false;
        // Unless a details screen is opening, the selection that follows new results is not turned
        // into a click.
        if (!launchingDetails)
            skipFocusClick = true;
        resultsAdapter.changeCursor(data);
        // For a next page only the cursor changes; the header and row stay as they are.
        if (!loadingMore) {
            // The first results create the single row. Later searches rewrite the header text in
            // place through the view with id title, which is looked up once and cached.
            if (searchRow == null) {
                HeaderItem headerItem = new HeaderItem(getString(index, query));
                searchRow = new ListRow(headerItem, resultsAdapter);
                rowsAdapter.add(searchRow);
            } else {
                try {
                    if (headerView == null)
                        headerView = getView().getRootView().findViewById(R.id.title);
                    headerView.setText(getString(index, query));
                } catch (Exception ignored) {
                }
            }
        }
        // Reset after every result, so one page request affects one load.
        loadingMore = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (savedPosition >= 0) {
            // Re-selects the clicked item in row 0 without a scrolling animation. savedPosition
            // returns to -1, so this happens once per return from details.
            final ListRowPresenter.SelectItemViewHolderTask rowPos = new ListRowPresenter.SelectItemViewHolderTask(0);
            rowPos.setSmoothScroll(false);
            rowPos.setItemPosition(savedPosition);
            getRowsSupportFragment().setSelectedPosition(0, false, rowPos);
            savedPosition = -1;
        }
        launchingDetails = false;
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader loader) {
        // Drops the cursor reference when the loader is reset.
        resultsAdapter.swapCursor(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SearchActivity.IS_TOUCH_EXTRA, touchMode);
        // Saved under "savedTraktProfileUrl", which is the key onCreate reads back.
        outState.putString("savedTraktProfileUrl", WeydGlobals.getTraktProfileUrl());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Requests immersive fullscreen each time the fragment starts; a missing view is
            // ignored.
            getView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keyboard shown means the search bar counts as focused. When it hides with a non-empty
        // query and no search running, the query goes through onQueryTextChange again.
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            public androidx.core.view.WindowInsetsCompat onApplyWindowInsets(View view, androidx.core.view.WindowInsetsCompat insets) {
                // keyboard shown or hidden
                if (insets.isVisible(androidx.core.view.WindowInsetsCompat.Type.ime())) {
                    searchBarFocused = true;
                    searchInProgress = false;
                }
                else {
                    searchBarFocused = false;
                    // onQueryTextChange sets searchInProgress, so further inset callbacks with the
                    // keyboard hidden do not restart the search until results clear the flag.
                    if (!query.isEmpty() && ! searchInProgress)
                        onQueryTextChange(query);
                }
                return insets;
            }
        });
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        this.onSearchResults(loader, (Cursor) data);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A submitted query skips onQueryTextChange's in-progress guard: the flag is cleared and the search
        // starts directly.
        searchInProgress = false;
        startSearch(query);
        return true;
    }

    @Override
    public androidx.loader.content.Loader onCreateLoader(int id, Bundle args) {
        String searchTerm = query;
        // The service starts only for a fresh search, not when returning from details or loading
        // more. GetAll is added only while a touch search is in progress, and every fresh search
        // asks for page 1.
        if (!launchingDetails && !loadingMore) {
            final Intent searchIntent = new Intent(getActivity(), FetchSearchService.class);
            if (searchInProgress && touchMode)
                searchIntent.putExtra("GetAll", true);
            searchIntent.putExtra("NextPage", 1);
            searchIntent.putExtra("QueryString", searchTerm);
            getActivity().startService(searchIntent);
        }
        // Cleared here so only one loader creation after a details click skips the service.
        launchingDetails = false;
        // The loader reads RESULTS_URI with the fixed selection dvd_release_date=''. The query
        // text goes only to the service.
        return new CursorLoader(getActivity(), VideoContract.VideoEntry.RESULTS_URI, null, "dvd_release_date=''", null, null);
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        // The leanback fragment gets the row adapter; the cursor adapter sits inside the row.
        return rowsAdapter;
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        if (searchInProgress)
            return true;
        searchInProgress = true;
        startSearch(newQuery);
        return true;
    }

    private final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof VideoItem) {
                final VideoItem selectedVideo = (VideoItem) item;
                final Intent i;
                // Actor items open ActorDetailsActivity with an Actor built from the card fields.
                // tmdbId must be numeric, because Long.parseLong throws otherwise. Every other
                // type opens VideoDetailsActivity.
                if (selectedVideo.videoType.equals("actor")) {
                    i = new Intent(getActivity(), ActorDetailsActivity.class);
                    Actor actor = new Actor(Long.parseLong(selectedVideo.tmdbId), null, null, selectedVideo.title, selectedVideo.cardImageUrl, 0, selectedVideo.description, 0, null, null);
                    i.putExtra("Actor", actor);

                    i.putExtra("LoadFrom", "tv");
                } else {
                    i = new Intent(getActivity(), VideoDetailsActivity.class);
                    i.putExtra("Video", Utils.toDetailsVideo(getActivity(), selectedVideo));
                }

                // Both values are set before starting the activity, so onResume() restores the position
                // and the next onCreateLoader skips the service.
                launchingDetails = true;
                savedPosition = ((ListRowPresenter.ViewHolder) rowViewHolder).getSelectedPosition();
                getActivity().startActivity(i);
            } else {
                // Non-video items are shown as a toast, which casts the item to String.
                Toast.makeText(getActivity(), (String) item, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private final class ItemSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof VideoItem) {
                final CursorObjectAdapter adapter = ((CursorObjectAdapter) ((ListRow) row).getAdapter());
                // near the end of the row: fetch the next page
                if (adapter.size() > 6 && ((ListRowPresenter.ViewHolder) rowViewHolder).getGridView().getSelectedPosition() > adapter.size() - 6) {
                    VideoItem selectedVideo = (VideoItem) item;
                    int newPage = selectedVideo.page + 1;
                    // The next page must exist and stay below 6: page 4 requests page 5, and page
                    // 5 requests nothing. loadingMore marks the request so onSearchResults keeps
                    // the header.
                    if (selectedVideo.page < selectedVideo.totalPages && newPage < 6) {
                        loadingMore = true;
                        final Intent searchIntent = new Intent(getActivity(), FetchSearchService.class);

                        searchIntent.putExtra("NextPage", newPage);
                        searchIntent.putExtra("QueryString", query);
                        getActivity().startService(searchIntent);
                    }
                }
                // In touch mode, a selection made during a search is turned into a click, except
                // the first one after new results and any made while details are opening.
                if (touchMode) {
                    if (searchInProgress && !launchingDetails) {
                        if (skipFocusClick)
                            skipFocusClick = false;
                        else
                            itemViewHolder.view.performClick();
                    }
                }
            }
        }
    }

    private class VideoLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            // Movie and tv cards open their action screen with the VideoItem; other types and
            // other views do nothing. Returning true always consumes the long click, so no normal
            // click follows.
            if (view instanceof VideoCardView) {
                final VideoItem video = ((VideoCardView) view).getVideo();
                final Intent intent;

                switch (video.videoType) {
                    case "movie":
                        intent = new Intent(getActivity(), MoviesActionActivity.class);
                        break;
                    case "tv":
                        intent = new Intent(getActivity(), TvActionActivity.class);
                        break;
                    default:
                        return true;
                }

                intent.putExtra("video", video);
                getActivity().startActivity(intent);
            }
            return true;
        }
    }
}
