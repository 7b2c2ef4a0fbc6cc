/*
 * Shows a Leanback details screen for the TV show or movie passed in the activity's "Video" extra,
 * as a vertical stack of rows under a header. For TV the stack starts with a seasons row and an
 * episodes row. An actors row and a recommendations row are added later, each by the callback that
 * sees the previous loader finish. CursorLoaders fill every row (ids 1 seasons, 3 episodes, 4
 * actors, 5 recommendations), and the DetailsHeader inner class rewrites the header for whichever
 * item is selected. Action buttons open trailers, random play, an action menu whose result returns
 * through handleActionResult, or playback through LinkResolveActivity. Flags set before leaving
 * the screen are read again in onResume.
 */
package app.syrevia.playet.ui;

import presenter.ActorsPresenter;
import presenter.SeasonCardPresenter;
import presenter.EpisodePresenter;
import presenter.SeasonsPresenter;
import presenter.VideoPresenterSelector;

import widget.ActorsRow;
import widget.EpisodeCardView;
import widget.RecommendationsRow;
import widget.SeasonCardView;
import widget.VideoCardView;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.CursorObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.action.MoviesActionActivity;
import app.syrevia.playet.action.TvActionActivity;
import app.syrevia.playet.action.VideoDetailsActionMenuActivity;
import app.syrevia.playet.data.ActorsContract;
import app.syrevia.playet.data.FetchVideoService;
import app.syrevia.playet.data.LibraryContract;
import app.syrevia.playet.data.ProgressScale;
import app.syrevia.playet.data.VideoDetails;
import app.syrevia.playet.data.WatchDataRefresher;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import input.TouchTracker;
import logo.LogoFetcher;
import transform.BackdropTransformation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONException;

import model.ActorCursorMapper;
import model.Actor;
import model.DetailsCursorMapper;
import model.LinkDetails;
import model.RecommendationCursorMapper;
import model.VideoCursorMapper;
import model.VideoItem;

/**
 * Uses the raw LoaderCallbacks type, so onLoadFinished receives an Object and casts it to Cursor.
 * Which row a cursor feeds is chosen only by the loader id, so an id here must match the same case
 * in onCreateLoader and in onCursorLoaded.
 */
public class VideoDetailsFragment extends RowsGridFragment implements LoaderManager.LoaderCallbacks
{
    /**
     * Season cards drawn by SeasonCardPresenter, filled by loader 1. The next field holds the
     * episode cards of the season in loadedSeason, filled by loader 3.
     */
    private CursorObjectAdapter detailsRowAdapter;
    private CursorObjectAdapter episodesRowAdapter;
    private CursorObjectAdapter actorsRowAdapter;
    private CursorObjectAdapter recommendedRowAdapter;
    /**
     * Besides mapping season rows, this mapper turns a details row into a new value for the video
     * field in the default branch of onCursorLoaded.
     */
    private final DetailsCursorMapper detailsMapper = new DetailsCursorMapper();
    private final VideoCursorMapper episodesMapper = new DetailsCursorMapper();
    private final ActorCursorMapper actorsMapper = new ActorCursorMapper();
    private final ActionClickListener clickListener =  new ActionClickListener();
    /**
     * Season number that loader 3 queries. It stays -1 until the first season is chosen, and the
     * delayed focus restore in ItemSelectedListener gives up while it is negative. onCreateLoader
     * reads this field rather than the loader Bundle, so it must be set before any
     * restartLoader(3, ...).
     */
    private int loadedSeason = -1;
    /**
     * Season and episode to show first, taken from the intent extras or from
     * WatchDataRefresher.getNextEpisode in loadSeasonFromIntent, and copied into loadedSeason by
     * loadEpisodes.
     */
    private int selectedSeason = 1;
    private int selectedEpisode = 1;
    private VideoItem video;
    private VideoDetails dataSource;
    /**
     * Rating string from the data source, empty until loadDetailsData runs; DetailsHeader.setLogo
     * turns it into a rating drawable and hides the rating view when none matches.
     */
    String certification = "";
    /**
     * Chooses which icon pair the MarkWatchedButton shows, in focusListener, updateActionButtons
     * and updateWatchlistButton; it is re-read from WatchDataRefresher after playback and after
     * action-menu results.
     */
    private boolean inWatchlist = false;
    /**
     * Set just before playback starts; onResume reads these three flags to refresh watched, resume
     * and watchlist state on return, and loadEpisodes clears the two episode flags one per call.
     */
    private boolean episodeLaunched = false;
    private boolean episodeResumed = false;
    private boolean movieLaunched = false;
    /**
     * One-time guards: the first episode load adds the actors row and the first actors load adds
     * the recommendations row, so later reloads of loaders 3 and 4 do not append duplicate rows.
     */
    private boolean actorsLoaded = false;
    private boolean recommendationsLoaded = false;
    private int runtime = 0;
    /**
     * Set by loadEpisodes and cleared when loader 3 delivers, so only a load that loadEpisodes
     * started jumps the grid to the episodes row.
     */
    private boolean needsScroll = false;
    /**
     * Counts loadEpisodes attempts. Each attempt increments it before trying, and a call is
     * refused once it exceeds 30, so a run of failures stops after 31 tries spaced about 100 ms
     * apart. restartEpisodeLoad resets it to zero.
     */
    private int retryCount = 0;
    private LoaderManager loaderManager;
    /**
     * Set in onCreate to this fragment, for loader calls made from inner classes and callbacks.
     */
    private VideoDetailsFragment loaderCallbacks;
    private BackgroundManager backgroundManager;
    private ArrayObjectAdapter rowsAdapter;
    private Drawable defaultBackground;
    private DisplayMetrics displayMetrics;
    private DetailsHeader header;
    private SeasonsPresenter seasonsPresenter;
    /**
     * Set when the MarkWatchedButton opens the action menu; updateWatchlistButton consumes it once
     * to move focus back to that button.
     */
    private boolean awaitingActionResult = false;
    /**
     * Season card last marked as selected, so that the highlight can be cleared before another
     * card is marked.
     */
    private SeasonCardView focusedView;
    private ActivityResultLauncher<Intent> resultLauncher;
    /**
     * True from onViewCreated and on every onResume, false after onDestroyView. The TV logo path and loadDetailsData check it
     * before touching the header.
     */
    private boolean viewActive = false;
    private boolean restoreFocus = false;
    /**
     * Installed on every shown action button by showActionButton. On any focus change it first
     * rewrites the header with the main video's description, year and rating, because selecting a
     * recommendation replaces them. It then keeps the chosen season card highlighted: keepSelected
     * is set only when the grid has no focused child, which is the case while a button holds
     * focus. Any exception, for example header still null before onViewCreated, is swallowed so
     * the icon swap below still runs.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View view, boolean hasFocus)
        {
            try
            {
                header.setDescription(video.description);
                header.setStatus(video.year);
                header.setLogo(certification);
                if (video.videoType.equals("tv") && seasonsPresenter.getSelectedSeasonView() != null)
                {
                    if (getVerticalGridView().getFocusedChild() != null)
                    {
                        //-- Hack to ensure season tiles stay selected
                        seasonsPresenter.getSelectedSeasonView().setKeepSelected(false);
                        seasonsPresenter.getSelectedSeasonView().setSelected(true);
                    }
                    else
                    {
                        seasonsPresenter.getSelectedSeasonView().setKeepSelected(true);
                        seasonsPresenter.getSelectedSeasonView().setSelected(true);
                    }
                }
            }
            catch (Exception ignore)
            {
            }

            //--Swap button drawable
            if (!(view instanceof ImageButton))
                return;
            // Each button has a focused and an unfocused drawable, and the one matching hasFocus
            // is applied on every change.
            ImageView buttonIcon = (ImageButton) view;
            if (view.getId() == R.id.PlayButton)
            {
                if (hasFocus)
                    buttonIcon.setImageDrawable(getResources().getDrawable(R.drawable.f_play_1_f_button, null));
                else
                    buttonIcon.setImageDrawable(getResources().getDrawable(R.drawable.e_play_button, null));
            } else if (view.getId() == R.id.WatchlistButton)
            {
                if (hasFocus)
                    buttonIcon.setImageDrawable(getResources().getDrawable(R.drawable.f_plus_1_f_button, null));
                else
                    buttonIcon.setImageDrawable(getResources().getDrawable(R.drawable.e_plus_button, null));
            } else if (view.getId() == R.id.MarkWatchedButton)
            {
                // The MarkWatchedButton has two icon pairs picked by inWatchlist;
                // updateWatchlistButton uses the same pairs, so changing one place means changing
                // both.
                if (inWatchlist)
                {
                    if (hasFocus)
                        buttonIcon.setImageDrawable(getResources().getDrawable(R.drawable.f_mark_watched_1_f_button, null));
                    else
                        buttonIcon.setImageDrawable(getResources().getDrawable(R.drawable.e_mark_watched_button, null));
                } else
                {
                    if (hasFocus)
                        buttonIcon.setImageDrawable(getResources().getDrawable(R.drawable.f_more_1_f_button, null));
                    else
                        buttonIcon.setImageDrawable(getResources().getDrawable(R.drawable.e_more_button, null));
                }
            } else if (view.getId() == R.id.MoreButton)
            {
                if (hasFocus)
                    buttonIcon.setImageDrawable(getResources().getDrawable(R.drawable.f_shuffle_1_f_button, null));
                else
                    buttonIcon.setImageDrawable(getResources().getDrawable(R.drawable.e_shuffle_button, null));
            }
        }
    };


    public VideoDetailsFragment()
    {
        super();
    }


    /**
     * Moves the season highlight to selectedSeason and restarts loader 3 for it. It also notifies
     * the seasons URI so season tiles can reload their watched state. If anything throws, for
     * example a season view not bound yet, it schedules itself again 100 ms later on the current
     * looper, up to the retryCount limit.
     */
    private void loadEpisodes()
    {
        if (retryCount > 30)
            return;
        try
        {
            retryCount += 1;
            loadedSeason = selectedSeason;
            needsScroll = true;
            // After playback the grid is already placed, so one return flag is cleared instead of
            // calling configureGrid. If both flags are set, the first call clears only
            // episodeLaunched and a later call clears episodeResumed.
            if (episodeLaunched)
                episodeLaunched = false;
            else if (episodeResumed)
                episodeResumed = false;
            else
                configureGrid(getVerticalGridView(), getResources().getDimensionPixelSize(R.dimen.dual_details_horizontal));
            try
            {
                // Notifying the seasons URI lets observers of that URI, such as the seasons
                // cursor, query again and pick up changed watched counts.
                requireContext().getContentResolver()
                        .notifyChange(LibraryContract.EpisodesUri.SEASONS_URI, null);
            }
            catch (Exception ignore)
            {
            }
            // Clears both the kept and the current highlight of the previous card, so at most one
            // season card looks selected.
            if (focusedView != null)
            {
                focusedView.setKeepSelected(false);
                focusedView.setSelected(false);
            }
            // selectSeason must run first; getSelectedSeasonView returns the card it picked.
            seasonsPresenter.selectSeason(selectedSeason);
            focusedView = seasonsPresenter.getSelectedSeasonView();
            loadedSeason = selectedSeason;
            // Null args are fine because onCreateLoader builds the episode query from video and
            // loadedSeason. restoreFocus then asks ItemSelectedListener to re-mark the season card
            // once the episodes arrive.
            loaderManager.restartLoader(3, null, this);
            restoreFocus = true;
        }
        catch (Exception e)
        {
            //-- Queue up a quick retry
            new Handler(Looper.myLooper()).postDelayed(this::retryLoadEpisodes, 100);
        }
    }


    /**
     * Does not reset retryCount, so a chain of retries counts toward the limit of loadEpisodes.
     */
    private void retryLoadEpisodes()
    {
        try
        {
            loadEpisodes();
        }
        catch (Exception ignore)
        {
        }
    }


    /**
     * Entry point after a new season is chosen: each request gets a fresh budget of attempts.
     */
    private void restartEpisodeLoad()
    {
        try
        {
            retryCount = 0;
            loadEpisodes();
        }
        catch (Exception ignored)
        {
        }
    }


    private void refreshWatchlistIcon()
    {
        try
        {
            updateWatchlistButton();
        } catch (Exception ignored)
        {
        }
    }


    /**
     * Runs off the main thread through CompletableFuture.runAsync in loadDetailsData for movies.
     * The watchlist lookup happens there, and only the icon update is posted to the UI thread.
     */
    private void loadWatchlistStatus()
    {
        inWatchlist = WatchDataRefresher.isMovieInWatchlist(video.tmdbId);
        requireActivity().runOnUiThread(this::refreshWatchlistIcon);
    }


    /**
     * Posted from onCreate; setting dataLoaded ends the 300 ms polling in loadDetailsData.
     */
    private void createTvDataSource()
    {
        dataSource = new VideoDetails(requireActivity().getApplicationContext(), video.tmdbId, "tv", false);
        dataLoaded = true;
    }

    /**
     * Starts as the URL cached on the intent's video, and is replaced by fetchTvLogo or
     * fetchMovieLogo when a refetch runs.
     */
    private String logoUrl = "";

    /**
     * Runs on the UI thread after the TV logo fetch; checking viewActive avoids touching the
     * header once the view is gone or before it exists.
     */
    private void showLogo()
    {
        if (viewActive)
            header.loadLogoImage(logoUrl);
    }


    /**
     * Runs on its own thread because LogoFetcher looks the URL up over the network. The URL is
     * saved with the current time so a later visit can skip the refetch until logoCacheDays pass.
     * When the view is no longer active it returns before writing the row or showing the logo.
     */
    private void fetchTvLogo()
    {
        logoUrl = new LogoFetcher()
                .getTvLogoUrl(video.tmdbId);
        ContentValues logo = new ContentValues();
        logo.put("logoUrl", logoUrl);
        logo.put("logoUpdated", System.currentTimeMillis());
        if (!viewActive)
            return;
        try
        {
            requireActivity().getContentResolver()
                    .update(LibraryContract.EpisodesUri.TV_SHOWS_URI, logo, "video_id = ? ", new String[]{video.tmdbId});
        }
        catch (Exception ignore)
        {
        }
        try
        {
            requireActivity().runOnUiThread(this::showLogo);
        }
        catch (Exception ignored)
        {
        }
    }


    private void createMovieDataSource()
    {
        dataSource = new VideoDetails(requireActivity().getApplicationContext(), video.tmdbId, "movie", false);
        dataLoaded = true;
    }


    /**
     * Movie counterpart of showLogo, with no viewActive check.
     */
    private void applyLogo()
    {
        header.loadLogoImage(logoUrl);
    }


    /**
     * Network lookup, database write and UI post share one try, so a failure at any step skips the
     * steps after it; a failed row update, for example, also skips showing the logo.
     */
    private void fetchMovieLogo()
    {
        try
        {
            logoUrl = new LogoFetcher()
                .getMovieLogoUrl(video.tmdbId);
            ContentValues logo = new ContentValues();
            logo.put("logoUrl", logoUrl);
            logo.put("logoUpdated", System.currentTimeMillis());
            requireActivity().getContentResolver()
                .update(LibraryContract.EpisodesUri.MOVIES_URI, logo, "video_id = ? ", new String[]{video.tmdbId});
            requireActivity().runOnUiThread(this::applyLogo);
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Receives results from VideoDetailsActionMenuActivity launched through resultLauncher; the
     * result code picks the action and unknown codes are ignored.
     */
    private void handleActionResult(ActivityResult result)
    {
        switch (result.getResultCode())
        {
            // A negative progress from the menu means it sent no position, so the stored length
            // and scrobble value are used. For example progress -1 calls playVideo(selected, -1,
            // resumeInfo[1], resumeInfo[2]), and playVideo sends no videoProgress because -1 is
            // not positive.
            case 5: // Play video
                Intent data = result.getData();
                VideoItem selected = data.getParcelableExtra("video");
                if (selected == null)
                    return;
                long progress = data.getLongExtra("progress", 0);
                // The extra carries a percent figure, and it is kept as percent × ProgressScale.factor
                // rounded to a long. For example, 42.5 becomes round(42.5 × ProgressScale.factor), and
                // the resume labels divide by the same scale to show 42.5% again.
                long scrobblePercent = Math.round(data.getDoubleExtra("scrobblePercent", 0.0d) * ProgressScale.factor);
                // resumeInfo has the same layout everywhere in this class: [0] saved position, [1]
                // total length, [2] scrobble percent scaled by ProgressScale.factor.
                long[] resumeInfo;
                if (selected.videoType.equals("episode"))
                {
                    // Marks the return from this episode so that onResume refreshes state and
                    // loadEpisodes skips one grid reconfiguration.
                    episodeResumed = true;
                    resumeInfo = WatchDataRefresher.getEpisodeProgress(selected.parentId, selected.seasonNumber, selected.episodeNumber);
                } else
                {
                    resumeInfo = WatchDataRefresher.getMovieProgress(selected.tmdbId);
                }
                if (progress < 0)
                    playVideo(selected, progress, resumeInfo[1], resumeInfo[2]);
                else
                    playVideo(selected, progress, resumeInfo[1], scrobblePercent);
                break;
            case 8: // Watchlist changed, update menu icon.
                // Watchlist membership is looked up by show id for TV and by movie id otherwise.
                if (video.videoType.equals("tv"))
                    inWatchlist = WatchDataRefresher.isShowInWatchlist(video.tmdbId);
                else
                    inWatchlist = WatchDataRefresher.isMovieInWatchlist(video.tmdbId);
                updateWatchlistButton();
                break;
            case 10: // Watched state changed, reload the season.
                // Re-running loadSeasonFromIntent re-reads the next episode and restarts the
                // episode load, so watched marks on the cards refresh.
                if (video.videoType.equals("tv"))
                    loadSeasonFromIntent();
                break;
            case 11: // Remove from Watchlist
                inWatchlist = false;
                updateWatchlistButton();
                // Restarting loader 1 re-queries the seasons, so season tiles reflect the removal.
                loaderManager.restartLoader(1, null, loaderCallbacks);
                break;
            default:
                break;
        }
    }


    /**
     * Posted 100 ms after new episodes arrive, so the episode row has bound its cards before
     * selectedEpisode is selected in it.
     */
    private void restoreSeasonSelection()
    {
        try
        {
            seasonsPresenter.selectEpisode(selectedEpisode);
            configureGrid(getVerticalGridView(), getResources().getDimensionPixelSize(R.dimen.overscan_horizontal));
        } catch (Exception ignored)
        {
        }
    }

    /**
     * Records whether the last input came from touch or from a key; the actor branch of
     * ItemSelectedListener reads touchDown. Both interceptors return false so the grid still
     * handles the event.
     */
    private boolean onTouchIntercept(MotionEvent ev)
    {
        touchDown = true;
        return false;
    }

    private boolean onKeyIntercept(KeyEvent ev)
    {
        touchDown = false;
        return false;
    }

    /**
     * Tap callback from touchTracker; it clears touchDown, the flag the actor branch checks before
     * performing a click.
     */
    private void clearRestoreFocus(View v)
    {
        touchDown = false;
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Obtained in onAttach because onCreate already starts loaders through setupDetailRows.
        loaderManager = LoaderManager.getInstance(this);
    }


    /**
     * Builds the four cursor adapters before setupRows wraps them in rows. If the intent carries
     * no video or no video type, no rows or loaders are set up, but resultLauncher is still
     * registered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initBackground();
        SeasonCardPresenter detailsPresentation = new SeasonCardPresenter();
        detailsPresentation.setLongClickListener(new LongPressListener());
        detailsRowAdapter = new CursorObjectAdapter(detailsPresentation);
        detailsRowAdapter.setMapper(detailsMapper);
        loaderCallbacks = this;
        EpisodePresenter episodesPresenter = new EpisodePresenter();
        episodesPresenter.setLongClickListener(new LongPressListener());
        episodesRowAdapter = new CursorObjectAdapter(episodesPresenter);
        episodesRowAdapter.setMapper(episodesMapper);
        ActorsPresenter actorsPresentation = new ActorsPresenter();
        actorsRowAdapter = new CursorObjectAdapter(actorsPresentation);
        actorsRowAdapter.setMapper(actorsMapper);
        VideoPresenterSelector cardPresentation = new VideoPresenterSelector();
        cardPresentation.setLongClickListener(new LongPressListener());
        cardPresentation.setShowInfo(false);
        cardPresentation.setWideCards(true);
        recommendedRowAdapter = new CursorObjectAdapter(cardPresentation);
        recommendedRowAdapter.setMapper((new RecommendationCursorMapper()));
        video = requireActivity().getIntent().getParcelableExtra("Video");
        if (video != null && video.videoType != null)
        {
            logoUrl = video.logoUrl;
            // Logos are refetched when never fetched (logoUpdated 0) or older than the cached
            // number of days. For a setting of 7 the limit is 7 × 86,400,000 = 604,800,000 ms
            // since logoUpdated.
            int logoCacheDays = WeydGlobals.prefs.getInt(getString(R.string.theme_logo_cache_days_pref),
                    getResources().getInteger(R.integer.theme_logo_cache_days));
            boolean recheckLogo = video.logoUpdated == 0
                    || System.currentTimeMillis() - video.logoUpdated > logoCacheDays * 86_400_000L;
            // setupRows creates rowsAdapter, which setupDetailRows and every later row addition
            // rely on.
            setupRows();
            if (video.videoType.equals("tv"))
            {
                // The data source is created in a later main-looper message, after onCreate returns, and
                // loadDetailsData waits for it through dataLoaded.
                new Handler(Looper.getMainLooper()).post(this::createTvDataSource);
                if (WeydGlobals.prefs.getBoolean(this.getString(R.string.theme_logo_tv_pref),
                            getResources().getBoolean(R.bool.theme_logo_tv))
                        && (logoUrl.isEmpty() || recheckLogo))
                    new Thread(this::fetchTvLogo).start();
                // Only TV gets the seasons and episodes rows, at positions 0 and 1; for movies the
                // actors row is the first row, added in loadDetailsData.
                setupDetailRows();
            }
            else
            {
                // Same deferred creation as for TV, with the movie data source.
                new Handler(Looper.getMainLooper()).post(this::createMovieDataSource);
                if (WeydGlobals.prefs.getBoolean(this.getString(R.string.theme_logo_movies_pref),
                            getResources().getBoolean(R.bool.theme_logo_movies))
                        && (logoUrl.isEmpty() || recheckLogo))
                    new Thread(this::fetchMovieLogo).start();
            }
        }
        // Registered during onCreate so that action-menu launches from click and long-press
        // listeners deliver their results to handleActionResult.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> handleActionResult(result));
    }

    private boolean touchDown = false;

    /**
     * Maps each row class to its own presenter: plain ListRow rows (seasons and episodes) use
     * SeasonsPresenter, which is created only for TV, while ActorsRow and RecommendationsRow get
     * ListRowPresenters. The select dimming effect is turned off for all three.
     */
    private void setupRows()
    {
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        if (video.videoType.equals("tv"))
        {
            seasonsPresenter = new SeasonsPresenter();
            seasonsPresenter.setSelectEffectEnabled(false);
            presenterSelector.addClassPresenter(ListRow.class, seasonsPresenter);
        }
        ListRowPresenter actorsPresenter = new ListRowPresenter();
        actorsPresenter.setSelectEffectEnabled(false);
        presenterSelector.addClassPresenter(ActorsRow.class, actorsPresenter);
        ListRowPresenter recommendationsPresentation = new ListRowPresenter();
        recommendationsPresentation.setSelectEffectEnabled(false);
        presenterSelector.addClassPresenter(RecommendationsRow.class, recommendationsPresentation);
        rowsAdapter = new ArrayObjectAdapter(presenterSelector);
        setAdapter(rowsAdapter);
        // Started here so the similar titles are being fetched while the other rows load.
        loadSimilarItems();
    }


    /**
     * Asks FetchVideoService to fetch similar titles for this id and type; loader 5 later reads
     * them from the category table. Start failures are swallowed and leave the recommendations row
     * empty.
     */
    private void loadSimilarItems()
    {
        try
        {
            Intent startIntent = new Intent(getContext(), FetchVideoService.class);
            startIntent.setAction("GetSimilar");
            startIntent.putExtra("tmdbId", video.tmdbId);
            startIntent.putExtra("videoType", video.videoType);
            requireContext().startService(startIntent);
        } catch (Exception ignored)
        {
        }
    }


    public void loadDetailsData()
    {
        // The data source is created by a main-looper post from onCreate, and until that has run this
        // method re-posts itself every 300 ms. On a thread without a looper, one is prepared
        // first.
        if (!dataLoaded)
        {
            // Looper.prepare is needed because Handler(Looper.myLooper()) requires a looper on the
            // current thread.
            if (Looper.myLooper() == null)
                Looper.prepare();
            new Handler(Looper.myLooper())
                    .postDelayed(this::loadDetailsData, 300);
            return;
        }
        // Once data is ready, nothing is loaded for a view that has been destroyed.
        if (!viewActive)
            return;

        if (video.videoType.equals(getString(R.string.vidtype_tv)))
        {
            // Get next season and setup tile properly
            new Thread(this::loadSeasonFromIntent).start();
            runtime = dataSource.getRuntime();
        }
        else
        {
            // Movies have no episode load to trigger the actors row, so it is added and loader 4
            // is started here directly.
            CompletableFuture.runAsync(this::loadWatchlistStatus);
            HeaderItem actorsRow = new HeaderItem("ACTORS");
            ActorsRow actorsRowAdapter = new ActorsRow(actorsRow, this.actorsRowAdapter);
            rowsAdapter.add(actorsRowAdapter);
            loaderManager.initLoader(4, null, this);
            runtime = dataSource.getRuntime();
        }
        // Setup details header
        certification = dataSource.getCertification();
        // The label depends on the type: "tv" gives "Average Runtime", "movie" gives "Runtime".
        header.setRuntime(runtime, video.videoType);
        try
        {
            String trailersJson = dataSource
                    .getTrailersJson();
            // With no trailer data, trailers stays null and the trailers button shows "No Trailers
            // Available".
            if (trailersJson == null)
                return;
            trailers = new JSONArray(trailersJson);
        }
        catch (JSONException ignore)
        {
        }
    }

    private JSONArray trailers;


    /**
     * Builds the query for each loader id. The Bundles passed by callers are read only in the
     * default branch; ids 1 and 3 take video.tmdbId and loadedSeason from fields.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        FragmentActivity activity = requireActivity();
        String where;
        String[] whereArgs;

        switch (id)
        {
            case 1:
                //-- TV seasons
                whereArgs = new String[]{video.tmdbId};
                // With hide-unaired on, only seasons with more than "0" aired episodes are listed.
                if (WeydGlobals.prefs.getBoolean(getString(R.string.theme_hide_unaired_pref),
                        getResources().getBoolean(R.bool.theme_hide_unaired)))
                {
                    whereArgs = new String[]{video.tmdbId, "0"};
                    where = "parent_id = ? AND total_episodes_aired > ? ";
                }
                else
                    where = "parent_id = ? ";
                return new CursorLoader(activity, LibraryContract.EpisodesUri.SEASONS_URI,
                        null, where,
                        whereArgs, "season_number ASC ");
            case 3:
                //-- TV season episode videos
                String location = "parent_id = ? AND season_number = ? ";
                whereArgs = new String[]{video.tmdbId, Integer.toString(loadedSeason)};
                if (WeydGlobals.prefs.getBoolean(getString(R.string.theme_hide_unaired_pref),
                        getResources().getBoolean(R.bool.theme_hide_unaired)))
                {
                    // A yyyy-MM-dd date sorts the same as text, so air_date <= today keeps
                    // episodes aired up to today, and the extra != "" drops episodes with no air
                    // date.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    whereArgs = new String[]{video.tmdbId, Integer.toString(loadedSeason),
                            dateFormat.format(Utils.getCurrentDate()), ""};
                    location = "parent_id = ? AND season_number = ? AND air_date <= ? AND air_date != ? ";
                }
                return new CursorLoader(activity, LibraryContract.EpisodesUri.EPISODES_URI,
                        null, location,
                        whereArgs, "episode_number ASC ");
            case 4:
                //-- Actor headshots
                String sortOrder = "sortOrder";
                // Actor rows are sorted by sortOrder ascending for movies and descending for any
                // other type.
                if (!video.videoType.equals("movie"))
                    sortOrder += " DESC ";
                return new CursorLoader(activity, ActorsContract.ActorEntry.CONTENT_URI,
                        null, "videoTmdbId = ? AND characterVideoType = ? ",
                        new String[]{video.tmdbId, video.videoType}, sortOrder);
            case 5:
                //-- Recommended videos
                return new CursorLoader(activity, LibraryContract.EpisodesUri.CATEGORY_VIDEOS_URI,
                        null, "category_no = ?  AND video_type = ?  AND dvd_release_date = ? ",
                        new String[]{Integer.toString(CATEGORY_NO), video.videoType, video.tmdbId}, "page_no ASC, _id ASC");
            default:
                //-- Details by id
                where = "_id = ?";
                whereArgs = new String[]{args.getString("_id")};
                return new CursorLoader(activity, LibraryContract.EpisodesUri.TV_SHOWS_URI,
                        null, where,
                        whereArgs, null);
        }
    }


    private HeaderItem recommendationsRow = null;
    private final TouchTracker touchTracker = new TouchTracker();


    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        onCursorLoaded(loader, (Cursor) data);
    }


    /**
     * A null or empty cursor returns before any swap, so that row keeps whatever it showed before.
     * The ids then chain: episodes (3) add the actors row and start 4, and actors (4) add the
     * recommendations row and start 5.
     */
    public void onCursorLoaded(Loader loader, Cursor data)
    {
        //-- Handle loading of cursors
        if (data == null || !data.moveToFirst())
            return;

        switch (loader.getId())
        {
            case 1:
                //-- Fill in the seasons row
                detailsRowAdapter.swapCursor(data);
                // Load the backdrop
                loadBackdrop(video.backdropUrl);
                break;
            case 3:
                //-- Load the season episode videos
                episodesRowAdapter.swapCursor(data);
                // Row 1 is the episodes row for TV, so a load that loadEpisodes started moves the
                // grid there and places the selected episode 100 ms later.
                if (needsScroll)
                {
                    needsScroll = false;
                    setSelectedPosition(1, false);
                    configureGrid(getVerticalGridView(), getResources().getDimensionPixelSize(R.dimen.dual_details_horizontal));
                    new Handler(Looper.myLooper()).postDelayed(this::restoreSeasonSelection, 100);
                }
                if (!actorsLoaded)
                {
                    actorsLoaded = true;
                    HeaderItem actorsRow = new HeaderItem("ACTORS");
                    ActorsRow actorsRowAdapter = new ActorsRow(actorsRow, this.actorsRowAdapter);
                    rowsAdapter.add(actorsRowAdapter);
                    loaderManager.initLoader(4, null, this);
                }
                break;
            case 4:
                // For TV the first episode load adds this row; for movies loadDetailsData adds it.
                actorsRowAdapter.swapCursor(data);
                //-- Load recommended videos
                if (!recommendationsLoaded)
                {

                    recommendationsLoaded = true;
                    String category = video.videoType.equals("tv") ? "RECOMMENDED SHOWS" : "RECOMMENDED MOVIES";
                    recommendationsRow = new HeaderItem(category);
                    RecommendationsRow recommendedRow = new RecommendationsRow(recommendationsRow, recommendedRowAdapter);
                    rowsAdapter.add(recommendedRow);
                    loaderManager.initLoader(5, null, this);
                }
                break;
            case 5:
                try
                {
                    // The cursor is already on its first row, so the header's content description
                    // comes from that row's "category" column.
                    recommendationsRow.setContentDescription(data.getString(data.getColumnIndex("category")));
                }
                catch (Exception ignore)
                {
                }
                recommendedRowAdapter.swapCursor(data);
                break;
            default:
                // Unknown ids treat the cursor as a details row, replace the fragment's video with
                // it and reload the backdrop.
                video = (VideoItem) detailsMapper.convert(data);
                loadBackdrop(video.backdropUrl);
            }
    }


    /**
     * Drops the cursors of the seasons, episodes and actors adapters when the loaders reset.
     */
    @Override
    public void onLoaderReset(Loader loader)
    {
        detailsRowAdapter.changeCursor(null);
        episodesRowAdapter.changeCursor(null);
        actorsRowAdapter.changeCursor(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // viewActive must be true before bindDetails, because loadDetailsData returns early while
        // it is false.
        viewActive = true;
        bindDetails();
        startPostponedEnterTransition();
    }


    @Override
    public void onDestroyView()
    {
        // Cleared before super so background logo and data callbacks stop touching the header as
        // the view goes away.
        viewActive = false;
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        viewActive = true;
        // On return from an episode, the grid and buttons are reset and the next-episode lookup
        // runs again, so watched and resume marks update.
        if (episodeLaunched || episodeResumed)
        {
            configureGrid(getVerticalGridView(), getResources().getDimensionPixelSize(R.dimen.overscan_horizontal));
            updateActionButtons();
            // Update watched and resume info
            new Thread(this::loadSeasonFromIntent).start();

        }
        if (episodeLaunched || episodeResumed || movieLaunched)
        {
            // update watchlist
            if (video.videoType.equals("tv"))
                inWatchlist = WatchDataRefresher.isShowInWatchlist(video.tmdbId);
            else
                inWatchlist = WatchDataRefresher.isMovieInWatchlist(video.tmdbId);
            updateWatchlistButton();
        }
        // Touch listeners are installed on every resume. The fling listener returns true for any
        // vertical velocity, so vertical flings are consumed instead of scrolling the rows; a
        // fling with zero vertical velocity is passed on.
        try
        {
            touchTracker.setOnTapListener(this::clearRestoreFocus);
            getVerticalGridView().setOnTouchListener(touchTracker);
            getVerticalGridView().setOnFlingListener(new RecyclerView.OnFlingListener()
            {
                @Override
                public boolean onFling(int velocityX, int velocityY)
                {
                    return velocityY != 0;
                }
            });
            getVerticalGridView().setOnTouchInterceptListener(this::onTouchIntercept);
            getVerticalGridView().setOnKeyInterceptListener(this::onKeyIntercept);
        }
        catch (Exception ignored)
        {
        }
    }


    /**
     * Builds the LinkDetails for LinkResolveActivity. For an episode the title, year, runtime and
     * IMDb id come from the parent show, and the season and episode numbers come from the episode.
     * It is started with startActivity, so no result comes back; onResume does the refresh through
     * the launch flags.
     */
    private void playVideo(VideoItem video, long progress, long finished, long scrobblePercent)
    {
        LinkDetails videoDetails = new LinkDetails();
        if (video.videoType.equals("episode"))
        {
            videoDetails.videoType = "tv";
            videoDetails.title = this.video.title;
            videoDetails.season = Integer.toString(video.seasonNumber);
            videoDetails.episode = Integer.toString(video.episodeNumber);
            videoDetails.year = this.video.year;
            videoDetails.runtime = dataSource.getRuntime();
            videoDetails.imdbId = dataSource.getImdbId();
            // Setting episodeLaunched or movieLaunched makes onResume refresh watched, resume and
            // watchlist state on return.
            episodeLaunched = true;
        }
        else
        {
            videoDetails.videoType = "movie";
            videoDetails.title = this.video.title;
            videoDetails.year = this.video.year;
            videoDetails.imdbId = dataSource.getImdbId();
            videoDetails.runtime = runtime;
            movieLaunched = true;
        }
        Intent startIntent = new Intent(getActivity(), LinkResolveActivity.class);
        startIntent.putExtra("Action", "PlayVideo");
        startIntent.putExtra("Video", video);
        startIntent.putExtra("Video-Details", videoDetails);
        // The item's own runtime wins when positive; otherwise the show or movie runtime read in
        // loadDetailsData is sent.
        if (video.runtime > 0)
            startIntent.putExtra("runtime", (int)video.runtime);
        else
            startIntent.putExtra("runtime", runtime);
        startIntent.putExtra("widePoster", this.video.backdropUrl);
        // Only positive values are sent, so progress 0 or -1 and scrobblePercent 0 start from the
        // beginning; totalLength is always sent.
        if (progress > 0)
        {
            startIntent.putExtra("videoProgress", progress);
            startIntent.putExtra("videoTotalLength", finished);
        }
        if (scrobblePercent > 0)
            startIntent.putExtra("scrobblePercent", scrobblePercent);
        startIntent.putExtra("totalLength", finished);
        startActivity(startIntent);
    }


    /**
     * Picks the season and episode to show. Intent extras are used when both are 0 or more, after
     * a 500 ms pause and a watchlist check. Otherwise WatchDataRefresher.getNextEpisode returns
     * {season, episode, flag}, and a flag of -1 leaves the current selection as it is. For example
     * {2, 5, 1} selects season 2, episode 5 and marks the show as in the watchlist.
     */
    private void loadSeasonFromIntent()
    {
        try
        {
            int newSeason = requireActivity().getIntent().getIntExtra("season", -1);
            int newEpisode = requireActivity().getIntent().getIntExtra("episode", -1);
            int[] seasonEpisode;
            if (newSeason < 0 || newEpisode < 0)
                seasonEpisode = WatchDataRefresher.getNextEpisode(video.tmdbId);
            else
            {
                Utils.sleep(500);
                boolean isWatched = WatchDataRefresher.isShowInWatchlist(video.tmdbId);
                seasonEpisode = new int[]{newSeason, newEpisode, isWatched ? 1 : 0};
            }
            int isWatchlist = seasonEpisode[2];
            boolean wasInWatchlist = inWatchlist;
            if (isWatchlist != -1)
            {
                selectedSeason = seasonEpisode[0];
                selectedEpisode = seasonEpisode[1];
                inWatchlist = isWatchlist == 1;
            }
            // The button is refreshed right away only when the flag turns watchlist on.
            if (isWatchlist == 1 && !wasInWatchlist)
            {
                // Refresh watchlist button
                inWatchlist = true;
                try
                {
                    requireActivity().runOnUiThread(this::updateWatchlistButton);
                }
                catch (Exception ignored)
                {
                }
            }
            // Episode loading touches views and loaders, so it is posted to the UI thread.
            requireActivity().runOnUiThread(this::restartEpisodeLoad);
        }
        catch (Exception ignored)
        {
        }
        // Runs even when the lookup threw, so the icon always gets a final refresh.
        new Handler(Looper.getMainLooper()).post(this::updateWatchlistButton);
    }


    /**
     * Attaches the BackgroundManager to the window and records the screen size, which loadBackdrop
     * uses as the bitmap target size. Failures are swallowed, which leaves displayMetrics null.
     */
    private void initBackground()
    {
        try
        {
            backgroundManager = BackgroundManager.getInstance(requireActivity());
            backgroundManager.attach(requireActivity().getWindow());
            defaultBackground = getResources().getDrawable(R.drawable.movie_background, null);
            displayMetrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            backgroundManager.setColor(Color.BLACK);
        }
        catch (Exception ignored)
        {
        }
    }


    @Override
    public void onStart()
    {
        super.onStart();
        try
        {
            // Immersive fullscreen hides the system bars while this screen is visible.
            requireView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN);

        } catch (Exception ignored)
        {
        }
        // A return from an episode keeps the grid in its playback-return alignment; otherwise it
        // is placed for the details layout.
        if (episodeLaunched)
            configureGrid(getVerticalGridView(), getResources().getDimensionPixelSize(R.dimen.overscan_horizontal));
        else
            configureGrid(getVerticalGridView(), getResources().getDimensionPixelSize(R.dimen.dual_details_horizontal));

    }


    @Override
    public void onStop()
    {
        // Released in onStop, paired with the attach done in onCreate.
        backgroundManager.release();
        super.onStop();
    }


    /**
     * Aligns the selected row to a fixed spot below the header. The offset is chosen from the
     * selected row position and the video type, and the offset argument is replaced in every
     * branch. For TV, row 0 uses dual_details_horizontal, 1 overscan_horizontal, 2 vertical_3 and
     * 3 vertical_1. For movies, row 1 uses vertical_1 and any other row vertical_3.
     */
    void configureGrid(VerticalGridView recyclerView, int offset)
    {
        int listPage = getSelectedPosition();
        String category = video.videoType;
        // Move the item alignment offset based on page
        if (category.equals("tv"))
        {
            switch (listPage)
            {
                case 1:
                    offset = getResources().getDimensionPixelSize(R.dimen.overscan_horizontal);
                    break;
                case 2:
                    offset = getResources().getDimensionPixelSize(R.dimen.vertical_3);
                    break;
                case 3:
                    offset = getResources().getDimensionPixelSize(R.dimen.vertical_1);
                    break;
                case 0:
                default:
                    offset = getResources().getDimensionPixelSize(R.dimen.dual_details_horizontal);
            }
        }
        else
        {
            if (listPage == 1)
                offset = getResources().getDimensionPixelSize(R.dimen.vertical_1);
            else

                offset = getResources().getDimensionPixelSize(R.dimen.vertical_3);
        }
        // Negated so the row's alignment point sits below the window's top edge by that many
        // pixels. With a window offset of 0 and percents disabled, row 2 of a TV show ends up
        // vertical_3 pixels below the top of the grid.
        offset = -offset;
        recyclerView.setItemAlignmentOffset(offset);
        recyclerView.setItemAlignmentOffsetPercent(VerticalGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED);
        recyclerView.setWindowAlignmentOffset(0);
        recyclerView.setWindowAlignmentOffsetPercent(VerticalGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED);
        recyclerView.setWindowAlignment(VerticalGridView.WINDOW_ALIGN_NO_EDGE);
    }


    /**
     * Starts loader 1 for the seasons and adds the seasons row before the episodes row, giving
     * positions 0 and 1 that configureGrid and setSelectedPosition(1) rely on. The Bundle is not
     * read by onCreateLoader for id 1.
     */
    private void setupDetailRows()
    {
        // Load the seasons
        Bundle bundle = new Bundle();
        bundle.putString("video_id", video.tmdbId);
        loaderManager.initLoader(1, bundle, this);
        final ListRow episodeRow = new ListRow(episodesRowAdapter);
        ListRow detailsRow = new ListRow(detailsRowAdapter);
        rowsAdapter.add(detailsRow);
        rowsAdapter.add(episodeRow);
    }


    /**
     * Wraps the header views of the fragment's root layout and keeps the text parts needed to
     * rebuild them. When expanded is true, the logo image replaces the title text and the
     * description gets fewer lines.
     */
    private class DetailsHeader
    {
        private final FrameLayout root;
        private final TextView titleView;
        private final ImageView thumbView;
        private final TextView airedView;
        private final TextView descriptionView;
        private final ImageView posterView;
        private final ImageView logoView;
        /**
         * Captured at construction, so bindContent uses the video the screen opened with even if
         * the fragment later replaces its own.
         */
        private final VideoItem video;
        private boolean expanded = false;
        private String runtimeText = "";
        private String subtitle = "";

        /**
         * Needs the fragment's view, so it can only be built from onViewCreated onward, as
         * bindDetails does.
         */
        public DetailsHeader(VideoDetailsFragment fragment, VideoItem video)
        {
            root = (FrameLayout) fragment.requireView();
            this.video = video;
            titleView = root.findViewById(R.id.HeaderTitle);
            thumbView = root.findViewById(R.id.EpisodeThumb);
            airedView = root.findViewById(R.id.HeaderAiredDate);
            descriptionView = root.findViewById(R.id.HeaderVideoDescription);
            posterView = root.findViewById(R.id.detailsPoster);
            logoView = root.findViewById(R.id.headerLogo);
            bindContent();
        }


        /**
         * Shows the title text when the video has no logo URL or the logo setting for its type is
         * off, and returns early in the setting-off case. Otherwise it marks the header expanded
         * and starts the logo download, which calls setExpanded once it finishes.
         */
        private void bindContent()
        {
            if (video.logoUrl.isEmpty())
            {
                setExpanded(false);
                setTitle(video.title);
            }
            else
            {
                if (video.videoType.equals("tv"))
                {
                    if (!WeydGlobals.prefs.getBoolean(
                            VideoDetailsFragment.this.getString(R.string.theme_logo_tv_pref),
                            VideoDetailsFragment.this.getResources().getBoolean(R.bool.theme_logo_tv)))
                    {
                        setTitle(video.title);
                        setExpanded(false);
                        return;
                    }
                }
                else if (video.videoType.equals("movie") && !WeydGlobals.prefs.getBoolean(
                        VideoDetailsFragment.this.getString(R.string.theme_logo_movies_pref),
                        VideoDetailsFragment.this.getResources().getBoolean(R.bool.theme_logo_movies)))
                {
                    setTitle(video.title);
                    setExpanded(false);
                    return;
                }
                expanded = true;
                loadLogoImage(video.logoUrl);
            }
            setDescription(video.description);
            setLogo(certification);
        }


        /**
         * Shows the title and hides the logo slot like setExpanded(false), but leaves expanded
         * unchanged, so a later refresh brings the logo layout back. Each extra title line takes
         * one description line away: if the regular limit were 6 and the title wrapped to 2 lines,
         * the description would get 5.
         */
        private void collapseDescription()
        {
            //--Hide thumb slot
            try
            {
                int descriptionRows = 0;
                if (titleView.getLineCount() > 1)
                    descriptionRows = titleView.getLineCount() - 1;
                titleView.setVisibility(View.VISIBLE);
                thumbView.setVisibility(View.GONE);
                descriptionView.setMaxLines(requireContext().getResources().getInteger(R.integer.overview_max_lines_regular) - descriptionRows);
            }catch (Exception e)
            {
            }
        }


        /**
         * Swaps between the logo slot and the title text and sets the matching description line
         * limit; exceptions, such as a missing context, leave the views as they were.
         */
        private void setExpanded(boolean expanded)
        {
            this.expanded = expanded;
            try
            {
                if (expanded)
                {
                    //--Show thumb slot
                    titleView.setVisibility(View.GONE);
                    thumbView.setVisibility(View.VISIBLE);
                    descriptionView.setMaxLines(requireContext().getResources().getInteger(R.integer.overview_max_lines_short));
                } else
                {
                    int descriptionRows = 0;
                    if (titleView.getLineCount() > 1)
                        descriptionRows = titleView.getLineCount() - 1;
                    //--Hide thumb slot
                    titleView.setVisibility(View.VISIBLE);
                    thumbView.setVisibility(View.GONE);
                    descriptionView.setMaxLines(requireContext().getResources().getInteger(R.integer.overview_max_lines_regular) - descriptionRows);
                }
            } catch (Exception e)
            {
            }
        }


        private void setTitle(String title)
        {
            titleView.setText(title);
        }


        /**
         * Runtime zero or less, or a type other than movie, tv or episode, gives an empty label.
         * The description view is rebuilt as the label, a newline, then the stored subtitle, so
         * setRuntime and setDescription can be called in either order.
         */
        public void setRuntime(int runtime, String videoType)
        {
            this.runtimeText = "";
            if (runtime > 0)
            {
                switch (videoType)
                {
                    case "movie":
                        this.runtimeText = "Runtime: " + Utils.formatRuntime(runtime);
                        break;
                    case "tv":
                        this.runtimeText = "Average Runtime: " + Utils.formatRuntime(runtime);
                        break;
                    case "episode":
                        this.runtimeText = "Episode Length: " + Utils.formatRuntime(runtime);
                        break;
                }
            }
            descriptionView.setText(String.format("%s\n%s", this.runtimeText, subtitle));
        }


        /**
         * A null drawable hides the rating view, so an unknown or empty certification takes no
         * space.
         */
        public void setLogo(String certification)
        {
            Drawable logo = WeydGlobals.getRatingDrawable(certification);
            logoView.setImageDrawable(logo);
            if (logo == null)
                logoView.setVisibility(View.GONE);
            else
                logoView.setVisibility(View.VISIBLE);
        }


        public void setPoster(Bitmap poster)
        {
            posterView.setImageBitmap(poster);
        }


        /**
         * Stores the text so a later setRuntime keeps it under the runtime label.
         */
        public void setDescription(String description)
        {
            this.subtitle = description;
            descriptionView.setText(String.format("%s\n%s", this.runtimeText, description));
        }


        /**
         * The literal text "null" or an empty string shows "Aired date unknown". Otherwise
         * midnight is appended to the date and it is compared with the current date: before it
         * gives "Aired", and today or later gives "Airs". A date that fails to parse falls back to
         * "Aired".
         */
        public void setAirDate(String aired)
        {
            if (aired.equalsIgnoreCase("null") || aired.isEmpty())
                airedView.setText("Aired date unknown");
            else
            {
                try
                {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Date date = sdf.parse(aired + " 00:00");
                    if (date.before(Utils.getCurrentDate()))
                        airedView.setText("Aired " + Utils.formatDate(aired));
                    else
                        airedView.setText("Airs " + Utils.formatDate(aired));
                } catch (Exception e)
                {
                    airedView.setText("Aired " + Utils.formatDate(aired));
                }
            }
        }


        /**
         * An empty URL collapses to the title text. Otherwise Glide loads the bitmap and the
         * listener posts the result onto thumbView's thread, where the trimmed logo is shown and
         * the header expanded, or collapsed when loading fails. Both callbacks return false so
         * Glide goes on with its usual handling.
         */
        public void loadLogoImage(String imgUrl)
        {
            try
            {
                if (imgUrl.isEmpty())
                {
                    setExpanded(false);
                    return;
                }
                Glide.with(requireContext())
                    .asBitmap()
                    .load(imgUrl)
                    .listener(new RequestListener<Bitmap>()
                    {
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
                        {
                            thumbView.post(() -> {
                                try
                                {
                                    thumbView.setImageBitmap(Utils.trimBitmap(resource));
                                    setExpanded(true);
                                } catch (Exception ignore)
                                {
                                }
                            });
                            return false;
                        }


                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
                        {
                            thumbView.post(() -> {
                                try
                                {
                                    setExpanded(false);
                                } catch (Exception ignore)
                                {
                                }
                            });
                            return false;
                        }

                    })
                        .submit();
            } catch (Exception ignored)
            {
            }
        }


        /**
         * The grid's top padding and the height of the mask frame are set from the same dimension,
         * so the list starts where the mask ends. The taller top_padding_wide is used while a
         * recommendation is selected.
         */
        public void setWideLayout(boolean setWide)
        {
            VerticalGridView list = root.findViewById(R.id.browse_grid);
            FrameLayout detailGroup = (FrameLayout) root.findViewById(R.id.detailsMaskFrame);
            ViewGroup.LayoutParams params = detailGroup.getLayoutParams();

            if (setWide)
            {
                list.setPadding(list.getPaddingLeft(),
                        getResources().getDimensionPixelSize(R.dimen.top_padding_wide),
                        list.getPaddingRight(), list.getPaddingBottom());
                params.height = getResources().getDimensionPixelSize(R.dimen.top_padding_wide);
            }
            else
            {
                list.setPadding(list.getPaddingLeft(),
                        getResources().getDimensionPixelSize(R.dimen.top_padding),
                        list.getPaddingRight(), list.getPaddingBottom());
                params.height = getResources().getDimensionPixelSize(R.dimen.top_padding);
            }
            detailGroup.setLayoutParams(params);
        }


        /**
         * Writes the same view as setAirDate, so whichever runs last decides what it shows.
         */
        public void setStatus(String status)
        {
            airedView.setText(status);
        }


        /**
         * Reapplies the layout for the stored expanded flag, undoing a collapseDescription.
         */
        public void refresh()
        {
            setExpanded(expanded);
        }
    }


    @Override
    protected VerticalGridView findGridViewFromRoot(View view)
    {
        return (VerticalGridView) view.findViewById(R.id.browse_grid);
    }


    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.browse_dual;
    }


    /**
     * Set by createTvDataSource or createMovieDataSource; dataSource must not be read before it is
     * true.
     */
    private boolean dataLoaded = false;
    /**
     * Used both as the category_no of loader 5 and to tell recommendation items apart from other
     * items in ItemSelectedListener.
     */
    private final int CATEGORY_NO = -4;


    /**
     * Handles clicks on row items. Episodes play or resume directly when playback is enabled, and
     * otherwise open the action menu. Seasons open the action menu. Other videos open a new
     * details screen. Actors open ActorDetailsActivity with the current video type.
     */
    private final class ItemClickListener implements OnItemViewClickedListener
    {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row)
        {
            if (item instanceof VideoItem)
            {
                VideoItem video = (VideoItem) item;
                if (video.videoType.equals("episode"))
                {
                    //-- Episodes menu.
                    if (WeydGlobals.isPlaybackEnabled())
                    {
                        //-- Try to resume episode
                        long[] resumeInfo = WatchDataRefresher.getEpisodeProgress(
                                VideoDetailsFragment.this.video.tmdbId, video.seasonNumber, video.episodeNumber);
                        long progress = resumeInfo[0];
                        // With no saved position and no scrobble percent there is nothing to
                        // resume, so playback starts at once without a dialog.
                        if (progress <= 0 && resumeInfo[2] <= 0)
                        {
                            // Play from beginning
                            playVideo(video, 0, resumeInfo[1], 0);
                            return;
                        }
                        String resumeText;
                        // A saved position is shown as a time; otherwise the stored percent is
                        // divided back by the scale, so round(42.5 × ProgressScale.factor) shows
                        // as 42.5%.
                        if (progress > 0)
                            resumeText = Utils.formatTime(progress);
                        else
                            resumeText = (double) resumeInfo[2] / ProgressScale.factor + "%";
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        alert.setTitle("Play/Resume");
                        alert.setItems(new CharSequence[]{"Resume at " + resumeText, "Start from beginning"},
                            (dialog, which) -> {
                                switch (which)
                                {
                                    case 0: // Resume
                                        playVideo(video, resumeInfo[0], resumeInfo[1],
                                                resumeInfo[2]);
                                        break;
                                    case 1: // Start from beginning
                                        playVideo(video, 0, resumeInfo[1], 0);
                                        break;
                                }
                            });
                        alert.create().show();
                        return;
                    }
                    // Without playback, the menu gets the watched state, the show's watchlist
                    // state and the saved position of this episode.
                    boolean isWatched = WatchDataRefresher.isEpisodeWatched(
                            video.parentId, video.seasonNumber, video.episodeNumber);
                    long[] resumeInfo = WatchDataRefresher.getEpisodeProgress(VideoDetailsFragment.this.video.tmdbId, video.seasonNumber, video.episodeNumber);
                    Intent videoDetailsActivity = new Intent(getActivity(), VideoDetailsActionMenuActivity.class);
                    videoDetailsActivity.putExtra("video", video);
                    videoDetailsActivity.putExtra("inWatchlist", WatchDataRefresher.isShowInWatchlist(
                        VideoDetailsFragment.this.video.tmdbId));
                    videoDetailsActivity.putExtra("isWatched", isWatched);
                    videoDetailsActivity.putExtra("progress", resumeInfo[0]);
                    resultLauncher.launch(videoDetailsActivity);
                } else if (video.videoType.equals("season"))
                {
                    //-- Seasons menu.
                    Intent videoDetailsActivity = new Intent(getActivity(), VideoDetailsActionMenuActivity.class);
                    videoDetailsActivity.putExtra("video", video);
                    videoDetailsActivity.putExtra("inWatchlist", WatchDataRefresher.isShowInWatchlist(
                        VideoDetailsFragment.this.video.tmdbId));
                    videoDetailsActivity.putExtra("isSeasonWatched", WatchDataRefresher.isSeasonWatched(
                        video.parentId, video.seasonNumber));
                    resultLauncher.launch(videoDetailsActivity);
                } else
                {
                    // Start main Video Activity for video
                    final  Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                    // Utils.toDetailsVideo converts the recommended item into the video form this
                    // screen reads from its "Video" extra.
                    intent.putExtra("Video", Utils.toDetailsVideo(getActivity(), video));
                    try
                    {
                        requireActivity().startActivity(intent);
                    } catch (Exception ignored)
                    {
                    }
                }
            }
            else if (item instanceof Actor)
            {
                Actor actor = (Actor) item;
                // Start actor details activity
                Intent intent = new Intent(getActivity(), ActorDetailsActivity.class);
                intent.putExtra("Actor", actor);
                intent.putExtra("LoadFrom", VideoDetailsFragment.this.video.videoType);
                startActivity(intent);
            }
        }
    }

    /**
     * Rewrites the header and buttons for each selected item. Seasons restart loader 3 for that
     * season. Recommendations fill the header from the item, use the wide layout and hide the
     * buttons. Episodes fill the header from the item with fallbacks to the show. Actors restore
     * the show's header.
     */
    private final class ItemSelectedListener implements OnItemViewSelectedListener
    {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row)
        {
            try
            {
                header.refresh();
            } catch (Exception ignored)
            {
            }
            // Track the item height for touch handling
            if (itemViewHolder != null)
            {
                try
                {
                    touchTracker.setItemHeight(itemViewHolder.view.getHeight());
                } catch (Exception ignored)
                {
                }
            }
            try
            {
                // In touch mode the row's selected look is turned off, so touch scrolling does not
                // leave highlighted cards.
                if (getVerticalGridView().isInTouchMode())
                    ((ListRowPresenter.ViewHolder) rowViewHolder).getGridView().dispatchSetSelected(false);
            } catch (Exception ignored)
            {
            }
            if (item instanceof VideoItem)
            {
                VideoItem video = (VideoItem) item;
                if (video.videoType.equals(getString(R.string.vidtype_season)))
                {
                    // Set before the restart because onCreateLoader takes the season from
                    // loadedSeason, not from this Bundle.
                    loadedSeason = (int)video.seasonNumber;
                    Bundle season = new Bundle();
                    season.putString("video_id", video.parentId);
                    season.putInt("season_number", video.seasonNumber);
                    loaderManager.restartLoader(3, season, loaderCallbacks);
                    configureGrid(getVerticalGridView(), getResources().getDimensionPixelSize(R.dimen.dual_details_horizontal));
                    //-- Update header
                    header.setRuntime(runtime, VideoDetailsFragment.this.video.videoType);
                    header.setDescription(VideoDetailsFragment.this.video.description);
                    header.setStatus(VideoDetailsFragment.this.video.year);
                    header.setLogo(certification);
                    if (focusedView != null)
                    {
                        focusedView.setKeepSelected(false);
                        focusedView.setSelected(false);
                        // Moving to a different season card resets the episode selection to 1;
                        // re-selecting the same card only marks it selected again.
                        if (focusedView != itemViewHolder.view)
                            seasonsPresenter.selectEpisode(1);
                        else
                            focusedView.setSelected(true);
                    }
                    focusedView = (SeasonCardView) itemViewHolder.view;
                } else if (video.categoryNo == CATEGORY_NO) // recommended video
                {
                    header.setTitle(video.title);
                    header.collapseDescription();
                    header.setRuntime((int)video.runtime, video.videoType);
                    header.setDescription(video.description);
                    header.setAirDate(video.airDate);
                    header.setWideLayout(true);
                    header.setLogo(video.certification);
                    loadBackdrop(video.backdropUrl);
                    configureGrid(getVerticalGridView(), getResources().getDimensionPixelSize(R.dimen.overscan_horizontal));
                    hideAllActionButtons();
                } else
                {
                    header.setWideLayout(false);
                    updateActionButtons();
                    header.setTitle(VideoDetailsFragment.this.video.title);
                    header.refresh();
                    header.setLogo(certification);
                    loadBackdrop(VideoDetailsFragment.this.video.backdropUrl);
                    // An episode with an empty description falls back to the show's description,
                    // and a runtime of zero or less clears the runtime label.
                    if (video.description.isEmpty())
                        header.setDescription(VideoDetailsFragment.this.video.description);
                    else
                        header.setDescription(video.description);
                    if (video.runtime > 0)
                        header.setRuntime((int)video.runtime, video.videoType);
                    else
                        header.setRuntime(0, "");
                    header.setAirDate(video.airDate);
                    if (VideoDetailsFragment.this.video.videoType.equals("tv"))
                    {
                        //-- Hack to ensure season tiles stay selected
                        if (restoreFocus)
                        {
                            // Waits for the episode row to bind before re-marking the season card:
                            // 100 ms, or 300 ms when the show has more than 20 episodes.
                            long delay = 100;
                            if (VideoDetailsFragment.this.video.episodeCount > 20)
                                delay = 300;
                            new Handler(Looper.myLooper()).postDelayed(() -> {
                                try
                                {
                                    SeasonCardView last = seasonsPresenter.getSelectedSeasonView();
                                    // Gives up when no season card is selected or no season has
                                    // been loaded yet; restoreFocus is cleared so this runs once
                                    // per request.
                                    if ((last == null
                                            || loadedSeason < 0))
                                        return;
                                    if (!restoreFocus || !inWatchlist)
                                    {
                                        last.setKeepSelected(true);
                                        last.setSelected(true);
                                        focusedView = last;
                                    }
                                    restoreFocus = false;
                                }
                                catch (Exception ignore)
                                {
                                }
                            }, delay);
                        }
                        else
                        {
                            try
                            {
                                seasonsPresenter.getSelectedSeasonView().setKeepSelected(true);
                                seasonsPresenter.getSelectedSeasonView().setSelected(true);
                                focusedView = seasonsPresenter.getSelectedSeasonView();
                            }
                            catch (Exception ignored)
                            {
                            }
                        }
                    }
                    configureGrid(getVerticalGridView(), getResources().getDimensionPixelSize(R.dimen.overscan_horizontal));
                }
            } else if (item instanceof Actor)
            {
                configureGrid(getVerticalGridView(), getResources().getDimensionPixelSize(R.dimen.overscan_horizontal));
                //-- Update header
                header.setRuntime(runtime, VideoDetailsFragment.this.video.videoType);
                header.setDescription(VideoDetailsFragment.this.video.description);
                header.setStatus(VideoDetailsFragment.this.video.year);
                header.setTitle(VideoDetailsFragment.this.video.title);
                header.refresh();
                header.setLogo(certification);
                loadBackdrop(VideoDetailsFragment.this.video.backdropUrl);
                header.setWideLayout(false);
                updateActionButtons();
                // When touch caused the selection, the actor card is clicked at once, so a single
                // tap opens the actor.
                if (touchDown)
                {
                    try
                    {
                        itemViewHolder.view.performClick();
                    }
                    catch (Exception ignored)
                    {
                    }
                }

            } else
            {
                // In this branch video is the fragment's main video, so the header goes back to
                // the show or movie itself.
                header.setDescription(video.description);
                header.setStatus(video.year);
                header.setLogo(certification);
                if (video.videoType.equals("tv"))
                {
                    //-- Hack to ensure season tiles stay selected
                    if (seasonsPresenter.getSelectedSeasonView() != null)
                        seasonsPresenter.getSelectedSeasonView().setKeepSelected(true);
                }
            }
        }
    }


    /**
     * An empty URL clears the poster. Otherwise Glide center-crops the image, applies
     * BackdropTransformation at screen size and shows it as the header poster, with
     * defaultBackground as the error image. Load failures are swallowed.
     */
    private void loadBackdrop(final String imageUrl)
    {
        RequestOptions glideOptions = new RequestOptions()
            .centerCrop()
            .transform(new BackdropTransformation())
            .error(defaultBackground);

        if (imageUrl.compareTo("") == 0)
        {
            try
            {
                header.setPoster(null); // load blank image
            }
            catch (Exception ignored)
            {
            }
            return;
        }

        try
        {
            CustomTarget<Bitmap> target = new CustomTarget<Bitmap>(displayMetrics.widthPixels,
                    displayMetrics.heightPixels)
            {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                {
                    try
                    {
                        header.setPoster(resource);

                    } catch (Exception ignored)
                    {
                    }
                }


                @Override
                public void onLoadCleared(Drawable drawable)
                {
                }

            };
            Glide.with(requireActivity())
                    .asBitmap()
                    .load(imageUrl)
                    .apply(glideOptions)
                    .into(target);
        } catch (Exception ignored)
        {
        }
    }

    /**
     * TV shows the WatchlistButton and MarkWatchedButton, plus the MoreButton when playback is
     * enabled, and hides More and Play when it is not. Movies show Play only with playback
     * enabled, plus MarkWatched and Watchlist. A watchlisted video gets the unfocused mark-watched
     * icon.
     */
    private void updateActionButtons()
    {
        if (video.videoType.equals("tv"))
        {
            //-- TV options: trailers, menu, random play
            showActionButton(R.id.WatchlistButton);
            showActionButton(R.id.MarkWatchedButton);
            if (WeydGlobals.isPlaybackEnabled())
                showActionButton(R.id.MoreButton);
            else
            {
                hideActionButton(R.id.MoreButton);
                hideActionButton(R.id.PlayButton);
            }
        }
        else
        {
            //-- Movie options: play, menu, trailers
            if (WeydGlobals.isPlaybackEnabled())
                showActionButton(R.id.PlayButton);
            else
                hideActionButton(R.id.PlayButton);
            showActionButton(R.id.MarkWatchedButton);
            showActionButton(R.id.WatchlistButton);

        }
        if (inWatchlist)
            try
            {
                ((ImageButton) requireView().findViewById(R.id.MarkWatchedButton))
                        .setImageDrawable(getResources().getDrawable(R.drawable.e_mark_watched_button, null));
            } catch (Exception ignored)
            {
            }
    }


    /**
     * Used while a recommendation is selected, since the buttons act on the main video.
     */
    private void hideAllActionButtons()
    {
        hideActionButton(R.id.WatchlistButton);
        hideActionButton(R.id.MarkWatchedButton);
        hideActionButton(R.id.MoreButton);
        hideActionButton(R.id.PlayButton);
    }


    /**
     * The focus request comes before the icon is set, so the focused icon variant is chosen. If
     * setting the drawable throws, the method waits 1500 ms on the calling thread and tries once
     * more, and a second failure is swallowed by the outer catch.
     */
    private void updateWatchlistButton()
    {
        try
        {
            ImageButton buttonIcon = requireView().findViewById(R.id.MarkWatchedButton);
            if (awaitingActionResult)
            {
                awaitingActionResult = false;
                buttonIcon.requestFocus();
            }
            if (buttonIcon == null)
                return;
            try
            {
                if (inWatchlist)
                {
                    if (buttonIcon.hasFocus())
                        buttonIcon.setImageDrawable(getResources().getDrawable(R.drawable.f_mark_watched_1_f_button, null));
                    else
                        buttonIcon.setImageDrawable(getResources().getDrawable(R.drawable.e_mark_watched_button, null));
                } else
                {
                    if (buttonIcon.hasFocus())
                        buttonIcon.setImageDrawable(getResources().getDrawable(R.drawable.f_more_1_f_button, null));
                    else
                        buttonIcon.setImageDrawable(getResources().getDrawable(R.drawable.e_more_button, null));
                }
            } catch (Exception e)
            {
                Thread.sleep(1500);
                if (inWatchlist)
                {
                    if (buttonIcon.hasFocus())
                        buttonIcon.setImageDrawable(getResources().getDrawable(R.drawable.f_mark_watched_1_f_button, null));
                    else
                        buttonIcon.setImageDrawable(getResources().getDrawable(R.drawable.e_mark_watched_button, null));
                } else
                {
                    if (buttonIcon.hasFocus())
                        buttonIcon.setImageDrawable(getResources().getDrawable(R.drawable.f_more_1_f_button, null));
                    else
                        buttonIcon.setImageDrawable(getResources().getDrawable(R.drawable.e_more_button, null));
                }
            }
        } catch (Exception ignored)
        {
        }
    }


    /**
     * Removes the listener and both focus flags along with the visibility, so D-pad navigation
     * cannot land on a hidden button.
     */
    private void hideActionButton(int viewID)
    {
        try
        {
            ImageButton actionButton = requireView().findViewById(viewID);
            actionButton.setOnClickListener(null);
            actionButton.setVisibility(View.GONE);
            actionButton.setFocusableInTouchMode(false);
            actionButton.setFocusable(false);
        } catch (Exception ignored)
        {
        }
    }


    /**
     * Reattaches every listener each time, undoing what hideActionButton removed.
     */
    private void showActionButton(int viewID)
    {
        try
        {
            ImageButton actionButton = requireView().findViewById(viewID);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(clickListener);
            actionButton.setFocusableInTouchMode(true);
            actionButton.setFocusable(true);
            actionButton.setClickable(true);
            actionButton.setOnFocusChangeListener(focusListener);
            actionButton.setOnTouchListener(VideoDetailsFragment::onButtonTouch);
        } catch (Exception ignored)
        {
        }
    }


    /**
     * A touch release triggers performClick; returning false lets the view handle the event as
     * usual.
     */
    private static boolean onButtonTouch(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            v.performClick();
        }
        return false;
    }


    /**
     * The header is created first because loadBackdrop sets its poster. TV shows move focus from
     * the buttons to the grid, and movies focus the Play button. The item listeners are set after
     * loading starts.
     */
    private void bindDetails()
    {
        header = new DetailsHeader(this, video);
        updateActionButtons();
        loadBackdrop(video.backdropUrl);
        if (video.videoType.equals("tv"))
        {
            // Remove focus from button
            try
            {
                requireView().findViewById(R.id.WatchlistButton).clearFocus();
            }catch (Exception ignored)
            {
            }
            getVerticalGridView().requestFocus();
        }
        else
            try
            {
                requireView().findViewById(R.id.PlayButton).requestFocus();
            } catch (Exception ignored)
            {
            }
        // Run collection and data loaders
        loadDetailsData();
        setOnItemViewClickedListener(new ItemClickListener());
        setOnItemViewSelectedListener(new ItemSelectedListener());
    }


    /**
     * Long press opens menus. Episode cards open the action menu with watched state, saved
     * position and percent. Season cards open it with the season's watched state. Recommendation
     * cards open TvActionActivity or MoviesActionActivity without waiting for a result. It returns
     * true in every case, so the long press is always consumed.
     */
    private class LongPressListener implements View.OnLongClickListener
    {
        @Override
        public boolean onLongClick(View v)
        {
            try
            {
                Intent videoDetailsActivity;
                long[] resumeInfo;
                if (v instanceof EpisodeCardView)
                {
                    EpisodeCardView itemView = (EpisodeCardView) v;
                    VideoItem video = itemView.getVideo();
                    boolean isWatched = WatchDataRefresher.isEpisodeWatched(
                            video.parentId, video.seasonNumber, video.episodeNumber);
                    resumeInfo = WatchDataRefresher.getEpisodeProgress(VideoDetailsFragment.this.video.tmdbId, video.seasonNumber, video.episodeNumber);
                    videoDetailsActivity = new Intent(getActivity(), VideoDetailsActionMenuActivity.class);
                    videoDetailsActivity.putExtra("video", video);
                    videoDetailsActivity.putExtra("inWatchlist",
                        WatchDataRefresher.isShowInWatchlist(VideoDetailsFragment.this.video.tmdbId));
                    videoDetailsActivity.putExtra("isWatched", isWatched);
                    videoDetailsActivity.putExtra("progress", resumeInfo[0]);
                    // Divides the stored scaled value by the scale, so the menu receives the
                    // percent itself, for example 42.5.
                    videoDetailsActivity.putExtra("scrobblePercent", resumeInfo[2] / (double) ProgressScale.factor);
                    resultLauncher.launch(videoDetailsActivity);
                }
                else if (v instanceof SeasonCardView)
                {
                    SeasonCardView seasonView = (SeasonCardView) v;
                    VideoItem video = seasonView.getVideo();
                    videoDetailsActivity = new Intent(getActivity(), VideoDetailsActionMenuActivity.class);
                    videoDetailsActivity.putExtra("video", seasonView.getVideo());
                    videoDetailsActivity.putExtra("inWatchlist",
                            WatchDataRefresher.isShowInWatchlist(VideoDetailsFragment.this.video.tmdbId));
                    videoDetailsActivity.putExtra("isSeasonWatched",
                            WatchDataRefresher.isSeasonWatched(video.parentId, video.seasonNumber));
                    resultLauncher.launch(videoDetailsActivity);
                }
                else if (v instanceof VideoCardView)
                {
                    VideoCardView itemView = (VideoCardView) v;
                    VideoItem video = itemView.getVideo();
                    switch (video.videoType)
                    {
                        case "tv":
                            videoDetailsActivity = new Intent(getActivity(), TvActionActivity.class);
                            videoDetailsActivity.putExtra("video", video);
                            requireActivity().startActivity(videoDetailsActivity);
                            break;
                        case "movie":
                            videoDetailsActivity = new Intent(getActivity(), MoviesActionActivity.class);
                            videoDetailsActivity.putExtra("video", video);
                            requireActivity().startActivity(videoDetailsActivity);
                            break;
                    }
                }
                return true;
            } catch (Exception ignored)
            {
            }

            return true;
        }
    }


    /**
     * Handles the four action buttons by id. WatchlistButton lists trailers, MoreButton plays a
     * random episode, MarkWatchedButton opens the action menu, and PlayButton plays or resumes the
     * movie.
     */
    private class ActionClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.WatchlistButton)
            {
                if (trailers == null || trailers.length() == 0)
                {
                    Toast.makeText(getActivity(),
                            "No Trailers Available",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                try
                {
                    // Each trailer entry's "name" labels the dialog item and its "key" is given to
                    // Utils.playTrailer; a JSON error on any entry stops the dialog from showing.
                    CharSequence[] trailerNames = new CharSequence[trailers.length()];
                    for (int trailer = 0; trailer < trailers.length(); trailer  += 1)
                        trailerNames[trailer] = trailers.getJSONObject(trailer).getString("name");
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setTitle("Trailers");
                    alert.setItems(trailerNames, (dialog, which) ->
                    {
                        try
                        {
                            Utils.playTrailer(
                                    trailers.getJSONObject(which)
                                            .getString("key"), getActivity());
                        } catch (JSONException e)
                        {
                            Toast.makeText(getActivity(),
                                    "Video Unavailable",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    alert.create().show();
                }catch (JSONException ignored)
                {
                }
            }
            else if (v.getId() == R.id.MoreButton)
            {
                // Play a random episode or video
                VideoItem playVideo = WatchDataRefresher.getRandomEpisode(video.tmdbId);

                // WatchDataRefresher.getRandomEpisode returns null when it finds nothing to play,
                // and the user sees a toast instead.
                if (playVideo == null)
                {
                    Toast.makeText(getContext(),
                            "No videos found to play",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                LinkDetails videoDetails = new LinkDetails();
                if (playVideo.videoType.equals("episode"))
                {
                    videoDetails.videoType = "tv";
                    videoDetails.title = video.title;
                    videoDetails.season = Integer.toString(playVideo.seasonNumber);
                    videoDetails.episode = Integer.toString(playVideo.episodeNumber);
                    videoDetails.year = video.year;
                    videoDetails.runtime = dataSource.getRuntime();
                    videoDetails.imdbId = dataSource.getImdbId();
                    // Only the episode branch sets episodeLaunched, so onResume refreshes episode
                    // state only after a random episode.
                    episodeLaunched = true;
                } else
                {
                    videoDetails.videoType = "movie";
                    videoDetails.title = video.title;
                    videoDetails.year = video.year;
                    videoDetails.runtime = runtime;
                    videoDetails.imdbId = dataSource.getImdbId();
                }
                Intent startIntent = new Intent(getActivity(), LinkResolveActivity.class);
                startIntent.putExtra("Action", "PlayVideo");
                startIntent.putExtra("Video", playVideo);
                startIntent.putExtra("Video-Details", videoDetails);
                startIntent.putExtra("runtime", runtime);
                startIntent.putExtra("widePoster", video.backdropUrl);
                // All progress extras are 0 and isRandomPlay is true, so a random pick always
                // starts at the beginning.
                startIntent.putExtra("videoProgress", 0);
                startIntent.putExtra("videoTotalLength", 0);
                startIntent.putExtra("totalLength", 0);
                startIntent.putExtra("isRandomPlay", true);
                startActivity(startIntent);
            } else if (v.getId() == R.id.MarkWatchedButton)
            {
                Intent videoDetailsActivity;
                videoDetailsActivity = new Intent(getActivity(), VideoDetailsActionMenuActivity.class);
                videoDetailsActivity.putExtra("video", video);
                videoDetailsActivity.putExtra("inWatchlist", inWatchlist);
                // TV menus get whether the whole show is watched; movie menus get the saved
                // position, watched state and unscaled percent.
                if (video.videoType.equals("tv"))
                    videoDetailsActivity.putExtra("isAllWatched", WatchDataRefresher.isShowWatched(video.tmdbId));
                else
                {
                    long[] resumeInfo = WatchDataRefresher.getMovieProgress(video.tmdbId);
                    videoDetailsActivity.putExtra("progress", resumeInfo[0]);
                    videoDetailsActivity.putExtra("isWatched", WatchDataRefresher.isMovieWatched(video.tmdbId));
                    videoDetailsActivity.putExtra("scrobblePercent", resumeInfo[2] / (double) ProgressScale.factor);
                }
                // Makes updateWatchlistButton return focus to this button when the menu's result
                // comes back.
                awaitingActionResult = true;
                resultLauncher.launch(videoDetailsActivity);
            }
            else if (v.getId() == R.id.PlayButton)
            {
                // If progress, ask to play or resume
                long[] resumeInfo = WatchDataRefresher.getMovieProgress(video.tmdbId);
                // Either a saved position or a scrobble percent offers a resume choice; the label
                // follows the same rules as the episode dialog in ItemClickListener.
                if (resumeInfo[0] > 0 || resumeInfo[2] > 0)
                {
                    String resumeText;
                    if (resumeInfo[0] > 0)
                        resumeText = Utils.formatTime(resumeInfo[0]);
                    else
                        resumeText = (double) resumeInfo[2] / ProgressScale.factor + "%";
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setTitle("Play/Resume");
                    alert.setItems(new CharSequence[]{"Resume at " + resumeText, "Start from beginning"}, (dialog, which) ->
                    {
                        switch (which)
                        {
                            case 0: // Resume
                                playVideo(video, resumeInfo[0], resumeInfo[1], resumeInfo[2]);
                                break;
                            case 1: // Start from beginning
                                playVideo(video, 0, resumeInfo[1], 0);
                                break;
                        }
                    });
                    alert.create().show();
                }
                else
                    playVideo(video, resumeInfo[0], resumeInfo[1], 0);
            }
        }
    }
}
