/*
 * Shows the items of one list in a six-column grid, under a header with the list's description,
 * owner, dates, item count and two sort buttons. onCreate reads the list id, type and sort from
 * the intent and synchronously loads the list's own row from the provider. setupRows then starts
 * loader 1, whose query filters by list id and, for types 2 and 3, by video type, ordered by the
 * current sort. The sort buttons and onResume restart that loader, and each cursor it delivers
 * updates the count and the grid. Long-pressing a card opens a TV or movie action screen.
 */
package app.syrevia.playet.ui;

import presenter.VideoPresenterSelector;
import presenter.GridPresenter;

import widget.VideoCardView;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;
import androidx.leanback.widget.CursorObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.syrevia.playet.R;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.action.MoviesActionActivity;
import app.syrevia.playet.action.TvActionActivity;
import app.syrevia.playet.data.TraktListContract;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import model.TraktListItemCursorMapper;
import model.TraktList;
import model.TraktListMapper;
import model.VideoItem;

public class TraktListFragment extends VerticalGridSupportFragment implements LoaderManager.LoaderCallbacks {
    /**
     * Built in onCreate around a presenter selector that carries the long-click listener, so long
     * presses on cards reach VideoLongClickListener.
     */
    private CursorObjectAdapter rowsAdapter;
    /**
     * Static, like listTraktId, itemCount and list, so these values are shared by all instances
     * and the latest onCreate overwrites them. Type 1 loads every item, 2 only TV items and 3 only
     * movies.
     */
    private static int listType;
    /**
     * Id of the shown list. -2 takes the watchlist sort preferences and options, -1 the list ones,
     * and any other value uses the list's own stored sort.
     */
    private static long listTraktId;
    /**
     * Row count of the last delivered cursor; zero leaves the count text untouched.
     */
    private static int itemCount;
    private static TraktList list;
    /**
     * Points to this fragment so the sort dialog's anonymous listener can pass it as the loader
     * callbacks.
     */
    private TraktListFragment listFragment;
    private LoaderManager loaderManager;
    private TextView descriptionView, ownerView, itemCountView, createdView, updatedView;
    private ImageView ownerImage;
    private final ButtonFocusListener focusListener = new ButtonFocusListener();
    private final ButtonClickListener clickListener = new ButtonClickListener();
    /**
     * Taken from the intent in onCreate, then replaced in setupSortButtons; onCreateLoader joins
     * the two into the sort string.
     */
    private String sortOrder = "";
    private String sortBy = "";
    private final VideoLongClickListener longClickListener = new VideoLongClickListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loaderManager = LoaderManager.getInstance(this);
        listFragment = this;
        VideoPresenterSelector presenterSelector = new VideoPresenterSelector();
        presenterSelector.setLongClickListener(longClickListener);
        rowsAdapter = new CursorObjectAdapter(presenterSelector);
        rowsAdapter.setMapper(new TraktListItemCursorMapper());
        // A missing type extra defaults to 1, all items; a missing id extra defaults to 0.
        listType = getActivity().getIntent().getIntExtra(TraktListActivity.listTypeExtra, 1);
        setAdapter(rowsAdapter);
        if (savedInstanceState == null) {
            prepareEntranceTransition();
        }
        listTraktId = getActivity().getIntent().getLongExtra(TraktListActivity.listIdExtra,0);
        // getStringExtra gives null when an extra is absent, and these values feed the loader's
        // sort string until setupSortButtons replaces them.
        sortOrder = getActivity().getIntent().getStringExtra(TraktListActivity.sortOrderExtra);
        sortBy = getActivity().getIntent().getStringExtra(TraktListActivity.sortByExtra);
        // Runs synchronously on the calling thread and maps the first row matching the id into
        // list, which the header and the long-click listener read later.
        Cursor c = WeydGlobals.getAppContext().getContentResolver().query(
                TraktListContract.ListUris.CONTENT_URI,
                null,
                "traktId = ? ",
                new String[] {Long.toString(listTraktId) },
                null);
        c.moveToFirst();
        list = (TraktList) new TraktListMapper().convert(c);
        c.close();
        // Set up the grid, the loader and the item listeners
        setupRows();
    }

    @Override
    protected void onEntranceTransitionPrepare() {
        super.onEntranceTransitionPrepare();
        // Only the bottom padding changes, to a dimension resource; the other three sides are read
        // back and kept.
        getView().findViewById(R.id.content_wrap).setPadding(
                getView().findViewById(R.id.content_wrap).getPaddingLeft(),
                getView().findViewById(R.id.content_wrap).getPaddingTop(),
                getView().findViewById(R.id.content_wrap).getPaddingRight(),
                getResources().getDimensionPixelSize(R.dimen.trakt_margin_bottom));
        TextView titleView = getView().findViewById(R.id.list_name);
        descriptionView = getView().findViewById(R.id.list_description);
        ownerView = getView().findViewById(R.id.list_owner);
        ownerImage = getView().findViewById(R.id.list_owner_image);
        itemCountView = getView().findViewById(R.id.item_count);
        createdView = getView().findViewById(R.id.list_created);
        updatedView = getView().findViewById(R.id.list_updated);

        descriptionView.setText(list.description);
        // Timestamps are parsed as UTC with milliseconds and a literal Z, then formatted by
        // destFormat in the device's default time zone.
        DateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        // An empty timestamp leaves its view as laid out; one that fails to parse is caught and
        // likewise leaves the view unchanged.
        if (!list.createdAt.isEmpty()) {
            try {
                Date date = sourceFormat.parse(list.createdAt);
                // Spaces become &nbsp; so the date and time stay on one line; the two spaces
                // between them give two non-breaking spaces.
                String output = "<small>Created:&nbsp;</small> " + destFormat.format(date).replace(" ", "&nbsp;");
                createdView.setText(Html.fromHtml(output, 0));
            } catch (Exception e) {
            }
        }
        if (!list.updatedAt.isEmpty()) {
            try {
                Date date = sourceFormat.parse(list.updatedAt);
                String output = "<small>Updated:</small> " + destFormat.format(date).replace(" ", "&nbsp;");
                updatedView.setText(Html.fromHtml(output, 0));
            } catch (Exception e) {
            }
        }
        // The display name falls back to the username; when both are empty, the owner line and
        // image keep their layout state.
        String owner = list.ownerName;
        if (owner.isEmpty()) {
            owner = list.ownerUsername;
        }
        if (!owner.isEmpty()) {
            ownerView.setText("by " + owner);
            ownerImage.setVisibility(View.VISIBLE);
            String url = list.ownerAvatarUrl;
            // A non-empty avatar URL is loaded by Glide with a circular crop; otherwise a default
            // account icon, resolved against AppTheme, is shown.
            if (url != null && !url.isEmpty()) {
                com.bumptech.glide.Glide.with(WeydGlobals.getAppContext())
                        .load(url)
                        .circleCrop()
                        .into(ownerImage);
            } else {
                Resources.Theme theme = new ContextThemeWrapper(WeydGlobals.getAppContext(), R.style.AppTheme).getTheme();
                ownerImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_account_circle_white_24dp, theme));
            }
        }
        Intent intent = getActivity().getIntent();
        // The title comes from the intent's name extra, not from the list row.
        titleView.setText(intent.getStringExtra(TraktListActivity.listNameExtra));
        // Update item count and sort buttons
        updateItemCount();
        // Called here because it finds both sort buttons in the fragment's view.
        setupSortButtons();
    }

    private void setupRows() {
        VerticalGridPresenter presenter = new GridPresenter();
        presenter.setNumberOfColumns(6);
        setGridPresenter(presenter);
        // Load list
        loaderManager.initLoader(1, null, this);
        // The entrance transition starts 500 ms after setup on this thread's Handler, whether or
        // not loading has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startEntranceTransition();
            }
        }, 500);
        setOnItemViewClickedListener(
                new TraktListFragment.ListVideoClickListener());
        setOnItemViewSelectedListener(
                new TraktListFragment.ListEmptySelectedListener());
    }

    /**
     * Re-queries the items each time the fragment resumes, for example when returning from an
     * action or details screen, so the grid shows the provider's current rows.
     */
    @Override
    public void onResume() {
        super.onResume();
        // make sure loader manager is restarted
        loaderManager.restartLoader(1, null, this);
    }

    public void bindCursor(Loader loader, Cursor cursor) {
        if (loader.getId() == 1) {
            // A null result leaves both the count and the adapter unchanged; an empty one empties
            // the grid, since the loader closes the previous cursor.
            if (cursor != null) {
                // The count is taken before the adapter swaps in the cursor; for example, 12 rows
                // on a type 2 list show 12 Shows.
                itemCount = cursor.getCount();
                updateItemCount();
                rowsAdapter.changeCursor(cursor);
            }
        }
    }

    /**
     * Releases the adapter's cursor when the loader's data is reset.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        // clear the list cursor
        rowsAdapter.changeCursor(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // hide the status bar in immersive mode
        try {
            // A missing view makes this throw; the exception is swallowed and the flags stay
            // unset.
            getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception e) {}
        // Clearing the frame's focus search listener leaves focus moves to the default view
        // search.
        BrowseFrameLayout browse_frame = (BrowseFrameLayout) getView().findViewById(R.id.browse_frame);
        browse_frame.setOnFocusSearchListener(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Raw LoaderCallbacks hand over Object; the CursorLoader's result is a Cursor.
        bindCursor(loader, (Cursor) data);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader ret = null;
        // Trailing spaces keep the appended clause separated. For example, listType 2 with id 42
        // gives listTraktId = ? AND showVideoType = ? with the arguments 42 and tv.
        String where = "listTraktId = ? ";
        String[] whereArgs;
        String sort;
        switch (listType) {
            case 2:
                where += " AND showVideoType = ? ";
                whereArgs = new String[2];
                whereArgs[0] = Long.toString(listTraktId);
                whereArgs[1] = "tv";
                break;
            case 3:
                where += " AND showVideoType = ? ";
                whereArgs = new String[2];
                whereArgs[0] = Long.toString(listTraktId);
                whereArgs[1] = "movie";
                break;
            case 1:
                whereArgs = new String[1];
                whereArgs[0] = Long.toString(listTraktId);
                break;
            // Any other type yields no loader.
            default:
                return null;
        }
        // Field and order are joined by a comma, so title and asc give title,asc, which the
        // provider receives as its sort order.
        sort = sortBy + "," + sortOrder;
        ret = new CursorLoader(
                getContext(),
                TraktListContract.TraktListUris.LIST_ITEMS_URI,
                null,
                where,
                whereArgs,
                sort);
        return ret;
    }

    private final class ListVideoClickListener implements OnItemViewClickedListener {

        @Override
        public void onItemClicked(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row) {
            openDetails(itemViewHolder, item, rowViewHolder, row);
        }

        public void openDetails(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row) {
            // Only VideoItem entries open details, sent under the key Video.
            if (item instanceof VideoItem) {
                VideoItem video = (VideoItem) item;
                Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                intent.putExtra(
                        "Video",
                        video);
                // The card's main image is the shared element named hero; every card view must be
                // a VideoCardView for the cast to hold.
                Bundle bundle =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                                getActivity(),
                                ((VideoCardView) itemViewHolder.view).getMainImageView(),
                                "hero")
                                .toBundle();
                getActivity().startActivity(intent, bundle);
            }
        }
    }

    /**
     * Installed in setupRows as the selection listener; selections are ignored.
     */
    private final class ListEmptySelectedListener implements OnItemViewSelectedListener {

        @Override
        public void onItemSelected(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row) {
            ignoreSelection(itemViewHolder, item, rowViewHolder, row);
        }

        public void ignoreSelection(Presenter.ViewHolder itemViewHolder,
                                    Object item,
                                    RowPresenter.ViewHolder rowViewHolder,
                                    Row row) {
            // Just ignore selection
        }

    }

    /**
     * Attached through the presenter selector, so it receives the card view itself.
     */
    private class VideoLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View videoCardView) {
            if (videoCardView instanceof VideoCardView) {
                VideoItem item = ((VideoCardView) videoCardView).getVideo();
                Intent intent = null;
                // TV and movie items open their own action screen; any other type consumes the
                // press without starting anything.
                switch (item.videoType) {
                    case"tv":
                        intent = new Intent(getActivity(), app.syrevia.playet.action.TvActionActivity.class);
                        break;
                    case"movie":
                        intent = new Intent(getActivity(), MoviesActionActivity.class);
                        break;
                    default:
                        return true;
                }
                intent.putExtra("video",item);
                // The list id goes with the item only when the list is of kind 0 and its id is
                // positive, so -1 and -2 are never forwarded.
                if (list.listKind == 0 && listTraktId > 0) {
                    intent.putExtra(TraktListActivity.listIdExtra,listTraktId);
                }
                getActivity().startActivity(intent);
            }
            // Always consumes the long press, including for views that are not cards.
            return true;
        }
    }

    /**
     * Swaps each sort button between a filled icon while focused and a hollow one otherwise; the
     * order button's arrow points up for asc and down for any other value.
     */
    private class ButtonFocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (view.getId() == R.id.sort_by_button) {
                if (hasFocus) {
                    ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_sort_white_48dp, null));
                } else {
                    ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_sort_hollow_white_48dp, null));
                }
            } else if (view.getId() == R.id.sort_order_button) {
                if (hasFocus) {
                    if (sortOrder.equals("asc")) {
                        ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_upward_white_48dp, null));
                    } else {
                        ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_downward_white_48dp, null));
                    }
                } else {
                    if (sortOrder.equals("asc")) {
                        ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_upward_hollow_white_48dp, null));
                    } else {
                        ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_downward_hollow_white_48dp, null));
                    }
                }
            }
        }
    }

    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.sort_by_button) {
                // Opens the sort field dialog, whose options depend on which list is shown.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                List items = null;
                int listId = 0;
                // For -2, the merge preference picks the combined or the separate watchlist
                // options; -1 uses the list options, and any other id the list's own options.
                if (listTraktId == -2) {
                    if (WeydGlobals.prefs.getBoolean(getString(R.string.pref_watchlist_merge),getResources().getBoolean(R.bool.pref_watchlist_merge_default))) {
                        items = Arrays.asList(getResources().getStringArray(R.array.watchlist_combined_sort));
                        listId = R.array.watchlist_combined_sort_values;
                    } else {
                        items = Arrays.asList(getResources().getStringArray(R.array.watchlist_sort));
                        listId = R.array.watchlist_sort_values;
                    }
                    } else if (listTraktId == -1) {
                    items = Arrays.asList(getResources().getStringArray(R.array.list_sort));
                    listId = R.array.list_sort_values;
                    } else {
                    items = Arrays.asList(getResources().getStringArray(R.array.trakt_list_sort));
                    listId = R.array.trakt_list_sort_values;
                    }
                // The first array is searched for the current sortBy; indexOf gives -1 when it is
                // missing, which leaves no entry checked.
                int checked =  0;
                try {
                    checked = items.indexOf(sortBy);
                } catch (Exception e) {}
                List finalItems = items;
                // The dialog shows the entries of the array with id listId, while the picked index
                // reads sortBy from the first array, so both arrays must match in length and
                // order.
                builder.setSingleChoiceItems(listId, checked, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The choice lives only in this field and is not written to preferences or
                        // the list row; the restarted loader re-sorts with it.
                        sortBy = (String) finalItems.get(item);
                        loaderManager.restartLoader(1,null, listFragment);
                        dialog.cancel();
                    }
                });
                builder.show();
            } else if (view.getId() == R.id.sort_order_button) {
                // Toggles asc to desc and any other value to asc, shows the filled arrow of the
                // focused state, then reloads.
                if (sortOrder.equals("asc")) {
                    ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_downward_white_48dp, null));
                    sortOrder = "desc";
                } else {
                    ((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_upward_white_48dp, null));
                    sortOrder = "asc";
                }
                loaderManager.restartLoader(1,null, listFragment);
            }
        }
    }

    private void setupSortButtons() {
        // The preference sorts default to title ascending when unset; other lists use the sort
        // stored with the list row. Either way the intent's values are replaced.
        if (listTraktId == -2) {
            sortBy = WeydGlobals.prefs.getString(getString(R.string.pref_watchlist_sort_by), "title");
            sortOrder = WeydGlobals.prefs.getString(getString(R.string.pref_watchlist_sort_order), "asc");
        } else if (listTraktId == -1) {
            sortBy = WeydGlobals.prefs.getString(getString(R.string.pref_list_sort_by), "title");
            sortOrder = WeydGlobals.prefs.getString(getString(R.string.pref_list_sort_order), "asc");
        } else {
            sortBy = list.sortBy;
            sortOrder = list.sortOrder;
        }
        // sort by button
        ImageButton sort_by_button = (ImageButton) getView().findViewById(R.id.sort_by_button);
        // Focusable in touch mode so that a touch also gives the button focus and its focus
        // listener swaps the icon.
        sort_by_button.setFocusable(true);
        sort_by_button.setFocusableInTouchMode(true);
        sort_by_button.setClickable(true);
        sort_by_button.setOnClickListener(clickListener);
        sort_by_button.setOnFocusChangeListener(focusListener);
        // sort order button
        ImageButton sort_order_button = (ImageButton) getView().findViewById(R.id.sort_order_button);
        // Starts with the hollow, unfocused arrow matching the loaded order.
        if (sortOrder.equals("asc")) {
            sort_order_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_upward_hollow_white_48dp, null));
        } else {
            sort_order_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_downward_hollow_white_48dp, null));
        }
        sort_order_button.setFocusable(true);
        sort_order_button.setFocusableInTouchMode(true);
        sort_order_button.setClickable(true);
        sort_order_button.setOnClickListener(clickListener);
        sort_order_button.setOnFocusChangeListener(focusListener);
    }

    private void updateItemCount() {
        // Skipped before the header views are bound and when the count is zero, so an emptied list
        // keeps its previous count text.
        if (itemCountView != null && itemCount != 0) {
            String count = Integer.toString(itemCount);
            // For example, 5 on a type 3 list shows 5 Movies; type 1 and any other type show
            // items.
            switch (listType) {
                case 2:
                    count += " Shows";
                    break;
                case 3:
                    count += " Movies";
                    break;
                default:
                    count += " items";
            }
            itemCountView.setText(count);
        }
    }
}
