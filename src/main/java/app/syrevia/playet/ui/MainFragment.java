/*
 * Runs the app's home screen on leanback: a column of page rows, a side bar of icons for those
 * rows, and info, details and episode panels drawn over a backdrop the size of the screen.
 * RowFragmentFactory turns each row's header id into a page fragment. onCreate attaches the
 * BackgroundManager, registers the factory and fills rowsAdapter through buildRows; onStart binds
 * the views and builds the icon bar; each onResume adds or removes the Trakt, calendar and profile
 * rows to match the current preferences. setPlayInfo stores values in playInfo and restarts a 400
 * ms timer, and InfoUpdateTask then calls showInfo and loadBackdrops. showOverlay, showEpisodes
 * and setDetailsVisible set the shared flags detailsVisible, showEpisodes and infoVisible, which
 * BrowseTransitionListener reads to pick a panel when a headers transition ends; row i pairs with
 * icon i + 1 because child 0 is search.
 */
package app.syrevia.playet.ui;

import fragments.CalendarFragment;
import fragments.CloudFragment;
import fragments.MoviesFragment;
import fragments.ProfileFragment;
import fragments.SeriesFragment;
import fragments.TraktFragment;

import com.bumptech.glide.load.DataSource;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;

import model.EpisodeChoices;
import model.EpisodeChoice;

public class MainFragment extends BrowseSupportFragment {

    /**
     * Only infoUpdater is ever posted to this handler, so the removeCallbacks(infoUpdater) calls
     * in scheduleInfoUpdate, setDetailsVisible and onDestroy cancel everything it has queued.
     */
    private final Handler handler = new Handler();
    /**
     * Set by showEpisodes and cleared by showOverlay. When a headers transition ends with
     * detailsVisible true, this flag decides between the episodes panel and the details panel.
     */
    private boolean showEpisodes = false;
    /**
     * Set in initBackground and cleared in onDestroy. setDetailsVisible and
     * BrowseTransitionListener call setColor on it to switch the window background between black
     * and the transition colour.
     */
    private BackgroundManager backgroundManager;
    /**
     * Screen size read once in initBackground. loadBackdrops requests backdrop bitmaps at these
     * width and height pixels.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Drawable that Glide shows in backdropView while a backdrop image is still loading.
     */
    private Drawable placeholder;
    /**
     * The single InfoUpdateTask instance. Because it is one object, removeCallbacks can cancel a
     * pending run before a new one is posted.
     */
    private Runnable infoUpdater;
    /**
     * True while a details or episodes overlay is wanted. showInfo leaves infoPanel's visibility
     * alone while this is set, and the transition listener shows an overlay instead of the info
     * panel.
     */
    private boolean detailsVisible;
    /**
     * Starts true, so the info panel can appear before setDetailsVisible is ever called.
     * setDetailsVisible(true) sets it and setDetailsVisible(false) clears it.
     */
    private boolean infoVisible = true;
    private MainFragment.BrowseTransitionListener transitionListener;
    /**
     * Registered as the search orb listener in setupSearch, and again each time the headers come
     * back. The search icon in the side bar gets its own SearchClickListener instance.
     */
    public final MainFragment.SearchClickListener searchListener = new MainFragment.SearchClickListener();
    /**
     * True between onResume and onPause. isInForeground reports this value.
     */
    private boolean resumed = false;
    private TextView titleView;
    private TextView subtitleView;
    private TextView detailView;
    private TextView extraView;
    private TextView ratingView;
    private ImageView starView;
    private TextView posterFallback;
    private TextView genreView;
    private ImageView badgeView;
    private ImageView logoView;
    private ImageView posterView;
    private RelativeLayout infoPanel;
    private RelativeLayout detailsPanel;
    private ImageView backdropView;
    private LinearLayout menuBar;
    private TextView descriptionView;
    /**
     * Holds the rows in the order their headers appear. updateMenuIcon and menuClickListener
     * assume that the side bar icons, after the search icon, follow this order.
     */
    private ArrayObjectAdapter rowsAdapter;
    /**
     * Each row field is null exactly when its row is absent from rowsAdapter. onResume relies on this to
     * add or remove rows without creating duplicates.
     */
    private PageRow traktSeriesRow = null;
    private PageRow traktMoviesRow = null;
    private PageRow traktRow = null;
    private PageRow calendarRow = null;
    private PageRow traktProfileRow = null;
    /**
     * Latest values passed to setPlayInfo. InfoUpdateTask reads them when the debounced update
     * finally runs, so only the most recent set reaches the screen.
     */
    private final PlayInfo playInfo = new PlayInfo();
    /**
     * setupViews runs on every onStart, and this flag keeps buildMenu from adding a second set of
     * icons. rebuildMenu clears it before rebuilding.
     */
    private boolean menuBuilt = false;
    /**
     * The row the header listener handled last. If the same row is reported again, the listener
     * returns before touching icons or selection.
     */
    private PageRow lastSelectedRow = null;
    /**
     * Starts true, so the header listener ignores exactly one callback, the first one, and clears
     * the flag there.
     */
    private boolean skipSelection = true;

    // for episode chooser
    TextView[] episodeTitles;
    /**
     * The four arrays are filled in setupViews and have four slots each. Index i in every array
     * refers to the same chooser slot. RowImageListener and its runnables read episodeThumbs and
     * episodeTitles directly, which is why these fields are not private.
     */
    TextView[] episodeSubtitles;
    ImageView[] episodeImages;
    ImageView[] episodeThumbs;
    /**
     * Looked up inside the activity's info_panel view in setupViews. It is shown only by
     * showEpisodes and by the transition listener.
     */
    private RelativeLayout episodesPanel;

    /**
     * Holds one pending set of info values. The strings start as "" and the Uris as null, and
     * InfoUpdateTask turns a null Uri into "" before loadBackdrops reads it.
     */
    private class PlayInfo {
        public String title = "";
        public String subtitle = "";
        public String headline = "";
        public String detail = "";
        public String extra = "";
        public String genre = "";
        public String rating = "";
        public String logo = "";
        public Uri backdropUri = null;
        public Uri posterUri = null;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the RowFragmentFactory below is built. The factory keeps the
        // backgroundManager reference and calls setColor on it in its constructor.
        initBackground();

        setupSearch();

        // Every PageRow gets its page fragment from this factory, which picks the fragment class
        // by the row's header id.
        getMainFragmentRegistry().registerFragment(PageRow.class, new MainFragment.RowFragmentFactory(backgroundManager));

        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        // The adapter is installed before buildRows fills it, so the rows added there reach the
        // browse UI through the adapter's change notifications.
        setAdapter(rowsAdapter);

        buildRows();
    }

    @Override
    public void onDestroy() {
        // Drops any queued info update so showInfo and loadBackdrops do not run after the fragment
        // is destroyed. initBackground set infoUpdater in onCreate, so it is non-null here.
        handler.removeCallbacks(infoUpdater);
        backgroundManager = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Cleared before the super call, so isInForeground reports false during pausing.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // Three layouts are possible: split Trakt rows (series and movies), one combined Trakt
        // row, or no Trakt rows. Each branch first removes the rows that belong to the other
        // layouts, so a preference change made between resumes swaps the rows without leaving
        // stale ones.
        if (WeydGlobals.isTraktEnabled()
                && WeydGlobals.prefs.getBoolean(getString(R.string.settings_key_home_trakt_rows),
                getResources().getBoolean(R.bool.settings_default_home_trakt_rows))) {
            if (WeydGlobals.prefs.getBoolean(
                    getString(R.string.settings_key_home_trakt_split), getResources().getBoolean(R.bool.settings_default_home_trakt_split))) {
                // Split Trakt
                // Series/Shows
                if (traktRow != null) {
                    rowsAdapter.remove(traktRow);
                    traktRow = null;
                }
                // Movies is inserted at 0 first and Series at 0 after it, so Series ends at index
                // 0 and Movies at index 1. This is the same order buildRows uses. Each row is
                // added only if its field is null, so a repeated resume adds nothing.
                if (traktMoviesRow == null) {
                    // These ids (-1L here, -2L and -3L below) match the int ids that buildRows
                    // uses and that RowFragmentFactory compares against.
                    HeaderItem header =
                            new HeaderItem(-1L, "Trakt Movies");
                    traktMoviesRow = new PageRow(header);
                    rowsAdapter.add(0, traktMoviesRow);
                }
                if (traktSeriesRow == null) {
                    HeaderItem header =
                            new HeaderItem(-2L, "Trakt Series");
                    traktSeriesRow = new PageRow(header);
                    rowsAdapter.add(0, traktSeriesRow);
                }
            } else {
                //All Shows
                if (traktMoviesRow != null) {
                    rowsAdapter.remove(traktMoviesRow);
                    traktMoviesRow = null;
                }
                if (traktSeriesRow != null) {
                    rowsAdapter.remove(traktSeriesRow);
                    traktSeriesRow = null;
                }
                if (traktRow == null) {
                    HeaderItem header =
                            new HeaderItem(-3L, "Trakt");
                    traktRow = new PageRow(header);
                    rowsAdapter.add(0, traktRow);
                }
            }
        } else {
            if (traktRow != null) {
                rowsAdapter.remove(traktRow);
                traktRow = null;
            }
            if (traktMoviesRow != null) {
                rowsAdapter.remove(traktMoviesRow);
                traktMoviesRow = null;
            }
            if (traktSeriesRow != null) {
                rowsAdapter.remove(traktSeriesRow);
                traktSeriesRow = null;
            }
        }

        if (WeydGlobals.isTraktEnabled()
                && WeydGlobals.prefs.getBoolean(getString(R.string.settings_key_home_trakt_calendar),
                getResources().getBoolean(R.bool.settings_default_home_trakt_calendar))) {
            // r is the index just after the Trakt rows. With the combined traktRow at 0, r = 1.
            // With the split rows, Series at 0 and Movies at 1, r = 2. With no Trakt rows, r = 0
            // and the calendar row goes first.
            if (calendarRow == null) {
                HeaderItem header =
                        new HeaderItem(-4L, "Calendar/History");
                calendarRow = new PageRow(header);
                int r = 0;
                if (traktRow != null) {
                    r = 1;
                } else {
                    if (traktSeriesRow != null) {
                        r = 2;
                    }
                }
                rowsAdapter.add(r, calendarRow);
            }
        } else {
            if (calendarRow != null) {
                rowsAdapter.remove(calendarRow);
                calendarRow = null;
            }
        }

        if (WeydGlobals.isTraktEnabled()) {
            // The header id is 5, the id RowFragmentFactory maps to ProfileFragment.
            if (traktProfileRow == null) {
                HeaderItem header =
                        new HeaderItem(5, "Trakt Profile");
                traktProfileRow = new PageRow(header);
                // Inserted one before the end so it stays just ahead of Settings, which buildRows
                // always adds last. Example: Series, Movies, Cloud, Settings gives size() = 4, so the
                // profile row lands at index 3.
                rowsAdapter.add(rowsAdapter.size() - 1, traktProfileRow);
            }
        } else {
            if (traktProfileRow != null) {
                rowsAdapter.remove(traktProfileRow);
                traktProfileRow = null;
            }
        }

        // Runs after all row changes above, so setSelectedPosition acts on the final row list.
        if (getSelectedPosition() < 0) setSelectedPosition(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start. Views are looked up again each time, while buildMenu adds icons
        // only the first time because of menuBuilt.
        setupViews();

        try {
            // Any exception from showing the release notes is ignored, so the home screen still
            // finishes starting.
            WeydGlobals.showReleaseNotes(getContext(), false);
        } catch (Exception e) {
        }

        // full screen
        try {
            // Asks for fullscreen immersive system UI. Any exception is ignored, such as the one
            // thrown when getView() returns null.
            getView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        // Frees the background manager's drawable references while the screen is not visible.
        backgroundManager.release();
        super.onStop();
    }

    /**
     * Builds the icon column once. Child 0 is the search icon; each later icon gets a negative id,
     * from -4 to -12, and updateMenuIcon switches on that id to choose the drawable to redraw.
     * Clicks on these icons go to menuClickListener, which works from the child position, not the
     * id.
     */
    private void buildMenu() {
        if (menuBuilt) return;
        menuBuilt = true;

        // Unselected style of the icons. updateMenuIcon redraws the same drawables with
        // HomeMenuIcon_Selected to highlight one.
        final Resources.Theme theme =
                new ContextThemeWrapper(WeydGlobals.getAppContext(), R.style.HomeMenuIcon)
                        .getTheme();

        int menuWidth = getResources().getDimensionPixelSize(R.dimen.home_menu_icon_size);
        int menuHeight = getResources().getDimensionPixelSize(R.dimen.home_menu_icon_size);
        // The icons are square, with both sides set to home_menu_icon_size. This single
        // LayoutParams object is passed to every icon added below.
        RelativeLayout.LayoutParams l =
                new RelativeLayout.LayoutParams(menuWidth, menuHeight);
        l.bottomMargin = getResources().getDimensionPixelSize(R.dimen.home_menu_icon_size);

        ImageView img = new ImageView(getContext());
        Drawable d = getResources().getDrawable(R.drawable.home_icon_search, theme);
        img.setBackground(
                getResources().getDrawable(R.drawable.home_icon_search_background, theme));
        img.setImageDrawable(d);
        TypedValue typedValue = new TypedValue();
        // Resolves the homeMenuIconTint attribute from the icon theme and applies the resulting
        // colour int as a colour filter. Only the search icon gets this filter.
        theme.resolveAttribute(R.attr.homeMenuIconTint, typedValue, true);
        img.setColorFilter(typedValue.data);
        img.setOnClickListener(new SearchClickListener());
        img.setLayoutParams(l);
        // setPadding takes raw pixels, so the search icon gets 8 px of padding on each side
        // whatever the screen density.
        img.setPadding(8, 8, 8, 8);
        menuBar.addView(img);

        // Smaller margin for the remaining icons
        l.bottomMargin = getResources().getDimensionPixelSize(R.dimen.home_menu_icon_size) / 2;

        //Trakt
        if (WeydGlobals.isTraktEnabled()
                && WeydGlobals.prefs.getBoolean(getString(R.string.settings_key_home_trakt_rows),
                getResources().getBoolean(R.bool.settings_default_home_trakt_rows))) {
            if (WeydGlobals.prefs.getBoolean(
                    getString(R.string.settings_key_home_trakt_split), getResources().getBoolean(R.bool.settings_default_home_trakt_split))) {
                //Trakt split

                img = new ImageView(getContext());
                d = getResources().getDrawable(R.drawable.home_icon_trakt_series, theme);
                img.setImageDrawable(d);
                img.setLayoutParams(l);
                // -8 and -9 (below) are the ids updateMenuIcon maps back to the Trakt series and
                // Trakt movies drawables.
                img.setId(-8);
                img.setOnClickListener(menuClickListener);
                menuBar.addView(img);

                img = new ImageView(getContext());
                d = getResources().getDrawable(R.drawable.home_icon_trakt_movies, theme);
                img.setImageDrawable(d);
                img.setLayoutParams(l);
                img.setId(-9);
                img.setOnClickListener(menuClickListener);
                menuBar.addView(img);
            } else {
                // Trakt regular
                img = new ImageView(getContext());
                d = getResources().getDrawable(R.drawable.home_icon_trakt, theme);
                img.setImageDrawable(d);
                img.setLayoutParams(l);
                // -10 identifies the combined Trakt icon in updateMenuIcon.
                img.setId(-10);
                img.setOnClickListener(menuClickListener);
                menuBar.addView(img);
            }
        }

        // Cal/History
        if (WeydGlobals.isTraktEnabled()
                && WeydGlobals.prefs.getBoolean(getString(R.string.settings_key_home_trakt_calendar),
                getResources().getBoolean(R.bool.settings_default_home_trakt_calendar))) {
            img = new ImageView(getContext());
            d = getResources().getDrawable(R.drawable.home_icon_calendar, theme);
            img.setImageDrawable(d);
            img.setLayoutParams(l);
            // -11 identifies the calendar icon in updateMenuIcon.
            img.setId(-11);
            img.setOnClickListener(menuClickListener);
            menuBar.addView(img);
        }

        img = new ImageView(getContext());
        d = getResources().getDrawable(R.drawable.home_icon_series, theme);
        img.setImageDrawable(d);
        img.setLayoutParams(l);
        // -7, -6 and -5 identify the series, movies and cloud icons, matching the Series, Movies
        // and Cloud rows that buildRows adds in that order.
        img.setId(-7);
        img.setOnClickListener(menuClickListener);
        menuBar.addView(img);

        img = new ImageView(getContext());
        d = getResources().getDrawable(R.drawable.home_icon_movies, theme);
        img.setImageDrawable(d);
        img.setLayoutParams(l);
        img.setId(-6);
        img.setOnClickListener(menuClickListener);
        menuBar.addView(img);

        img = new ImageView(getContext());
        d = getResources().getDrawable(R.drawable.home_icon_cloud, theme);
        img.setImageDrawable(d);
        img.setLayoutParams(l);
        img.setId(-5);
        img.setOnClickListener(menuClickListener);
        menuBar.addView(img);

        if (WeydGlobals.isTraktEnabled()) {
            img = new ImageView(getContext());
            try {
                // An empty getTraktProfileUrl value gives the static drawable. Otherwise Glide loads
                // from that value into the icon, with the same drawable passed in. Any exception
                // falls back to the static drawable.
                if (WeydGlobals.getTraktProfileUrl().isEmpty()) {
                    d = getResources().getDrawable(R.drawable.home_icon_trakt, theme);
                    img.setImageDrawable(d);
                } else {
                    // Glide loads the profile picture into the icon with circleCrop. The
                    // placeholder drawable is loaded with a null theme, so it does not use the
                    // menu icon style.
                    com.bumptech.glide.Glide.with(getContext())
                            .load(WeydGlobals.getTraktProfileUrl())
                            .apply(com.bumptech.glide.request.RequestOptions.placeholderOf(getResources().getDrawable(
                                    R.drawable.home_icon_trakt, null)))
                            .circleCrop()
                            .into(img);
                }
            } catch (Exception exception) {
                d = getResources().getDrawable(R.drawable.home_icon_trakt, theme);
                img.setImageDrawable(d);
            }
            img.setLayoutParams(l);
            // -12 identifies the profile icon. It is added only while Trakt is enabled, just as
            // the profile row is.
            img.setId(-12);
            img.setOnClickListener(menuClickListener);
            menuBar.addView(img);
        }

        // Settings is added last, matching the Settings row that buildRows always adds last.
        img = new ImageView(getContext());
        d = getResources().getDrawable(R.drawable.home_icon_settings, theme);
        img.setImageDrawable(d);
        img.setLayoutParams(l);
        img.setId(-4);
        img.setOnClickListener(menuClickListener);
        menuBar.addView(img);
    }

    /**
     * Initial row list. The header ids used here (-4 to -1, 1 to 5) are the values
     * RowFragmentFactory.createFragment compares against. Settings is added last, which onResume relies on when it
     * inserts the profile row.
     */
    private void buildRows() {
        // Add rows if they are enabled

        if (WeydGlobals.isTraktEnabled()
                && WeydGlobals.prefs.getBoolean(getString(R.string.settings_key_home_trakt_rows),
                getResources().getBoolean(R.bool.settings_default_home_trakt_rows))) {
            if (WeydGlobals.prefs.getBoolean(
                    getString(R.string.settings_key_home_trakt_split), getResources().getBoolean(R.bool.settings_default_home_trakt_split))) {
                // The header ids here must match RowFragmentFactory.createFragment. An id it does
                // not know makes that method throw IllegalArgumentException when the row is
                // opened.
                HeaderItem header = new HeaderItem(-2, "Trakt Series");
                traktSeriesRow = new PageRow(header);
                rowsAdapter.add(traktSeriesRow);

                header = new HeaderItem(-1, "Trakt Movies");
                traktMoviesRow = new PageRow(header);
                rowsAdapter.add(traktMoviesRow);
            } else {
                HeaderItem header = new HeaderItem(-3, "Trakt");
                traktRow = new PageRow(header);
                rowsAdapter.add(traktRow);
            }

            // The calendar row is added here only when Trakt rows are enabled as well. onResume
            // adds it on the calendar preference alone.
            if (WeydGlobals.isTraktEnabled()
                    && WeydGlobals.prefs.getBoolean(getString(R.string.settings_key_home_trakt_calendar),
                    getResources().getBoolean(R.bool.settings_default_home_trakt_calendar))) {
                HeaderItem header = new HeaderItem(-4, "Calendar/History");
                calendarRow = new PageRow(header);
                rowsAdapter.add(calendarRow);
            }
        }

        HeaderItem header = new HeaderItem(1, "Series");
        PageRow r = new PageRow(header);
        rowsAdapter.add(r);

        header = new HeaderItem(2, "Movies");
        r = new PageRow(header);
        rowsAdapter.add(r);

        header = new HeaderItem(3, "Cloud");
        r = new PageRow(header);
        rowsAdapter.add(r);

        if (WeydGlobals.isTraktEnabled()) {
            header = new HeaderItem(5, "Trakt Profile");
            traktProfileRow = new PageRow(header);
            rowsAdapter.add(traktProfileRow);
        }

        header = new HeaderItem(4, "Settings");
        r = new PageRow(header);
        rowsAdapter.add(r);
    }

    private void initBackground() {
        // Gets the activity's BackgroundManager and attaches it to the window. RowFragmentFactory
        // is built right after this in onCreate and calls setColor on the manager.
        backgroundManager = BackgroundManager.getInstance(getActivity());
        backgroundManager.attach(getActivity().getWindow());
        placeholder = getResources().getDrawable(R.drawable.home_backdrop_placeholder, null);

        // Created once here. scheduleInfoUpdate, setDetailsVisible and onDestroy all cancel this
        // same instance.
        infoUpdater = new InfoUpdateTask();

        displayMetrics = new DisplayMetrics();
        // Fills displayMetrics with the default display size. loadBackdrops uses that size as the
        // requested backdrop size.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    @Override
    public void setSelectedPosition(int position) {
        // Clears the highlight on the icon for whatever getSelectedPosition reports before the super call. 500 ms
        // later it highlights the icon for the value it reports then. Failures in the delayed step
        // are ignored.
        updateMenuIcon(getSelectedPosition(), false);

        // This runs between the two icon updates. Before it, getSelectedPosition gives the old
        // row; after it, the new one.
        super.setSelectedPosition(position);

        // The handler uses the calling thread's looper. getSelectedPosition is read when the
        // runnable runs, so the icon highlighted is the one for the position at that moment, not
        // for the position argument.
        new Handler(Looper.myLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updateMenuIcon(getSelectedPosition(), true);
                        } catch (Exception e) {
                        }
                    }
                },
                500);
    }

    /**
     * Redraws the icon for row pos with the selected or unselected style. Exceptions are ignored,
     * and an index past the last child returns through the null check.
     */
    private void updateMenuIcon(int pos, boolean selected) {
        // Moves from row index to child index because child 0 is search. Example: row 2 becomes
        // child 3. For position -1 the child is the search icon, whose id is View.NO_ID (-1); no
        // case matches it, so nothing changes.
        pos++;

        try {
            ImageView img = (ImageView) menuBar.getChildAt(pos);
            if (img == null) return;

            // Chooses the theme the drawables are resolved with: HomeMenuIcon_Selected when
            // highlighting, HomeMenuIcon otherwise.
            Resources.Theme oldTheme = selected
                                               ? new ContextThemeWrapper(
                            WeydGlobals.getAppContext(), R.style.HomeMenuIcon_Selected)
                                                       .getTheme()
                                               : new ContextThemeWrapper(
                            WeydGlobals.getAppContext(), R.style.HomeMenuIcon)
                                                       .getTheme();

            // Each id was set in buildMenu. An id with no case here leaves the icon unchanged.
            switch (img.getId()) {
                case -8:
                    img.setImageDrawable(
                            getResources().getDrawable(R.drawable.home_icon_trakt_series, oldTheme));
                    break;
                case -9:
                    img.setImageDrawable(
                            getResources().getDrawable(R.drawable.home_icon_trakt_movies, oldTheme));
                    break;
                case -10:
                    img.setImageDrawable(
                            getResources().getDrawable(R.drawable.home_icon_trakt, oldTheme));
                    break;
                case -11:
                    img.setImageDrawable(
                            getResources().getDrawable(R.drawable.home_icon_calendar, oldTheme));
                    break;
                case -12:
                    // Same rule as in buildMenu: an empty getTraktProfileUrl value gives the static
                    // drawable, and any exception falls back to it.
                    try {
                        // When the profile URL is non-empty, Glide reloads the avatar, so the
                        // selected flag makes no difference to that icon's image.
                        if (WeydGlobals.getTraktProfileUrl().isEmpty()) {
                            img.setImageDrawable(getResources().getDrawable(
                                    R.drawable.home_icon_trakt, oldTheme));
                        } else {
                            com.bumptech.glide.Glide.with(getContext())
                                    .load(WeydGlobals.getTraktProfileUrl())
                                    .apply(com.bumptech.glide.request.RequestOptions.placeholderOf(
                                            getResources().getDrawable(R.drawable.home_icon_trakt,
                                                    null)))
                                    .circleCrop()
                                    .into(img);
                        }
                    } catch (Exception exception) {
                        img.setImageDrawable(getResources().getDrawable(
                                R.drawable.home_icon_trakt, oldTheme));
                    }
                    break;
                case -4:
                    img.setImageDrawable(
                            getResources().getDrawable(R.drawable.home_icon_settings, oldTheme));
                    break;
                case -6:
                    img.setImageDrawable(
                            getResources().getDrawable(R.drawable.home_icon_movies, oldTheme));
                    break;
                case -5:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.home_icon_cloud, oldTheme));
                    break;
                case -7:
                    img.setImageDrawable(
                            getResources().getDrawable(R.drawable.home_icon_series, oldTheme));
                    break;
            }
        } catch (Exception e) {
        }
    }

    private void setupSearch() {
        // Makes the browse fragment's search affordance open SearchActivity through
        // searchListener.
        setOnSearchClickedListener(searchListener);
    }

    private void setupViews() {
        // Runs on every onStart through setupViews, so the badge, title, header state and
        // listeners are set again each time.
        setBadgeDrawable(getActivity().getResources().getDrawable(R.drawable.home_title_badge, null));
        setTitle(getString(R.string.home_browse_title));

        // set headers state
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);

        // The listener is kept in transitionListener. Its stop callback decides which panel shows
        // after each headers transition.
        setBrowseTransitionListener(transitionListener = new MainFragment.BrowseTransitionListener());

        //Setup info views
        View iview = getActivity().findViewById(R.id.info_panel);
        titleView = iview.findViewById(R.id.title);
        posterFallback = iview.findViewById(R.id.posterFallback);
        posterView = iview.findViewById(R.id.poster);
        subtitleView = iview.findViewById(R.id.subtitle);
        genreView = iview.findViewById(R.id.genre);
        extraView = iview.findViewById(R.id.extra);
        detailView = iview.findViewById(R.id.detail);
        badgeView = iview.findViewById(R.id.badge);
        logoView = iview.findViewById(R.id.logo);
        ratingView = iview.findViewById(R.id.mpaa);
        starView = iview.findViewById(R.id.star);
        infoPanel = iview.findViewById(R.id.info_panel_group);
        backdropView = iview.findViewById(R.id.background);

        detailsPanel = iview.findViewById(R.id.details_panel_group);
        descriptionView = iview.findViewById(R.id.descriptionText);
        
        // buildMenu, called below, adds its icons to this layout, so the lookup must come first.
        menuBar = getView().findViewById(R.id.menuLayout);

        // episode chooser panel
        episodesPanel = iview.findViewById(R.id.episodes_panel_group);

        // Slot order is episode 1 to 4. showEpisodes fills slot i from episodes.items[i].
        episodeTitles = new TextView[]{
                getView().findViewById(R.id.episode1Title),
                getView().findViewById(R.id.episode2Title),
                getView().findViewById(R.id.episode3Title),
                getView().findViewById(R.id.episode4Title)
        };
        episodeSubtitles = new TextView[]{
                getView().findViewById(R.id.episode1Subtitle),
                getView().findViewById(R.id.episode2Subtitle),
                getView().findViewById(R.id.episode3Subtitle),
                getView().findViewById(R.id.episode4Subtitle)
        };
        episodeImages = new ImageView[]{
                getView().findViewById(R.id.episode1Image),
                getView().findViewById(R.id.episode2Image),
                getView().findViewById(R.id.episode3Image),
                getView().findViewById(R.id.episode4Image)
        };
        episodeThumbs = new ImageView[]{
                getView().findViewById(R.id.episode1Thumb),
                getView().findViewById(R.id.episode2Thumb),
                getView().findViewById(R.id.episode3Thumb),
                getView().findViewById(R.id.episode4Thumb)
        };

        buildMenu();
        // The brand colour follows the current headers state. The menu bar is made visible only
        // when content is showing; in the headers state it keeps its current visibility.
        if (isShowingHeaders()) {
            setBrandColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.home_brand_headers));
        } else {
            setBrandColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.home_brand_content));
            menuBar.setVisibility(View.VISIBLE);
        }
        setSearchAffordanceColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.home_search_affordance));

        // Every header, whatever its row, gets a new plain RowHeaderPresenter.
        setHeaderPresenterSelector(
                new PresenterSelector() {
                    @Override
                    public Presenter getPresenter(Object item) {
                        return new RowHeaderPresenter();
                    }
                });

        // Keeps the selected row and the icon highlights in step with the header that has focus.
        getHeadersSupportFragment()
                .setOnHeaderViewSelectedListener(
                        new androidx.leanback.app.HeadersSupportFragment.OnHeaderViewSelectedListener() {
                            @Override
                            public void onHeaderSelected(RowHeaderPresenter.ViewHolder rowViewHolder, Row row) {
                                if (skipSelection) {
                                    skipSelection = false;
                                    return;
                                }

                                PageRow r = (PageRow) row;
                                if (lastSelectedRow == r) return;
                                // Walks the rows in order. Rows before the match have their icon
                                // highlight cleared; at the match the selection moves there and
                                // the loop stops, so rows after it are not touched. Example:
                                // selecting the row at index 2 clears icons for rows 0 and 1, then
                                // selects 2.
                                for (int i = 0; i < rowsAdapter.size(); i++) {
                                    if (rowsAdapter.get(i) != r) {
                                        updateMenuIcon(i, false);
                                        continue;
                                    }

                                    try {
                                        // In touch mode the move is done as setSelectedPosition(i, false), then
                                        // the three-argument form 100 ms later. Otherwise setSelectedPosition(i), which also handles
                                        // the icon highlight.
                                        if (getHeadersSupportFragment().getVerticalGridView().isInTouchMode()) {
                                            setSelectedPosition(i, false);
                                            final int index = i;
                                            new Handler(Looper.myLooper()).postDelayed(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // The three-argument form also passes a task that
                                                                // targets item position 1 inside the selected row's
                                                                // view holder. Exceptions are ignored.
                                                                setSelectedPosition(index, true, new ListRowPresenter.SelectItemViewHolderTask(1));
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                    },
                                                    100);
                                        } else {
                                            setSelectedPosition(i);
                                        }
                                    } catch (Exception e) {
                                    }
                                    break;
                                }

                                // Recorded even when no adapter row matched or the selection
                                // threw, so a later callback for the same row returns early.
                                lastSelectedRow = r;
                            }
                        });
    }

    /**
     * Debounces info updates. Each call cancels the pending run and starts a new 400 ms wait.
     * Example: calls at 0, 200 and 300 ms give one run at 700 ms, which uses the values from the
     * last call.
     */
    private void scheduleInfoUpdate() {
        handler.removeCallbacks(infoUpdater);
        handler.postDelayed(infoUpdater, 400);
    }

    /**
     * Loads the poster into posterView and the backdrop into backdropView. An empty URL skips that
     * load: an empty poster URL shows the text fallback, and an empty backdrop URL clears the
     * backdrop. Poster errors are caught and ignored, and the backdrop step runs in any case.
     */
    private void loadBackdrops(String imageUrl, String cardImageUrl) {
        try {
            if (!cardImageUrl.isEmpty()) {
                // submit() starts a load with no view target, so the bitmap arrives only through
                // the listener. The listener hands UI work to posterView.post so it runs on the UI
                // thread.
                com.bumptech.glide.Glide.with(WeydGlobals.getAppContext())
                        .asBitmap()
                        .load(cardImageUrl)
                        .listener(
                                new com.bumptech.glide.request.RequestListener() {
                                    // Typed overload. The generic onResourceReady below casts its
                                    // resource to Bitmap and calls this method.
                                    public boolean onResourceReady(
                                            Bitmap bitmap,
                                            Object model,
                                            com.bumptech.glide.request.target.Target target,
                                            DataSource dataSource,
                                            boolean isFirstResoure) {
                                        posterView.post(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // On success the poster replaces the text fallback.
                                                            // The failure callback onLoadFailed does the reverse.
                                                            posterView.setImageBitmap(
                                                                    Utils.prepareBitmap(bitmap));
                                                            posterView.setVisibility(View.VISIBLE);
                                                            posterFallback.setVisibility(View.GONE);

                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                });
                                        // Returning false leaves the request unconsumed, so Glide
                                        // goes on with its normal result handling.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(
                                            Object resource,
                                            Object model,
                                            com.bumptech.glide.request.target.Target target,
                                            DataSource dataSource,
                                            boolean isFirstResource) {
                                        return onResourceReady((Bitmap) resource, model, target, dataSource,
                                                isFirstResource);
                                    }

                                    @Override
                                    public boolean onLoadFailed(
                                            com.bumptech.glide.load.engine.GlideException error,
                                            Object model,
                                            com.bumptech.glide.request.target.Target target,
                                            boolean isFirstResource) {
                                        posterView.post(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            posterView.setVisibility(View.GONE);
                                                            posterFallback.setVisibility(
                                                                    View.VISIBLE);
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                });
                                        // The failure is not consumed either. The poster swaps to
                                        // the text fallback on the UI thread.
                                        return false;
                                    }
                                })
                        .submit();
            } else {
                posterView.setVisibility(View.GONE);
                posterFallback.setVisibility(View.VISIBLE);
            }
        } catch (Exception except) {
        }

        // Backgroud image
        if (imageUrl.isEmpty()) {
            // Passing null clears any previous backdrop, so an item without a backdrop does not
            // keep the last one.
            backdropView.setImageBitmap(null);
        } else {
            DisplayMetrics metrics = displayMetrics;

            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            com.bumptech.glide.request.RequestOptions options =
                    new com.bumptech.glide.request.RequestOptions()
                            .centerCrop()
                            .placeholder(placeholder)
                            .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop())
                            .placeholder(placeholder);
            // Requests a bitmap at the width and height stored in initBackground and sets it on
            // backdropView when it is ready.
            com.bumptech.glide.Glide.with(WeydGlobals.getAppContext())
                    .asBitmap()
                    .load(imageUrl)
                    .apply(options)
                    .into(
                            new com.bumptech.glide.request.target.SimpleTarget(width, height) {
                                @Override
                                public void onResourceReady(Object resource, com.bumptech.glide.request.transition.Transition transition) {
                                    this.onResourceReady((Bitmap) resource, transition);
                                }

                                public void onResourceReady(
                                        Bitmap bitmap,
                                        com.bumptech.glide.request.transition.Transition transition) {
                                    backdropView.setImageBitmap(bitmap);
                                }
                            });
        }
    }

    /**
     * Rebuilds the icons from the current preferences. menuBar must already be set, which happens
     * in setupViews during onStart.
     */
    public void rebuildMenu() {
        menuBuilt = false;
        menuBar.removeAllViews();
        buildMenu();
    }

    /**
     * True when the current page is a TraktFragment that reports it is showing details, or when it
     * is a CalendarFragment. False for every other page.
     */
    public boolean isShowingDetails() {
        if (getMainFragment() instanceof TraktFragment) {
            return ((TraktFragment) getMainFragment()).isShowingDetails();
        }

        if (getMainFragment() instanceof CalendarFragment) {
            return true;
        }
        return false;
    }

    public boolean isInForeground() {
        return resumed;
    }

    /**
     * True on the home menu: the headers are shown, no page has the screen.
     */
    public boolean isOnHome() {
        return isShowingHeaders();
    }

    /**
     * True while a PlaybackFragment is registered, i.e. a video plays.
     */
    public boolean isPlaybackActive() {
        return WeydGlobals.getPlaybackFragment() != null;
    }

    /**
     * Shows or hides the side icon bar.
     */
    public void setControlsVisible(boolean visible) {
        menuBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Replaces the calendar row in place. Null drops it; onResume then adds a new one (with a new
     * CalendarFragment) while the calendar is enabled.
     */
    public void setCalendarRow(Row row) {
        // The index is read before removal, and an absent row (-1) becomes 0. Example: with the
        // calendar row at index 2, the replacement goes back to index 2.
        int index = rowsAdapter.indexOf(calendarRow);
        if (calendarRow != null) rowsAdapter.remove(calendarRow);
        calendarRow = (PageRow) row;
        if (calendarRow != null) rowsAdapter.add(Math.max(index, 0), calendarRow);
    }

    public void setPlayInfo(String title, String subtitle, String headline, String detail,
                            String extra, String genre, String logo, Uri backdropUri,
                            Uri posterUri, String rating) {
        // The background changes right away, while the text and images wait for the debounced
        // InfoUpdateTask.
        infoPanel.setBackgroundColor(Color.BLACK);

        playInfo.title = title;
        playInfo.subtitle = subtitle;
        playInfo.headline = headline;
        playInfo.detail = detail;
        playInfo.extra = extra;
        playInfo.genre = genre;
        playInfo.rating = rating;
        playInfo.backdropUri = backdropUri;
        playInfo.logo = logo;
        playInfo.posterUri = posterUri;

        // Only the last call within 400 ms reaches showInfo and loadBackdrops.
        scheduleInfoUpdate();
    }

    /**
     * Each view change is posted to that view's queue and wrapped in its own try, so one failed
     * update does not stop the rest. Note the mapping: subtitle sets posterFallback's text,
     * heading sets subtitleView, ratingStar sets the star and ratingView, and rating selects the
     * drawable in logoView.
     */
    public void showInfo(String title, String subtitle, String heading,
                         String detail, String extra, String genre, String ratingStar, String rating) {

        infoPanel.setBackgroundColor(Color.BLACK);

        titleView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    titleView.setText(title);
                } catch (Exception e) {
                }
            }
        });

        posterFallback.post(new Runnable() {
            @Override
            public void run() {
                try {
                    posterFallback.setText(subtitle);
                } catch (Exception e) {
                }
            }
        });

        subtitleView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    subtitleView.setText(heading);
                } catch (Exception e) {
                }
            }
        });

        ratingView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null, empty or "0.0" ratingStar hides both the star and the text. Any
                    // other value is shown as text, and Utils.ratingColorHex gives the star's tint
                    // for it.
                    if (ratingStar == null
                            || ratingStar.isEmpty()
                            || ratingStar.equals("0.0")) {
                        ratingView.setText("");
                        starView.setVisibility(View.INVISIBLE);
                        starView.setColorFilter(Color.parseColor("#ffd700"));
                        ratingView.setVisibility(View.INVISIBLE);
                    } else {
                        starView.setVisibility(View.VISIBLE);
                        ratingView.setVisibility(View.VISIBLE);
                        starView.setColorFilter(Color.parseColor(Utils.ratingColorHex(ratingStar)));
                        ratingView.setText(ratingStar);
                    }
                } catch (Exception e) {
                }
            }
        });

        genreView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (genre == null || genre.isEmpty()) {
                        genreView.setVisibility(View.GONE);
                    } else {
                        // The prefix test runs on the lower-cased text, so a genre starting with
                        // "Last" or "LAST" also gets home_genre_last.
                        if (genre.toLowerCase().startsWith("last")) {
                            genreView.setTextColor(
                                    getResources().getColor(R.color.home_genre_last, null));
                        } else {
                            genreView.setTextColor(
                                    getResources().getColor(R.color.home_genre, null));
                        }
                        genreView.setVisibility(View.VISIBLE);
                        genreView.setText(genre);
                    }
                } catch (Exception e) {
                }
            }
        });

        logoView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // WeydGlobals.getRatingDrawable returns the drawable for this rating. A
                        // null result hides logoView.
                        Drawable ratingDrawable = WeydGlobals.getRatingDrawable(rating);
                        logoView.setImageDrawable(ratingDrawable);
                        if (ratingDrawable == null)
                            logoView.setVisibility(View.GONE);
                        else
                            logoView.setVisibility(View.VISIBLE);
                    }
                });

        detailView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An empty detail makes the view INVISIBLE, not GONE, so it still
                            // takes up its space in the layout.
                            if (detail.isEmpty()) detailView.setVisibility(View.INVISIBLE);
                            else {
                                detailView.setVisibility(View.VISIBLE);
                                detailView.setText(detail);
                            }
                        } catch (Exception e) {
                        }
                    }
                });

        extraView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (extra.isEmpty()) extraView.setVisibility(View.INVISIBLE);
                            else {
                                extraView.setVisibility(View.VISIBLE);
                                extraView.setText(extra);
                            }
                        } catch (Exception e) {
                        }
                    }
                });

        badgeView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The badge follows extra, not detail. It shows only when extra is
                            // non-empty.
                            if (extra.isEmpty()) badgeView.setVisibility(View.INVISIBLE);
                            else badgeView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }
                    }
                });

        // While an overlay is wanted, infoPanel keeps its visibility. Otherwise it is hidden in
        // the headers state and shown while content is showing.
        if (!detailsVisible) {
            try {
                if (isShowingHeaders()) {
                    infoPanel.setVisibility(View.INVISIBLE);
                } else {
                    infoPanel.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows or hides the description overlay. It always hides the episode chooser and clears
     * showEpisodes, and it sets detailsVisible before any early return, so a later transition end
     * sees the new state.
     */
    public void showOverlay(boolean visible, String description) {

        if (episodesPanel != null) {
            episodesPanel.setVisibility(View.INVISIBLE);
        }

        detailsVisible = visible;
        showEpisodes = false;

        if (visible) {
            descriptionView.setText(description);
        }

        if (visible) {
            // showing details
            infoPanel.setVisibility(View.INVISIBLE);

            // During a headers transition the panel is left hidden. onHeadersTransitionStop shows
            // it afterwards because detailsVisible is now true.
            if (!isInHeadersTransition()) detailsPanel.setVisibility(View.VISIBLE);
        } else {
            if (getMainFragment() instanceof TraktFragment) {
                // On these pages hiding stops here, and both panels keep their current visibility.
                if (((TraktFragment) getMainFragment()).isShowingDetails()) return;
            }

            if (getMainFragment() instanceof CalendarFragment) {
                return;
            }

            if (!isInHeadersTransition()) infoPanel.setVisibility(View.VISIBLE);

            // Hidden even while a transition runs. The info panel, by contrast, waits for the
            // transition end.
            detailsPanel.setVisibility(View.INVISIBLE);
        }
    }

    public void setDetailsVisible(boolean visible) {
        // Any open details or episodes overlay is closed first, whichever way visible points.
        if (detailsVisible) {
            // Was already showing details
            detailsVisible = false;
            detailsPanel.setVisibility(View.INVISIBLE);
            episodesPanel.setVisibility(View.INVISIBLE);
        }

        if (visible) {
            infoVisible = true;
            infoPanel.setBackgroundColor(Color.BLACK);
            // The info panel is shown or hidden here only in the headers state. While content is
            // showing, the transition listener decides.
            if (isShowingHeaders()) infoPanel.setVisibility(View.VISIBLE);
        } else {
            if (isShowingHeaders()) infoPanel.setVisibility(View.GONE);
            // Cancels any queued info update, so a stale showInfo cannot bring the panel back
            // while info is off.
            handler.removeCallbacks(infoUpdater);
            infoVisible = false;
            infoPanel.setBackground(null);
        }

        // While content is showing, the window background is black and the details panel gets a
        // black background, posted to the panel's queue.
        if (!isShowingHeaders()) {
            try {
                // Hide Background on detail page
                backgroundManager.setColor(Color.BLACK);
                detailsPanel.post(new Runnable() {
                    @Override
                    public void run() {
                        detailsPanel.setBackgroundColor(Color.BLACK);
                    }
                });
            } catch (Exception e) {
            }
        }

        if (isShowingHeaders()) {
            try {
                // Moves focus to getVerticalGridView() of the current fragment for the four types listed. Other
                // fragments get no focus change.
                Fragment f = getMainFragment();
                if (f instanceof CloudFragment) {
                    ((CloudFragment) f).getVerticalGridView().requestFocus();
                } else if (f instanceof TraktFragment) {
                    ((TraktFragment) f).getVerticalGridView().requestFocus();
                } else if (f instanceof SeriesFragment) {
                    ((SeriesFragment) f).getVerticalGridView().requestFocus();
                } else if (f instanceof MoviesFragment) {
                    ((MoviesFragment) f).getVerticalGridView().requestFocus();
                }
            } catch (Exception e) {
            }

            // Asks for the headers to close 500 ms later, after the focus request above.
            // startHeadersTransition(false) moves from the headers to the content page.
            new Handler(Looper.myLooper())
                    .postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        startHeadersTransition(false);
                                    } catch (Exception e) {
                                    }
                                }
                            },
                            500);
        }
    }

    /**
     * Sets both flags to visible, so after a headers transition the listener shows the episodes
     * panel. Hiding clears both flags and shows the info panel unless a transition is running.
     */
    public void showEpisodes(boolean visible, String description, EpisodeChoices episodes) {
        detailsVisible = visible;
        showEpisodes = visible;

        if (visible) {
            descriptionView.setText(description);
        }

        if (visible) {
            infoPanel.setVisibility(View.INVISIBLE);

            // episodes is only read on this path. Its items must number at most four, the
            // size of the episode arrays. Each item's airTime, imageUrl and thumbUrl must be
            // non-null.
            if (!isInHeadersTransition()) {
                // This subtitle view is looked up on each call and receives description once the
                // slots are filled.
                TextView sub = getView().findViewById(R.id.episodesSubtitle);

                for (int i = 0; i < episodes.items.length; i++) {
                    EpisodeChoice item = episodes.items[i];
                    item.type.equals("tv");

                    // title & subtitle
                    episodeTitles[i].setText(item.title);
                    // An empty airTime leaves only the label. Otherwise the two are joined with "
                    // @ ": label "E2" with airTime "20:00" gives "E2 @ 20:00".
                    if (item.airTime.isEmpty()) {
                        episodeSubtitles[i].setText(item.label);
                    } else {
                        episodeSubtitles[i].setText(item.label + " @ " + item.airTime);
                    }

                    // Backdrop Image
                    if (item.imageUrl.isEmpty()) {
                        episodeImages[i].setImageDrawable(
                                getResources().getDrawable(
                                        R.drawable.home_episode_placeholder, null));
                    } else {
                        // Glide loads the image straight into the slot view, with the episode
                        // placeholder shown until it arrives.
                        com.bumptech.glide.Glide.with(WeydGlobals.getAppContext())
                                .load(item.imageUrl)
                                .placeholder(getResources().getDrawable(
                                        R.drawable.home_episode_placeholder, null))
                                .into(episodeImages[i]);
                    }

                    // With no thumbnail URL the slot shows its title text right away. With one,
                    // RowImageListener swaps title and thumbnail once the load succeeds or fails.
                    if (item.thumbUrl.isEmpty()) {
                        episodeThumbs[i].setVisibility(View.GONE);
                        episodeTitles[i].setVisibility(View.VISIBLE);
                    } else {
                        // Here this is the MainFragment, which RowImageListener keeps with slot
                        // index i.
                        com.bumptech.glide.Glide.with(WeydGlobals.getAppContext())
                                .asBitmap()
                                .load(item.thumbUrl)
                                .listener(new RowImageListener(this, i))
                                .submit();
                    }
                }
                // Slots past the chooser's items are hidden, so no earlier episode stays in view.
                for (int i = 0; i < episodeTitles.length; i++)
                    ((View) episodeTitles[i].getParent()).setVisibility(i < episodes.items.length ? View.VISIBLE : View.INVISIBLE);
                sub.setText(description);
                // In the headers state the episodes panel stays hidden. The transition listener
                // shows it later because detailsVisible and showEpisodes are both set.
                if (!isShowingHeaders()) {
                    // activate thumbnail view
                    episodesPanel.setVisibility(View.VISIBLE);

                    detailsPanel.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if (!isInHeadersTransition()) infoPanel.setVisibility(View.VISIBLE);
            detailsPanel.setVisibility(View.INVISIBLE);
            episodesPanel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * onHeadersTransitionStart hides every panel and the menu when a transition starts and restores the colours when it
     * ends. When onHeadersTransitionStop sees a transition end, it shows the menu again plus exactly one panel, chosen
     * from the state flags.
     */
    protected class BrowseTransitionListener extends BrowseSupportFragment.BrowseTransitionListener {
        /**
         * withHeaders true means the headers are opening: every panel and the menu are hidden, and
         * the current icon loses its highlight. False means the content page is coming in: the
         * brand colour and both backgrounds change to the content look.
         */
        @Override
        public void onHeadersTransitionStart(boolean withHeaders) {
            if (withHeaders) {
                backgroundManager.setColor(WeydGlobals.getAppContext().getResources().getColor(R.color.home_transition_background, null));
                infoPanel.setVisibility(View.INVISIBLE);
                detailsPanel.setVisibility(View.INVISIBLE);
                episodesPanel.setVisibility(View.INVISIBLE);
                detailsPanel.setBackground(null);
                menuBar.setVisibility(View.INVISIBLE);
                updateMenuIcon(getSelectedPosition(), false);
            } else {
                setBrandColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.home_brand_content));
                backgroundManager.setColor(Color.BLACK);
                detailsPanel.setBackgroundColor(Color.BLACK);
            }
        }

        /**
         * Exceptions are ignored, so a failure while restoring the panels does not escape the
         * transition callback.
         */
        @Override
        public void onHeadersTransitionStop(boolean withHeaders) {
            try {
                if (withHeaders) {
                    // Show Search
                    setBrandColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.home_brand_headers));
                    // The search listener is registered again each time the headers finish
                    // opening.
                    setOnSearchClickedListener(searchListener);
                    infoPanel.setVisibility(View.INVISIBLE);
                } else {
                    // The icon for the row that is now selected is highlighted as the menu bar
                    // comes back.
                    updateMenuIcon(getSelectedPosition(), true);
                    menuBar.setVisibility(View.VISIBLE);

                    // Precedence is episodes, then details, then info. Info stays GONE when
                    // setDetailsVisible(false) hid it, and on the pages that have no cards.
                    if (detailsVisible) {
                        // Show description of selected content
                        if (showEpisodes) {
                            episodesPanel.setVisibility(View.VISIBLE);
                        } else {
                            detailsPanel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The Cloud, Settings and Profile pages always get GONE here, even when
                        // infoVisible is true.
                        if (infoVisible && !(getMainFragment() instanceof CloudFragment
                                || getMainFragment() instanceof SettingsFragment || getMainFragment() instanceof ProfileFragment)) {
                            infoPanel.setVisibility(View.VISIBLE);
                        } else {
                            infoPanel.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Compares each row's listRow.getHeaderItem().getId() value with the ids that buildRows and onResume pass to HeaderItem.
     * -3, -2 and -1 give TraktFragment with arguments 1, 2 and 3.
     */
    private class RowFragmentFactory extends BrowseSupportFragment.FragmentFactory {
        private final BackgroundManager backgroundManager;

        /**
         * backgroundManager must already be non-null here. onCreate runs initBackground before
         * constructing this factory.
         */
        RowFragmentFactory(BackgroundManager backgroundManager) {
            this.backgroundManager = backgroundManager;

            // While content is showing, the window takes the transition colour, both here and in
            // createFragment.
            if (!isShowingHeaders())
                this.backgroundManager.setColor(WeydGlobals
                        .getAppContext()
                        .getResources()
                        .getColor(R.color.home_transition_background, null));
        }

        @Override
        public Fragment createFragment(Object row) {
            // Called with the row being opened. The header id alone picks the fragment, and a new
            // instance is built on each call.
            Row listRow = (Row) row;

            if (!isShowingHeaders())
                backgroundManager.setColor(WeydGlobals
                        .getAppContext()
                        .getResources()
                        .getColor(R.color.home_transition_background, null));

            // getId() returns a long, so the int literals widen for these comparisons. Example: a
            // row created with new HeaderItem(-4, ...) opens a new CalendarFragment.
            if (listRow.getHeaderItem().getId() == -4) return new CalendarFragment();
            if (listRow.getHeaderItem().getId() == -3) return new TraktFragment(1);
            if (listRow.getHeaderItem().getId() == -2) return new TraktFragment(2);
            if (listRow.getHeaderItem().getId() == -1) return new TraktFragment(3);
            if (listRow.getHeaderItem().getId() == 1) return new SeriesFragment();
            if (listRow.getHeaderItem().getId() == 2) return new MoviesFragment();
            if (listRow.getHeaderItem().getId() == 3) return new CloudFragment();
            if (listRow.getHeaderItem().getId() == 4) return new SettingsFragment();
            if (listRow.getHeaderItem().getId() == 5) return new ProfileFragment();
            // Reached by any header id not listed above.
            throw new IllegalArgumentException(String.format("Invalid row %s", row));
        }
    }

    public class SearchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Starts SearchActivity and passes, under IS_TOUCH_EXTRA, whether the clicked view was
            // in touch mode.
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            intent.putExtra(SearchActivity.IS_TOUCH_EXTRA, v.isInTouchMode());
            getActivity().startActivity(intent);
        }
    }

    /**
     * The debounced body that scheduleInfoUpdate posts. It pushes the stored playInfo into the
     * panel and then loads the images.
     */
    private class InfoUpdateTask implements Runnable {
        @Override
        public void run() {
            try {
                // The seventh argument, playInfo.logo, fills showInfo's ratingStar parameter, and
                // playInfo.rating fills rating. A failure here is ignored so the images still
                // load.
                showInfo(
                        playInfo.title,
                        playInfo.subtitle,
                        playInfo.headline,
                        playInfo.detail,
                        playInfo.extra,
                        playInfo.genre,
                        playInfo.logo,
                        playInfo.rating);
            } catch (Exception e) {
            }

            // A null Uri becomes "", which loadBackdrops treats as having no image.
            String imageUrl = playInfo.backdropUri != null ? playInfo.backdropUri.toString() : "";
            String cardImageUrl = playInfo.posterUri != null ? playInfo.posterUri.toString() : "";

            loadBackdrops(imageUrl, cardImageUrl);
        }
    }

    /**
     * Finds the clicked icon's child index. Icon i stands for row i - 1 because child 0 is search.
     * Example: clicking child 3 calls setSelectedPosition(2). An index equal to getSelectedPosition() + 1 does nothing.
     */
    private final View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (int i = 0; i < menuBar.getChildCount(); i++) {
                if (menuBar.getChildAt(i) == view) {
                    if (i == getSelectedPosition() + 1) return;
                    // The headers are opened before the selection moves. setSelectedPosition then
                    // updates the icon highlights for the new row.
                    startHeadersTransition(true);
                    setSelectedPosition(i - 1);
                    break;
                }
            }
        }
    };
}
