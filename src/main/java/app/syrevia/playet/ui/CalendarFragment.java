/*
 * Shows calendar entries from a content provider as a one-column Leanback grid, filtered by video
 * type and sorted by air date, ascending for loader 1 and descending for loader 2. onAttach reads
 * calendarType and videoType from the launching intent and builds the adapter, so it must run
 * before onCreate. setupRows empties the calendar table, configures the grid presenter and starts
 * the loader that calendarType selects. When a load comes back with no rows, handleCursorLoaded
 * starts CalendarBuilderService, and it does this only once. Focus and selection keep a shared
 * date label and the focusedItem card up to date. Clicks and long presses look up the full movie
 * or TV record and open the details or action screen.
 */
package app.syrevia.playet.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.syrevia.playet.R;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.action.MoviesActionActivity;
import app.syrevia.playet.action.TvActionActivity;
import app.syrevia.playet.data.CalendarBuilderService;
import app.syrevia.playet.data.CalendarContract;
import app.syrevia.playet.data.VideoContract;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import model.CalendarCursorMapper;
import model.CalendarItem;
import model.MovieCursorMapper;
import model.TvCursorMapper;
import model.VideoItem;
import presenter.CalendarCardPresenter;
import presenter.CalendarGridPresenter;
import widget.CalendarCardView;
import widget.CalendarCursorAdapter;

/**
 * Uses the raw LoaderCallbacks type, so onLoadFinished receives the result as an Object and casts
 * it to a Cursor.
 */
public class CalendarFragment extends VerticalGridSupportFragment implements LoaderManager.LoaderCallbacks {

    private Context hostContext;
    private LoaderManager loaderManager;
    private int videoType;
    private CalendarCardPresenter cardPresenter;
    private CalendarCursorAdapter calendarAdapter;

    /**
     * Built in setupRows, which onCreate calls. onViewCreated and ItemSelectedListener both work
     * on its grid view, so it must exist before the view is created.
     */
    CalendarGridPresenter gridPresenter;
    /**
     * Looked up by id from the root view the first time a card is focused or selected, then
     * reused.
     */
    private TextView dateLabel = null;
    /**
     * Set when a click opens the details screen. The next load that has rows clears it and skips
     * the scroll-to-today step.
     */
    private boolean skipNextLoad = false;
    /**
     * Every load that is empty or null reaches the builder branch, so this flag starts the builder
     * service at most once per fragment instance.
     */
    private boolean builderStarted = false;
    private boolean preferDetailed = false;
    /**
     * Makes the scroll to today's first entry happen only on the first non-empty result of loader
     * 1.
     */
    private boolean positionSet = false;

    /**
     * Comes from the intent and defaults to 1. It picks the title and the loader: type 2 uses
     * loader 2, types 1, 3, 4 and 5 use loader 1, and any other value starts no loader.
     */
    private int calendarType;
    private long lastTimestamp = 0;
    private final long delayMillis=2000;

    private boolean isActive = false;

    /**
     * Kept as a field so it exists when registerForActivityResult runs in onCreate. Registration
     * has to happen before the fragment is started.
     */
    private final ActivityResultHandler activityResultCallback = new ActivityResultHandler();

    private ActivityResultLauncher resultLauncher;

    /**
     * The last selected card. Its air date is the starting point for selectNextDate and
     * selectPreviousDate, which fall back to today while it is null.
     */
    private CalendarCardView focusedItem = null;

    private TextView titleView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        hostContext = getContext();
        // Both extras default to 1 when the intent lacks them.
        calendarType = getActivity().getIntent().getIntExtra("calendarType", 1);
        videoType = getActivity().getIntent().getIntExtra("videoType", 1); //1=all 2=tv 3=movie

        // The adapter is created here, not in onCreate, because onCreate sets its mapper and
        // attaches it straight away.
        cardPresenter = new CalendarCardPresenter(calendarType);
        calendarAdapter = new CalendarCursorAdapter(cardPresenter);

        cardPresenter.setOnLongClickListener(new VideoLongClickListener());

        // The loaders are scoped to this fragment's lifecycle.
        loaderManager = LoaderManager.getInstance(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mapper turns each cursor row into a CalendarItem, which the click, selection and
        // date-stepping code casts to.
        calendarAdapter.setMapper(new CalendarCursorMapper());
        setAdapter(calendarAdapter);

        preferDetailed = false;
        // Only the movie-only view reads the detailed-movie preference. All other video types,
        // including all, read the detailed-TV preference.
        if (videoType == 3) {
            if (WeydGlobals.prefs.getBoolean(WeydGlobals.getAppContext().getString(R.string.pref_detailedmovie_key),WeydGlobals.getAppContext().getResources().getBoolean(R.bool.pref_detailedmovie_default))) {
                preferDetailed = true;
            }
        } else {
            if (WeydGlobals.prefs.getBoolean(WeydGlobals.getAppContext().getString(R.string.pref_detailedtv_key),WeydGlobals.getAppContext().getResources().getBoolean(R.bool.pref_detailedtv_default))) {
                preferDetailed = true;
            }
        }

        setupRows();

        resultLauncher = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                activityResultCallback
        );
    }

    @Override
    public void onPause() {
        isActive = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        isActive = true;
        super.onResume();

        // The title view lives in the parent of this fragment's view. Calendar types outside 1 to
        // 5 leave its text unchanged.
        titleView = ((View)getView().getParent()).findViewById(R.id.browse_title_group);

        switch (calendarType) {
            case 1: {
                titleView.setText(getString(R.string.title_calendar_latest));
                break;
            }
            case 2: {
                titleView.setText(getString(R.string.title_calendar_upcoming));
                break;
            }
            case 3: {
                titleView.setText(getString(R.string.title_calendar_inlibrary));
                break;
            }
            case 4: {
                titleView.setText(getString(R.string.title_calendar_files));
                break;
            }
            case 5: {
                titleView.setText(getString(R.string.title_calendar_queue));
                break;
            }
        }

        refreshHeader();

    }

    private void refreshHeader() {

    }

    private void setupRows() {
        // Detaches the cursor, then deletes every calendar row, since the condition 1 = 1 matches
        // all of them. The first load therefore usually comes back empty and starts the builder
        // service.
        calendarAdapter.changeCursor(null);
        getContext().getContentResolver().delete(CalendarContract.CalendarEntry.CONTENT_URI,"1 = 1",null);

        gridPresenter = new CalendarGridPresenter(0, false);
        gridPresenter.setShadowEnabled(true);
        gridPresenter.setNumberOfColumns(1);
        gridPresenter.setKeepChildForeground(false);
         // A failure while setting the label, such as a missing date_label view, leaves the label
         // unchanged.
         gridPresenter.setOnItemFocusedListener(new CalendarGridPresenter.OnItemFocusedListener() {
            @Override
            public void onItemFocused(View view) {
                CalendarCardView thisItem = ((CalendarCardView)view);
                if(dateLabel == null){
                    dateLabel = getView().getRootView().findViewById(R.id.date_label);
                }
                try {
                    dateLabel.setText(formatAirDateLabel(thisItem.getAirDate()));
                } catch (Exception e) {

                }
            }
        });

        setGridPresenter(gridPresenter);

        // Loader id 2 is the descending query. Every other handled calendar type shares id 1, the
        // ascending one.
        switch (calendarType) {
            case 1: {
                loaderManager.initLoader(1, null, this);
                break;
            }
            case 2: {
                loaderManager.initLoader(2, null, this);
                break;
            }
            case 3:
            case 4:
            case 5:
            {
                loaderManager.initLoader(1, null, this);
                break;
            }
        }

        setOnItemViewClickedListener(new ItemClickListener());
        setOnItemViewSelectedListener(new ItemSelectedListener());

    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // This is called when a new Loader needs to be created.
        String selection = null;
        String[] selectionArgs = null;

        // videoType 2 filters to tv and 3 to movie. A value of 1 or any other value applies no
        // filter and returns all rows.
        if (videoType > 1) {
            switch (videoType) {
                case 2: {
                    selection = "calendarVideoType = ? ";
                    selectionArgs = new String[]{"tv"};
                    break;
                }
                case 3: {
                    selection = "calendarVideoType = ? ";
                    selectionArgs = new String[]{"movie"};
                    break;
                }
            }
        }

        // Every id except 2 reads CONTENT_URI sorted by date, time, season and episode. Id 2 reads
        // DESC_URI with the newest air date first.
        if (id != 2) {
            return new CursorLoader(
                    getActivity(),
                    CalendarContract.CalendarEntry.CONTENT_URI,
                    null,
                    selection,
                    selectionArgs,
                    "calendarAirDate, calendarAirTime, calednarSeasonNumber, calendarEpisodeNumber"
            );
        } else {
            return new CursorLoader(
                    getActivity(),
                    CalendarContract.CalendarEntry.DESC_URI,
                    null,
                    selection,
                    selectionArgs,
                    "calendarAirDate DESC, calendarAirTime DESC "
            );
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleCursorLoaded(loader, (Cursor) data);
    }

    public void handleCursorLoaded(Loader loader, Cursor data) {
        // moveToFirst is false for an empty cursor, so empty and null results both fall through to
        // the builder branch.
        if (loader.getId() == 1 && data != null && data.moveToFirst()) {
            calendarAdapter.swapCursor(data);
            if (skipNextLoad) {
                skipNextLoad = false;
            } else {
                if(positionSet){
                    return;
                }
                positionSet = true;
                int currentPos = 0;
                // Dates in yyyy-MM-dd form sort lexically in date order, which is why a plain
                // string compareTo can compare them with today.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

                //scroll to the current date
                String todayDate = formatter.format(new Date());

                // Counts the rows dated before today and stops at the first row on or after today,
                // which relies on the ascending sort. For example, rows dated yesterday, yesterday
                // and today give currentPos 2.
                while (!data.isAfterLast()) {
                    if (todayDate.compareTo((data.getString(data.getColumnIndex("calendarAirDate")))) > 0) {
                        currentPos += 1;
                        data.moveToNext();
                    } else {
                        break;
                    }

                }
                // The adapter now holds this same cursor, so it is rewound after the scan.
                data.moveToFirst();
                // If every row is in the past, currentPos equals the count and the selection is
                // left alone.
                if (currentPos < data.getCount()) {
                    try {
                        setSelectedPosition(currentPos);
                    } catch (Exception e) {

                    }
                }
            }
        } else if (loader.getId() == 2 && data != null && data.moveToFirst()) {
            // The descending list is shown without any scroll to today.
            calendarAdapter.swapCursor(data);
            if (skipNextLoad) {
                skipNextLoad = false;
            }
        } else {
            //no data yet, start building the calendar once
            if(!builderStarted) {
                Intent myIntent = new Intent(getActivity(), CalendarBuilderService.class);
                myIntent.putExtra("calendarType", calendarType);
                getActivity().startService(myIntent);
                builderStarted = true;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        calendarAdapter.changeCursor(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pins the focused row to the top edge with no offset. ItemSelectedListener later raises
        // the item offset to clear a visible date header.
        gridPresenter.getGridView().setWindowAlignment(BaseGridView.WINDOW_ALIGN_HIGH_EDGE);
        gridPresenter.getGridView().setItemAlignmentOffset(0);
        gridPresenter.getGridView().setItemAlignmentOffsetPercent(BaseGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED);
        gridPresenter.getGridView().setWindowAlignmentOffsetPercent(0f);

    }

    @Override
    public void onStart() {
        super.onStart();
        // A failure here, such as a missing view, is ignored.
        try {
            getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }catch (Exception e) {

        }
        restoreFocus();
    }

    private void restoreFocus() {

    }

    /**
     * Takes a yyyy-MM-dd date and returns Today, Yesterday, Tomorrow, or the weekday name in the
     * default locale followed by " - " and the date. For example, a date two days ahead on a
     * Friday gives "Friday - " plus that date. Null or unparsable input returns an empty string.
     */
    public static String formatAirDateLabel(String fullDate) {
        String realDate = "";
        try {
            SimpleDateFormat airDateSDF = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat inlineDateSDF = new SimpleDateFormat("EEEE");
            Date airDate = airDateSDF.parse(fullDate);
            String nameFormat = inlineDateSDF.format(airDate);

            String todayFormatted = airDateSDF.format(new Date()); //today
            // Yesterday and tomorrow are found by moving 24 hours from now. Comparing the
            // formatted strings then matches calendar days whatever the time of day.
            String yesterdayFormatted = airDateSDF.format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))); //yesterday
            String tomoFormatted = airDateSDF.format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1))); //tomorrow

            if (fullDate.equals(todayFormatted)) {
                realDate = "Today";
            } else if (fullDate.equals(yesterdayFormatted)) {
                realDate = "Yesterday";
            } else if (fullDate.equals(tomoFormatted)) {
                realDate = "Tomorrow";
            } else {
                realDate = nameFormat + " - " + fullDate;
            }

            String nowDate = airDateSDF.format(new Date()); //today
        } catch (Exception e) {

        }

        return realDate;
    }

    private final class ItemClickListener implements OnItemViewClickedListener {

        ItemClickListener() {
        }

        @Override
        public void onItemClicked(
                Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            // Items that are not CalendarItem are ignored.
            CalendarItem thisResult;
            VideoItem thisVideo;
            if (item instanceof CalendarItem) {
                thisResult = (CalendarItem)item;
            } else {
                return;
            }

            Intent myIntent = new Intent(getActivity(), VideoDetailsActivity.class);
            // Only the type movie uses the movie table. Any other type is looked up as TV.
            if (thisResult.videoType.equals("movie")) {
                try {
                    // A missing row or any failed query shows a toast and aborts, so the details
                    // screen never opens without a record.
                    Cursor libCursor = getContext().getContentResolver().query(VideoContract.DetailsUris.MOVIE_URI, null, "video_id = ? ", new String[]{thisResult.videoId}, null);
                    if (libCursor != null && libCursor.moveToFirst()) {
                        thisVideo = (VideoItem) new MovieCursorMapper().convert(libCursor);
                    } else {
                        thisVideo = null;
                    }
                    if (libCursor != null) {
                        libCursor.close();
                    }
                    if (thisVideo == null) {
                        throw new Exception("video empty");
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Problem loading Movie information", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                try {
                    Cursor libCursor = getContext().getContentResolver().query(VideoContract.DetailsUris.TV_URI, null, "video_id = ? ", new String[]{thisResult.videoId}, null);
                    if (libCursor != null && libCursor.moveToFirst()) {
                        thisVideo = (VideoItem) new TvCursorMapper().convert(libCursor);
                    } else {
                        thisVideo = null;
                    }
                    if (libCursor != null) {
                        libCursor.close();
                    }
                    if (thisVideo == null) {
                        throw new Exception("video empty");
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Problem loading TV Show information", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only TV launches carry season and episode.
                myIntent.putExtra("season", thisResult.seasonNumber);
                myIntent.putExtra("episode", thisResult.episodeNumber);
            }

            myIntent.putExtra("Video", thisVideo);

            // Set before launching, so the load that follows the return from the details screen
            // skips repositioning.
            skipNextLoad = true;
            isActive = false;
            getActivity().startActivity(myIntent);

        }
    }

    private final class ItemSelectedListener implements OnItemViewSelectedListener {

        ItemSelectedListener() {
        }

        @Override
        public void onItemSelected(
                Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {

            // Clears the selected state on the previous card, so only the latest selected card
            // stays marked.
            try {
                if (itemViewHolder != null && itemViewHolder.view instanceof CalendarCardView) {
                    if (focusedItem != null) {
                        focusedItem.setSelected(false);
                    }
                    focusedItem = (CalendarCardView)itemViewHolder.view;
                    focusedItem.setSelected(true);
                }
            } catch (Exception e) {

            }
            CalendarItem thisResult;
            if (item instanceof CalendarItem) {
                thisResult = (CalendarItem)item;
            } else {
                return;
            }

                if (dateLabel == null) {
                    dateLabel = getView().getRootView().findViewById(R.id.date_label);
                }

                // When the grid presenter treats selection as a click, selecting an item runs the
                // click listener instead of updating the label.
                if (gridPresenter.isSelectClickEnabled()) {
                    getOnItemViewClickedListener().onItemClicked(itemViewHolder, item, rowViewHolder, row);
                } else {
                    // keep the focused card below its date header
                    try {
                        // Sets the item offset to the header height plus 12 so the focused card
                        // sits below its date header. A hidden header gives an offset of 0.
                        if (((CalendarCardView)itemViewHolder.view).getIsHeaderHidden()) {
                            gridPresenter.getGridView().setItemAlignmentOffset(0);
                        } else {
                            if (((CalendarCardView)itemViewHolder.view).getHeaderHeight() == 0) {
                                // A header height of 0 means it is not measured yet. The runnable
                                // checks again every 50 ms until the height is non-zero, then
                                // applies the offset.
                                gridPresenter.getGridView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (((CalendarCardView)itemViewHolder.view).getHeaderHeight() == 0) {
                                            gridPresenter.getGridView().postDelayed(this, 50);
                                            return;
                                        }
                                        gridPresenter.getGridView().setItemAlignmentOffset(((CalendarCardView)itemViewHolder.view).getHeaderHeight() + 12);
                                    }
                                }, 50);
                            } else {
                                gridPresenter.getGridView().setItemAlignmentOffset(((CalendarCardView)itemViewHolder.view).getHeaderHeight() + 12);
                            }
                        }
                    } catch (Exception e) {

                    }


                    dateLabel.setText(formatAirDateLabel(thisResult.airDate));
                }
            }
    }

    public void selectNextDate() {
        try {
            // Starts from today's date, or from the focused card's air date when one is set.
            String indexDate = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date()); //today

            if (focusedItem != null) {
                indexDate = focusedItem.getAirDate();
            }

            CalendarItem thisInternal = null;

            //select the first item after the items of the focused date
            for (int x = 0; x < getAdapter().size(); x++) {
                CalendarItem thisResult = (CalendarItem)getAdapter().get(x);
                if (thisInternal==null) {
                    if (thisResult.airDate.equals(indexDate)) {
                        thisInternal = thisResult;
                    }
                } else if (!thisResult.airDate.equals(indexDate)) {
                    setSelectedPosition(x);
                    break;
                }
            }
        } catch (Exception e) {

        }
    }

    public void selectPreviousDate() {
        String indexDate = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date()); //today

        if (focusedItem != null) {
            indexDate = focusedItem.getAirDate();
        }

        // Stays 0 when no item has the start date, so the backward loop that follows never runs.
        int lastSeen = 0;
        try {
            //find the first item of the focused date
            for (int x = 0; x < getAdapter().size(); x++) {
                if (((CalendarItem)getAdapter().get(x)).airDate.equals(indexDate)) {
                    lastSeen = x;
                    break;
                }
            }

            //step back to the nearest earlier item whose air date differs from its group date
            for (int x = lastSeen - 1; x >= 0; x--) {
                CalendarItem thisResult = (CalendarItem)getAdapter().get(x);
                if (!thisResult.airDate.equals(thisResult.groupDate)) {
                    setSelectedPosition(x);
                    break;
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Long press opens the TV or movie action screen for the card's id. An unknown type returns
     * true without acting, and both a launch and a failure return true.
     */
    private class VideoLongClickListener implements View.OnLongClickListener {
        // onLongClick listener handling
        @Override
        public boolean onLongClick(View v) {
            Intent myIntent = null;
            VideoItem thisVideo = null;
            try {
                // Type, id, season and episode come from the card view, not from the adapter item.
                String thisType = ((CalendarCardView)v).getVideoType();
                String thisId = ((CalendarCardView)v).getTmdbId();
                int thisSeason = ((CalendarCardView)v).getSeasonNumber();
                int thisEpisode = ((CalendarCardView)v).getEpisodeNumber();

                // A null type throws inside the try, so the method still returns true.
                switch(thisType) {
                    case "tv": {
                        myIntent = new Intent(getActivity(), TvActionActivity.class);
                        Cursor libCursor = getContext().getContentResolver().query(VideoContract.DetailsUris.TV_URI, null, "video_id = ? ", new String[]{thisId}, null);
                        if (libCursor != null && libCursor.moveToFirst()) {
                            thisVideo = (VideoItem) new TvCursorMapper().convert(libCursor);
                        } else {
                            thisVideo = null;
                        }
                        if (libCursor != null) {
                            libCursor.close();
                        }
                        if (thisVideo == null) {
                            throw new Exception("video empty");
                        }
                        myIntent.putExtra("season", thisSeason);
                        myIntent.putExtra("episode", thisEpisode);
                        // Action screens receive the record under the key "video", while the
                        // details screen receives it under "Video".
                        myIntent.putExtra("video", thisVideo);
                        break;
                    }
                    case "movie": {
                        myIntent = new Intent(getActivity(), MoviesActionActivity.class);
                        Cursor libCursor = getContext().getContentResolver().query(VideoContract.DetailsUris.MOVIE_URI, null, "video_id = ? ", new String[]{thisId}, null);
                        if (libCursor != null && libCursor.moveToFirst()) {
                            thisVideo = (VideoItem) new MovieCursorMapper().convert(libCursor);
                        } else {
                            thisVideo = null;
                        }
                        if (libCursor != null) {
                            libCursor.close();
                        }
                        if (thisVideo == null) {
                            throw new Exception("video empty");
                        }
                        myIntent.putExtra("video", thisVideo);
                        break;
                    }
                    default: {
                        return true;
                    }
                }

                isActive = false;
                getActivity().startActivity(myIntent);
            } catch (Exception e) {

            }
            return true;
        }
    }

    /**
     * Raw callback: the launcher uses the StartActivityForResult contract, so the result is cast
     * to ActivityResult.
     */
    private class ActivityResultHandler implements ActivityResultCallback {
        @Override
        public void onActivityResult(Object o) {
            handleResult((ActivityResult) o);
        }

        public void handleResult(ActivityResult result) {

        }
    }

}
