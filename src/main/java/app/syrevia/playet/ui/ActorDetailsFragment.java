/*
 * Shows one actor's details screen: a header with name, rating, country flag, overview and profile
 * image, above rows of videos grouped by category. onCreate reads the actor and source from saved
 * state or the launching intent. loadActor fetches the details and starts loader 123 for the
 * category list, and bindCategoryCursor turns each category into a row with its own loader, whose
 * cursor is later swapped into that row's adapter. The flags returningFromVideo and
 * returningFromAction, set by the click listeners, decide in onStart, onResume and onStop whether
 * the profile image is swapped for the placeholder and loaded again. DetailsHeader owns the header
 * views and the expand and collapse of the overview, which the activity's back handling relies on.
 */
package app.syrevia.playet.ui;

import presenter.CategoryRowPresenter;
import presenter.VideoPresenterSelector;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.app.BackgroundManager;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.CursorObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.loader.app.LoaderManager;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.action.MoviesActionActivity;
import app.syrevia.playet.action.TvActionActivity;
import app.syrevia.playet.data.LibraryContract;
import app.syrevia.playet.data.VideoDetails;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;

import model.Actor;
import model.ActorDetails;
import model.VideoCursorMapper;
import model.VideoItem;

import touch.ScrollTouchListener;

import uk.co.deanwild.flowtextview.FlowTextView;

import widget.CategoryRow;
import widget.VideoCardView;

public class ActorDetailsFragment extends RowsGridFragment implements LoaderManager.LoaderCallbacks {

    private ActorDetails actorDetails = null;
    private ArrayObjectAdapter rowsAdapter;
    private CursorObjectAdapter mainAdapter;
    private ArrayObjectAdapter cardAdapter;

    private LoaderManager loaderManager;
    private ClassPresenterSelector presenterSelector;

    /**
     * Maps a category name's hashCode to that category's row adapter. The same int is the id of
     * the loader that fills the adapter, which is how bindCategoryCursor and onLoaderReset find
     * the adapter for a loader.
     */
    private Map categoryAdapters;

    private DetailsHeader detailsHeader;

    private String loadFrom = null;
    private VideoDetails actorLoader;
    private Actor actor = null;
    /**
     * Cleared by the first onResume, so the onStart before it skips reloading the profile image
     * that onViewCreated already loaded.
     */
    private boolean firstResume = true;
    private final VideoCursorMapper cursorMapper = new VideoCursorMapper();

    private final ScrollTouchListener scrollTracker = new ScrollTouchListener();
    private int unusedCounter = 0;
    /**
     * Set when a video card is clicked. It keeps onStop from swapping in the placeholder, and
     * onResume then reloads the image and clears the flag.
     */
    private boolean returningFromVideo = false;
    /**
     * Set when a long press opens an action screen; the next onResume only clears it and returns
     * early.
     */
    private boolean returningFromAction = false;
    /**
     * Read by the activity's back handling and recomputed on every item selection.
     */
    private boolean firstRowFocused = true;
    /**
     * True until the first video selection, which schedules one extra title update.
     */
    private boolean needsHeaderUpdate = true;
    /**
     * Set by the expand click and cleared by restoreDetails; the activity checks it when back is
     * pressed.
     */
    private boolean headerExpanded = false;

    /**
     * "ActorTv" is used only when loadFrom is "tv"; anything else loads movies. Missing details or
     * any exception here closes the screen instead of showing a blank screen.
     */
    private void loadActor() {
        try {
            String loader = "ActorMovie";
            // loadFrom is dereferenced here, so a missing LoadFrom value throws and ends in the
            // catch below.
            if (loadFrom.equals("tv")) {
                loader = "ActorTv";
            }
            actorLoader = new VideoDetails(getActivity().getApplicationContext(), actor.id, loader, false);

            actorDetails = actorLoader.getActorDetails();

            if (actorDetails != null) {
                setupAdapters();
                // Loader 123 lists the categories; bindCategoryCursor creates one row and one
                // loader per category from its result.
                loaderManager.initLoader(123, null, this);
                setOnItemViewClickedListener(new VideoClickListener());
                setOnItemViewSelectedListener(new ItemSelectedListener());
            } else {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        } catch (Exception e) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    private void setupBackground() {
        BackgroundManager backgroundManager = BackgroundManager.getInstance(getActivity());
        backgroundManager.attach(getActivity().getWindow());
        backgroundManager.setColor(Color.BLACK);
    }

    private void setupAdapters() {

        presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(CategoryRow.class, new CategoryRowPresenter());
        rowsAdapter = new ArrayObjectAdapter(presenterSelector);
        setAdapter(rowsAdapter);
    }

    private void loadBackdrop(String backdrop) {

        // An empty path shows the placeholder, with a width of three quarters of the detail
        // height. For example, a height of 400 px gives round(300.0) = 300 px. onStop passes the
        // empty string to drop the profile image.
        if (backdrop.isEmpty()) {
            int height = getResources().getDimensionPixelSize(R.dimen.detail_height);
            int width = (int) Math.round(height * 0.75);
            Glide.with(getActivity())
                    .load(getResources().getDrawable(R.drawable.placeholder, null))
                    .override(width, height)
                    .into(detailsHeader.getPosterView());
        } else {
            // The path is appended to a fixed image base URL and loaded as a bitmap, with the
            // placeholder shown until it arrives.
            String bd = "https://image.tmdb.org/t/p/w500" + backdrop;
            Glide.with(getActivity()).asBitmap()
                    .load(bd)
                    .apply(com.bumptech.glide.request.RequestOptions.placeholderOf(getResources().getDrawable(R.drawable.placeholder, null)))
                    .into(detailsHeader.getPosterView());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // These are created on attach so they exist before onCreate runs loadActor, whose loader
        // callbacks use the map and the loader manager.
        cardAdapter = new ArrayObjectAdapter(new CategoryRowPresenter());
        loaderManager = LoaderManager.getInstance(this);
        categoryAdapters = new HashMap();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            setupBackground();

            VideoPresenterSelector videoPresenterSelector = new VideoPresenterSelector();
            videoPresenterSelector.setShowInfo(true);
            mainAdapter = new CursorObjectAdapter(videoPresenterSelector);
            mainAdapter.setMapper(cursorMapper);

            // Saved state wins over the intent, so a recreated screen reloads the same actor.
            if (savedInstanceState != null) {
                actor = savedInstanceState.getParcelable("Actor");
                loadFrom = savedInstanceState.getString("LoadFrom");
            } else {
                actor = getActivity().getIntent().getParcelableExtra("Actor");
                loadFrom = getActivity().getIntent().getStringExtra("LoadFrom");
            }

            loadActor();
        } catch (Exception e) {
            // Any failure during setup, such as a missing Actor extra, closes the screen.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    public void restoreDetails() {
        try {
            // The flag is cleared before the layout is restored, so back is no longer held on the
            // expanded state even if restoring throws.
            headerExpanded = false;
            detailsHeader.restoreLayout();
        } catch (Exception ex) {
        }
    }

    public boolean isFirstRowFocused() {return firstRowFocused;}
    public boolean isHeaderExpanded() {return headerExpanded;}

    public void bindCategoryCursor(androidx.loader.content.Loader loader, Cursor cursor) {

        // A null or empty cursor leaves the rows and adapters as they are.
        if (cursor == null) {
            return;
        }
        if (!cursor.moveToFirst()) {
            return;
        }

        int loaderId = loader.getId();

        // Loader 123 carries the category list. Any other id is a per-category loader whose id is
        // that category's hash key.
        if (loaderId == 123) {

            int CATEGORY_NAME = -1;
            int CATEGORY_ID = -1;

            while (! cursor.isAfterLast()) {

                CATEGORY_NAME = cursor.getColumnIndex("category");
                CATEGORY_ID = cursor.getColumnIndex("category_no");

                String category = cursor.getString(CATEGORY_NAME);
                int categoryNo = cursor.getInt(CATEGORY_ID);

                HeaderItem header = new HeaderItem(category);

                // The name's hashCode is both the map key and the new loader's id. A repeated
                // category name is therefore skipped and gets no second row or loader.
                int key = category.hashCode();
                CursorObjectAdapter categoryAdapter = (CursorObjectAdapter) categoryAdapters.get(key);

                if (categoryAdapter == null) {
                    VideoPresenterSelector videoPresenterSelector = new VideoPresenterSelector();
                    videoPresenterSelector.setShowInfo(true);
                    videoPresenterSelector.setOnLongClickListener(longClickListener);

                    categoryAdapter = new CursorObjectAdapter(videoPresenterSelector);
                    categoryAdapter.setMapper(new VideoCursorMapper());
                    categoryAdapters.put(key, categoryAdapter);
                    CategoryRow row = new CategoryRow(header, categoryAdapter);
                    // Rows are added in cursor order, which onCreateLoader sorts by category_no.
                    cardAdapter.add(row);
                    rowsAdapter.add(row);

                    Bundle args = new Bundle();
                    args.putInt("category_no", categoryNo);

                    // The category number travels in the loader args, for onCreateLoader's
                    // per-category query.
                    loaderManager.initLoader(key, args, this);
                }

                cursor.moveToNext();
            }
        } else {
            // The finished category cursor replaces the row adapter's cursor. The adapter was
            // stored under this id before its loader started.
            CursorObjectAdapter categoryAdapter = (CursorObjectAdapter) categoryAdapters.get(loaderId);
            categoryAdapter.changeCursor(cursor);
        }
    }

    void configureRowAlignment() {

        final int rowOffset = getResources().getDimensionPixelSize(R.dimen.detail_row_alignment_offset);

        BaseGridView mainVertical = getVerticalGridView();
        // A percent of -1 turns off the percentage part, so only pixel offsets count. The point
        // rowOffset pixels above the focused row meets the window's top edge (offset 0), so the
        // row settles rowOffset pixels below the top of the grid.
        mainVertical.setItemAlignmentOffset(-rowOffset);
        mainVertical.setItemAlignmentOffsetPercent(-1.0f);
        mainVertical.setWindowAlignmentOffset(0);
        mainVertical.setWindowAlignmentOffsetPercent(-1.0f);
        mainVertical.setWindowAlignment(0);
    }

    @Override
    public void onResume() {

        super.onResume();

        // The early return skips the rest of this method, including attaching the touch listener.
        if (returningFromAction) {
            returningFromAction = false;
            return;
        }

        if (firstResume) {
            firstResume = false;
        }

        // onStop leaves the poster alone only when a video was opened, so the actor's profile
        // image is loaded back here on return.
        if (returningFromVideo) {
            returningFromVideo = false;
            loadBackdrop(actorDetails.profilePath);
        }

        try {
            // The scroll tracker gets its row height from the selection listener; a failure here
            // is ignored.
            getVerticalGridView().setOnTouchListener(scrollTracker);
        } catch (Exception e) {
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader loader) {
        // The main adapter's cursor is dropped on every reset. A category adapter is cleared only
        // when the reset loader's id is one of the map's keys.
        mainAdapter.changeCursor(null);
        if (categoryAdapters.containsKey(loader.getId())) {
            ((CursorObjectAdapter) categoryAdapters.get(loader.getId())).changeCursor(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are the ones onCreate and onViewCreated read back; the global profile URL is
        // restored in onViewCreated.
        outState.putParcelable("Actor", actor);
        outState.putString("LoadFrom", loadFrom);
        outState.putString("savedTraktProfileUrl", WeydGlobals.getTraktProfileUrl());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Hides the status bar in immersive mode; a failure, such as having no view yet, is
            // ignored.
            getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } catch (Exception e) {
        }
        configureRowAlignment();
        // onStop showed the placeholder unless a video was opened, so the profile image comes back.
        if (!firstResume && !returningFromVideo) {
            loadBackdrop(actorDetails.profilePath);
        }
    }

    @Override
    public void onStop() {
        if (!returningFromVideo) {
            loadBackdrop("");
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            try {
                actor = savedInstanceState.getParcelable("Actor");
                loadFrom = savedInstanceState.getString("LoadFrom");
                // loadActor runs again only when the details are still null after onCreate.
                if (actorDetails == null) {
                    loadActor();
                }
                WeydGlobals.setTraktProfileUrl(savedInstanceState.getString("savedTraktProfileUrl"));
            } catch (Exception e) {
            }
        }

        // The header needs the fragment's view, which exists only from this point. With null
        // details its views are found but not filled.
        detailsHeader = new DetailsHeader(this, actorDetails);

        // A null path skips loading, whereas an empty one would show the placeholder.
        String bdrop = actorDetails == null ? null : actorDetails.profilePath;
        if (bdrop != null) {
            loadBackdrop(bdrop);
        }
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        bindCategoryCursor(loader, (Cursor) data);
    }

    @Override
    protected VerticalGridView findGridViewFromRoot(View rootView) {
        return rootView.findViewById(R.id.grid);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vertical_grid;
    }

    @Override
    public androidx.loader.content.Loader onCreateLoader(int id, Bundle args) {

        // Selects distinct category names and numbers for rows whose dvd_release_date column
        // equals the actor id. It leaves out category_no 0 and below and orders by category_no,
        // which sets the row order.
        if (id == 123) {
            String watchedPerson = actorDetails.id;
            return new androidx.loader.content.CursorLoader(
                    requireContext(),
                    LibraryContract.ActorVideos.CONTENT_URI,
                    new String[]{"DISTINCT category", "category_no"},
                    "category_no > 0  AND dvd_release_date = ? ",
                    new String[]{watchedPerson},
                    "category_no"
            );
        } else {
            // Every other id is a category loader and needs the args set in bindCategoryCursor. It
            // returns all columns of that category for the same actor, newest vod_release_date
            // first.
            int categoryNo = args.getInt("category_no");
            return new androidx.loader.content.CursorLoader(
                    requireContext(),
                    LibraryContract.ActorVideos.CONTENT_URI,
                    null,
                    "category_no = ?  AND dvd_release_date = ? ",
                    new String[]{Integer.toString(categoryNo), actorDetails.id},
                    "vod_release_date DESC "
            );
        }
    }

    private final VideoLongClickListener longClickListener = new VideoLongClickListener();

    private class VideoLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            // Only video cards react. Returning true marks every long press as handled.
            if (v instanceof VideoCardView) {
                VideoItem video = ((VideoCardView)v).getVideo();
                Intent intent;
                // tv and movie types open their action screens; any other type is consumed without
                // doing anything.
                switch (video.videoType) {
                    case "tv":
                        intent = new Intent(getActivity(), TvActionActivity.class);
                        break;
                    case "movie":
                        intent = new Intent(getActivity(), MoviesActionActivity.class);
                        break;
                    default:
                        return true;
                }
                intent.putExtra("video", Utils.toDetailsVideo(getActivity(), video));
                // Set before starting, so the next onResume returns early.
                returningFromAction = true;
                getActivity().startActivity(intent);
            }
            return true;
        }
    }

    private final class VideoClickListener implements OnItemViewClickedListener {

        @Override
        public void onItemClicked(Presenter.ViewHolder viewHolder, Object video, RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (video instanceof VideoItem) {
                VideoItem movieItem = (VideoItem) video;
                VideoItem inflated = Utils.toDetailsVideo(getActivity(), movieItem);
                Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                intent.putExtra("Video", inflated);
                ImageView imageView = ((VideoCardView)viewHolder.view).getMainImageView();
                androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), imageView, "hero").toBundle();
                // Setting the flag before the activity starts lets onStop keep the profile image
                // and onResume reload it on return.
                returningFromVideo = true;
                getActivity().startActivity(intent);
            }
        }
    }

    private final class ItemSelectedListener implements OnItemViewSelectedListener {

        @Override
        public void onItemSelected(Presenter.ViewHolder viewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {

            if (item != null) {
                try {
                    // True when the item is the first element of the selected row's adapter. Any
                    // failure, such as a row that is not a CategoryRow, keeps the previous value.
                    firstRowFocused = ((CategoryRow) getAdapter().get(getSelectedPosition())).getAdapter().get(0).equals(item);
                } catch (Exception e) {
                }
            }

            if (item instanceof VideoItem) {

                final VideoItem video = (VideoItem) item;

                detailsHeader.setTitle(video.title);

                // Only the first selection sets the title once more, 100 ms later, on the current
                // thread's looper.
                if (needsHeaderUpdate) {
                    needsHeaderUpdate = false;
                    final Handler hnd = new Handler(Looper.myLooper());
                    hnd.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            detailsHeader.setTitle(video.title);
                        }
                    }, 100);
                }
                if (viewHolder != null) {
                    try {
                        // A null holder or a failure leaves the tracker's earlier row height in
                        // place.
                        scrollTracker.setRowHeight(viewHolder.view.getHeight());
                    } catch (Exception e) {
                    }
                }
                try {
                    // In touch mode the row's grid clears the selected state of its cards.
                    if (getVerticalGridView().isInTouchMode()) {
                        ((ListRowPresenter.ViewHolder) rowViewHolder).getGridView().dispatchSetSelected(false);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Holds the header views found in the fragment's root view and fills them once from the actor
     * details at construction. It also switches the overview between the clipped text view and a
     * full-height flowing text view.
     */
    private class DetailsHeader {

        private final FrameLayout root;
        private final TextView titleView;
        private final TextView overviewView;
        private final TextView ratingView;
        private final TextView countryView;
        private final TextView subtitleView;
        private final TextView extraView;
        private final LinearLayout extraContainer;
        private final ImageView posterView;
        private final ImageView flagView;
        private final ImageButton moreButton;
        private final ActorDetails actor;

        public DetailsHeader(ActorDetailsFragment f, ActorDetails actor) {
            // The fragment's root view must be a FrameLayout, or this cast throws.
            root = (FrameLayout) f.getView();
            this.actor = actor;
            titleView = root.findViewById(R.id.textTitle);
            overviewView = root.findViewById(R.id.textOverview);
            posterView = root.findViewById(R.id.posterView);
            ratingView = root.findViewById(R.id.textRating);
            countryView = root.findViewById(R.id.textCountry);
            flagView = root.findViewById(R.id.flagView);
            subtitleView = root.findViewById(R.id.textTitleSmall);
            extraView = root.findViewById(R.id.extraDataView);
            extraContainer = root.findViewById(R.id.linearLayoutExtra);
            moreButton = root.findViewById(R.id.buttonShowAll);
            if (actor != null) {
                bindActor();
            }
        }

        private void setTitle(String title) {
            // Autosize is reset first, then the subtitle shrinks to fit in 1 px steps between 1 px
            // and small_text_size.
            subtitleView.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            subtitleView.setAutoSizeTextTypeUniformWithConfiguration(
                    1, (int) getResources().getDimension(R.dimen.small_text_size),
                    1, TypedValue.COMPLEX_UNIT_PX
            );
            subtitleView.setText(title);
        }

        private void bindActor() {

            setOverview(actor.overview);

            titleView.setText(actor.name);
            ratingView.setText(actor.rating);
            countryView.setText(actor.country);

            // With extra text shown, the overview gets one line fewer than the configured maximum.
            // For example, a maximum of 6 leaves 5 lines.
            if (! actor.extra.isEmpty()) {
                extraContainer.setVisibility(View.VISIBLE);
                extraView.setText(actor.extra);
                overviewView.setMaxLines(getResources().getInteger(R.integer.actor_details_extra_text_max_lines) - 1);
            } else {
                extraContainer.setVisibility(View.GONE);
                overviewView.setMaxLines(getResources().getInteger(R.integer.actor_details_extra_text_max_lines));
            }

            try {
                String country = actor.country;
                // The last comma-separated part is used, so "Paris, France" gives " France" with
                // its leading space. An empty code skips the flag, and any failure, such as a null
                // country, leaves the flag unset.
                String[] split = country.split(",");
                String lastItem = split[split.length-1];
                String code = WeydGlobals.toCountryCode(lastItem);
                if (! code.isEmpty()) {
                    code = code.toUpperCase();
                    // The upper-cased code is placed into a fixed flag image URL and loaded with
                    // the app context.
                    String flag = "https://flagsapi.com/" + code + "/shiny/64.png";
                    Glide.with(WeydGlobals.getAppContext()).asBitmap()
                            .load(flag).into(flagView);
                }
            } catch (Exception e) {
                // do nothing
            }
        }

        private void updateMoreButton() {

            try {
                ImageButton button = root.findViewById(R.id.buttonShowAll);

                Layout overviewLayout = overviewView.getLayout();
                // Until the overview is laid out it has no Layout, so the check retries every 100
                // ms until one exists.
                if (overviewLayout == null) {
                    final Handler hnd = new Handler(Looper.myLooper());
                    hnd.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateMoreButton();
                        }
                    }, 100);
                    return;
                }

                int totalLines = overviewLayout.getLineCount();
                // Only the last line's ellipsis count is checked; a count above zero means the
                // text was cut.
                int ellipsisCount = overviewLayout.getEllipsisCount(totalLines - 1);

                if (ellipsisCount > 0) {

                    // Once a cut is found, ellipsis is dropped and the button is sized to one line
                    // of overview text.
                    overviewView.setEllipsize(null);
                    button.setVisibility(View.VISIBLE);

                    ViewGroup.LayoutParams params = moreButton.getLayoutParams();
                    params.height = overviewView.getLineHeight();
                    moreButton.setLayoutParams(params);

                    // The button is made focusable and clickable in both modes and gets the
                    // expand, icon and touch handlers.
                    moreButton.setFocusableInTouchMode(true);
                    moreButton.setFocusable(true);
                    moreButton.setClickable(true);
                    moreButton.setOnClickListener(expandListener);
                    moreButton.setOnFocusChangeListener(focusListener);
                    moreButton.setOnTouchListener(touchListener);

                } else {
                    button.setVisibility(View.GONE);
                }

            } catch (Exception e) {
            }
        }

        /**
         * Undoes the expand click. It shows the grid, button and subtitle again, empties the
         * flowing text and sets its height back to detail_height, then shows the clipped overview.
         */
        public void restoreLayout() {

            // restore leanback vertical grid
            getVerticalGridView().setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);
            subtitleView.setVisibility(View.VISIBLE);

            FlowTextView expandedText = root.findViewById(R.id.flowTextViewExpanded);
            ViewGroup.LayoutParams params = expandedText.getLayoutParams();

            params.height = getResources().getDimensionPixelSize(R.dimen.detail_height);
            expandedText.setText("");
            overviewView.setVisibility(View.VISIBLE);
        }

        public ImageView getPosterView() {
            return posterView;
        }

        public void setOverview(String overview) {
            // Ellipsis at the end is set before the text, so updateMoreButton can find a cut in
            // the last line.
            overviewView.setEllipsize(TextUtils.TruncateAt.END);
            overviewView.setText(overview);
            updateMoreButton();
        }

        private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus swaps the chevron icon between its focused and normal drawables.
                if (hasFocus) {
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.chevrons_down_focus));
                } else {
                    ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.chevrons_down));
                }
            }
        };

        private final View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lifting a finger clicks the button; returning false lets the view's own touch
                // handling run as well.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return false;
            }
        };

        private final View.OnClickListener expandListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // hide leanback vertical grid
                getVerticalGridView().setVisibility(View.GONE);
                moreButton.setVisibility(View.GONE);
                subtitleView.setVisibility(View.GONE);

                // The poster's current pixel height is fixed in its layout params, so it keeps its
                // size once the grid is hidden.
                ViewGroup.LayoutParams layoutParams = posterView.getLayoutParams();
                layoutParams.height = posterView.getHeight();
                posterView.setLayoutParams(layoutParams);

                FlowTextView expandedText = root.findViewById(R.id.flowTextViewExpanded);
                ViewGroup.LayoutParams params = expandedText.getLayoutParams();

                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                // The flowing text copies the overview's size, color, typeface and text, so the
                // expanded view matches it.
                expandedText.setTextSize(overviewView.getTextSize());
                expandedText.setColor(overviewView.getTextColors().getDefaultColor());
                expandedText.setTypeface(overviewView.getTypeface());
                expandedText.setText(overviewView.getText());
                overviewView.setVisibility(View.GONE);
                // The activity's back handling sees this flag and calls restoreDetails.
                headerExpanded = true;
            }
        };
    }
}
