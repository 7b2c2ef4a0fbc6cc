/*
 * Shows a provider's cloud content as a one-column Leanback grid, fed by a CursorLoader over
 * DebridContract.Items, and lets the user play or delete its rows. When a cursor is empty or a
 * reload is forced, handleLoadedCursor asks FetchDebridService to refill the table for the current
 * provider and display type. It skips the request if a fetch started in the last five seconds. A
 * click, or the action activity's result, goes through playDebridItem, which sets the static
 * current* watch keys, then promptResume, then startPlayback on a worker thread, which resolves
 * the link and launches the chosen player through playerLauncher. The player's result returns to
 * PlayerResultHandler, which turns its position extras into a resume or completed record via
 * WatchDataRefresher.
 */
package app.syrevia.playet.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.loader.app.LoaderManager;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.action.DebridActionActivity;
import app.syrevia.playet.data.AlldebridHelper;
import app.syrevia.playet.data.DebridContract;
import app.syrevia.playet.data.FetchDebridService;
import app.syrevia.playet.data.OffcloudHelper;
import app.syrevia.playet.data.PremiumizeHelper;
import app.syrevia.playet.data.RealDebridHelper;
import app.syrevia.playet.data.TorboxHelper;
import app.syrevia.playet.data.WatchDataRefresher;
import app.syrevia.playet.player.KodiLauncher;

import java.util.Objects;

import model.DebridItem;
import model.DebridCursorMapper;
import model.LinkDetails;
import model.VideoItem;
import presenter.DebridCardPresenter;
import presenter.DebridGridPresenter;
import widget.DebridAdapter;
import widget.DebridItemView;

public class DebridCloudFragment extends VerticalGridSupportFragment implements LoaderManager.LoaderCallbacks {
    private Context context;
    private DebridAdapter adapter;
    private androidx.loader.app.LoaderManager loaderManager;

    /**
     * Static, so every instance of this fragment shares one provider code. The switches below act
     * on codes 1 to 6, and any other value matches no case there.
     */
    private static int debridProvider;
    private static String playerChoice; // player used for the current playback
    /**
     * Link-type key paired with currentDebridId when progress is looked up or saved.
     * playDebridItem sets it before each playback, and it is empty for provider 5.
     */
    private static String currentLinkType = "";

    /**
     * True only between launching DebridActionActivity and receiving its result, so onPlayerResult
     * reads that result as a player choice rather than as playback progress. Static, so it is
     * shared by all instances.
     */
    private static boolean awaitingPlayerResult;
    /**
     * Set when the intent carries ViewFolder. In that state reloadData does nothing and isTopLevel
     * returns false.
     */
    private boolean inFolderView = false;
    /**
     * Selects the loader, the fetch action and the header: 1 torrents, 2 a folder, 3 download
     * links, 4 and 5 the lists fetched with the pm-transfers and pm-my-files actions.
     */
    private int displayType;
    /**
     * Id of the folder being shown. It is empty at top level, which is the only case in which the
     * loader-1 path of handleLoadedCursor starts a fetch.
     */
    private String folderId = "";
    /**
     * Mirrors the resumed state, so reloadData restarts loaders only while the fragment is
     * resumed.
     */
    private boolean isResumed = false;
    private androidx.activity.result.ActivityResultLauncher playerLauncher;
    /**
     * The static current* fields and currentVideoDetails describe the video being played.
     * PlayerResultHandler reads them when it saves progress, so they must be set before the player
     * is launched.
     */
    private static String currentDebridId = "";
    private static String currentTorrentHash = "";
    private static LinkDetails currentVideoDetails;
    /**
     * Row that was last marked focused, so DebridItemSelectHandler can unmark it when another row
     * is selected.
     */
    private DebridItemView focusedRowView;
    /**
     * Time in milliseconds of the last service fetch. A value of 0 disables the five-second
     * throttle in handleLoadedCursor, so the next load may fetch at once.
     */
    private long lastFetchTime = 0;
    /**
     * Set by reloadData. It makes handleLoadedCursor skip cached rows on loaders 1 and 3 and add
     * clear-table to the fetch request, and it is cleared at the end of that method.
     */
    private boolean forceReload = false;
    private final PlayerResultHandler playerResultHandler = new PlayerResultHandler();
    /**
     * True while startPlayback resolves a link on its worker thread. promptResume refuses to start
     * a second playback while it is set.
     */
    private boolean resolvingLink = false;

    /**
     * Reads the provider and display type from the host activity's intent, each defaulting to 1,
     * then builds the adapter and loader manager that onCreate and setupAdapter use. Any exception
     * while reading is ignored and leaves the earlier values in place.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        try {
            debridProvider = requireActivity().getIntent().getIntExtra("debridProvider", 1);
            displayType = requireActivity().getIntent().getIntExtra("displayType", 1);
        } catch (Exception ex) {
        }

        // The presenter takes displayType from the intent. The value restored from saved state in
        // onCreate comes later and does not reach it.
        DebridCardPresenter cardPresenter = new DebridCardPresenter(displayType);
        // Long presses on cards reach DebridItemLongClickListener through this presenter.
        this.adapter = new DebridAdapter(cardPresenter);
        cardPresenter.setLongClickListener(new DebridItemLongClickListener());
        // The loaders are scoped to this fragment, so initLoader hands back an existing loader
        // instead of creating a new one.
        loaderManager = LoaderManager.getInstance(this);
    }

    /**
     * Restores saved values, installs the mapper and adapter, reads the folder to show, starts the
     * loader and registers the result launcher. registerForActivityResult has to run here, before
     * the fragment is started, because the AndroidX library rejects registrations made later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // On recreation, saved values replace the ones onAttach read from the intent. getInt
            // gives 0 for a key that was never written.
            if (savedInstanceState != null) {  //activity restarted from memory  
                playerChoice = savedInstanceState.getString("savePlayWith"); //restore
                debridProvider = savedInstanceState.getInt("saveDebridProvider");
                displayType = savedInstanceState.getInt("saveDisplayType");

            }
        } catch (Exception ex) {
        }

        adapter.setMapper(new DebridCursorMapper());
        setAdapter(adapter);

        // A ViewFolder extra marks a subfolder screen. Its value is the folder's debridId, which
        // loader 2 and the path walk in updateHeader use.
        if (requireActivity().getIntent().hasExtra("ViewFolder")) {
            inFolderView = true;
            folderId = requireActivity().getIntent().getStringExtra("ViewFolder");

        }
        // folderId must be set before this, because the folder query built in onCreateLoader
        // reads it.
        setupAdapter();

        // Activity Result Callback receives the results of the launched activities
        playerLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            playerResultHandler
        );

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Exceptions while restoring are ignored, so the view is still created.
        try {
            if (savedInstanceState != null) {  //activity restarted from memory  
                // Same keys as in onCreate, plus the Trakt profile URL. All of them are written
                // in onSaveInstanceState.
                playerChoice = savedInstanceState.getString("savePlayWith"); //restore
                debridProvider = savedInstanceState.getInt("saveDebridProvider");
                displayType = savedInstanceState.getInt("saveDisplayType");
                WeydGlobals.setTraktProfileUrl(savedInstanceState.getString("savedTraktProfileUrl"));
            }

        } catch (Exception ex) {
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so a reloadData call made while paused starts no loader.
        isResumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        isResumed = true;
        super.onResume();
        // Resetting lastFetchTime lifts the throttle, so returning to the screen can fetch at
        // once. reloadData then restarts the top-level loader with forceReload set.
        lastFetchTime = 0;
        reloadData();
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader loader) {
        // Drops the adapter's cursor, so no rows keep referring to a cursor the loader is about to
        // close.
        adapter.changeCursor(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // These are the keys that onCreate and onCreateView read back. The profile URL lives in
        // WeydGlobals and is saved here so it is restored along with the rest.
        outState.putString("savePlayWith", playerChoice);  //save current selected playerChoice for activity restart
        outState.putInt("saveDebridProvider", debridProvider);
        outState.putInt("saveDisplayType", displayType);
        outState.putString("savedTraktProfileUrl", WeydGlobals.getTraktProfileUrl());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The provider is shared by every cloud screen, so each takes its own again when shown.
        debridProvider = requireActivity().getIntent().getIntExtra("debridProvider", 1);
        try {
            // Hides the status bar in immersive mode. Any failure, such as a missing view, is
            // ignored.
            requireView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } catch (Exception ex) {
        }
        // Runs after the provider is re-read, so the logo matches this screen and not another
        // instance.
        updateHeader();
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        // The loader is raw-typed, so the result arrives as Object and is cast to the Cursor that
        // each CursorLoader here returns.
        handleLoadedCursor(loader, (Cursor) data);
    }

    /**
     * Used by the long-click handler, which lets provider 2 delete Download and Item rows only at
     * top level.
     */
    public boolean isTopLevel() {
        return !inFolderView;
    }

    @Override
    public androidx.loader.content.Loader onCreateLoader(int id, Bundle args) {
        // Folder view matches the folder's own row plus its direct children, ordered by linkType
        // and then sequence. handleLoadedCursor treats a result of one row as only the folder
        // itself and fetches its children.
        if (id == 2) {
            return new androidx.loader.content.CursorLoader(
                requireActivity(),
                DebridContract.Items.CONTENT_URI,
                null,
                "debridId = ?  OR parentId = ? ",
                new String[] { folderId, folderId },
                "linkType , sequence"
            );
        } else if (id == 3) {
            // Download-link view returns only rows whose linkType is Download, in sequence order.
            return new androidx.loader.content.CursorLoader(
                requireActivity(),
                DebridContract.Items.CONTENT_URI,
                null,

                "linkType = ? ",
                new String[] { "Download" },
                "sequence"
            );
        } else { // torrent list
            // Top-level list, used for display types 1, 4 and 5. It returns rows with sequence 0
            // and sets no sort order.
            return new androidx.loader.content.CursorLoader(
                requireActivity(),
                DebridContract.Items.CONTENT_URI,
                null,

                "sequence = 0 ",
                null,
                null
            );
        }
    }

    /**
     * Handles the results of the player and of the debrid action activity
     */
    private class PlayerResultHandler implements androidx.activity.result.ActivityResultCallback {

        /**
         * Writes an in-progress record under the current* keys. The false flag marks it
         * unfinished, so promptResume can later offer to resume.
         */
        private static void saveResumePosition(long progressPos, long totalLength) {
            WatchDataRefresher.saveWatchProgress(currentDebridId, currentLinkType, currentTorrentHash,
                progressPos, totalLength, false, currentVideoDetails);
        }

        /**
         * Same write with the completed flag set.
         */
        private static void saveCompletedPosition(long progressPos, long totalLength) {
            WatchDataRefresher.saveWatchProgress(currentDebridId, currentLinkType, currentTorrentHash,
                progressPos, totalLength, true, currentVideoDetails);
        }

        @Override
        public void onActivityResult(Object o) {
            onPlayerResult((androidx.activity.result.ActivityResult) o);
        }

        /**
         * Handles two kinds of result. After an action screen opened by a long press
         * (awaitingPlayerResult), codes 5 to 10 pick a player and replay the returned item.
         * Otherwise only RESULT_OK (-1) with data is read as a player result, and the extras it
         * reads depend on playerChoice, the player launched last.
         */
        public void onPlayerResult(androidx.activity.result.ActivityResult result) {
            boolean playbackComplete = false;

            // The flag is cleared first, so the next result is read as player output even when
            // this one carries no item.
            if (awaitingPlayerResult) {
                awaitingPlayerResult = false;

                Intent data = null;

                if (result.getData() != null) {
                    data = result.getData();
                }
                DebridItem mDebrid = null;
                if (data != null && data.hasExtra("debrid")) {  //contains selected debrid info
                    mDebrid = data.getParcelableExtra("debrid");
                }
                if (mDebrid == null) {
                    return;
                }
                // For example, code 7 replays with VLC and 9 with Kodi. Any other code, such as a
                // cancel, does nothing.
                switch (result.getResultCode()) {
                    case 5:
                        playDebridItem(mDebrid, "Default");
                        break;
                    case 6:
                        playDebridItem(mDebrid, "Exo");
                        break;
                    case 8:
                        playDebridItem(mDebrid, "MX");
                        break;
                    case 7:
                        playDebridItem(mDebrid, "VLC");
                        break;
                    case 9:
                        playDebridItem(mDebrid, "Kodi");
                        break;
                    case 10:
                        playDebridItem(mDebrid, "PlayWith");
                        break;

                }

                // Action results never go on to progress saving.
                return;
            }

            if (result.getResultCode() == -1) {  //handle player result only
                Intent data = null;
                long playbackPos = 0;
                long playbackTotal = 0;
                if (result.getData() != null) {
                    data = result.getData();

                    // Each player reports its position and length under different extra names, and
                    // the values are stored as returned.
                    if (playerChoice != null) {
                        switch (playerChoice) {
                            case "Exo": {
                                playbackPos = data.getLongExtra("videoProgress", 0);
                                playbackTotal = data.getLongExtra("totalLength", 0);

                                // For example, 5400000 of 5400000 counts as complete. A position
                                // of 0 never does, because both values must be positive.
                                if (playbackPos > 0 && playbackTotal > 0 && playbackPos >= playbackTotal) {  //position at the end
                                    playbackComplete = true;
                                }
                                break;
                            }
                            case "VLC": {
                                playbackPos = data.getLongExtra("extra_position", 0);
                                playbackTotal = data.getLongExtra("extra_duration", 0);
                                // Zeros are not excluded here. With no extras both values are 0, 0
                                // >= 0 holds, and the video is marked complete.
                                if (playbackPos >= playbackTotal) {
                                    playbackComplete = true;
                                }
                                break;
                            }
                            case "MX": {

                                // MX reports int extras, which are widened to long here.
                                // Completion comes only from the end_by reason, not from the
                                // position.
                                playbackPos = data.getIntExtra("position", 0);
                                playbackTotal = data.getIntExtra("duration", 0);

                                if (data.hasExtra("end_by")) {
                                    String endBy = data.getStringExtra("end_by");
                                    if (endBy != null && endBy.equals("playback_completion")) {
                                        playbackComplete = true;
                                    }
                                }
                                break;
                            }
                            case "Kodi": {
                                playbackPos = data.getLongExtra("videoProgress", 0);
                                playbackTotal = data.getLongExtra("totalLength", 0);

                                if (playbackPos > 0 && playbackTotal > 0 && playbackPos >= playbackTotal) {  //position at the end
                                    playbackComplete = true;
                                }
                                break;
                            }
                            case "PlayWith": {  //playbackTotal and playbackPos will be 0
                                // Completion then depends only on the playwith-watched setting.
                                if (WeydGlobals.prefs.getBoolean(getString(R.string.settings_key_playwith_watched), getResources().getBoolean(R.bool.settings_default_playwith_watched))) {
                                    playbackComplete = true;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    } else {
                        // With no recorded player, the result counts as complete, so a completed
                        // record with position and length 0 is saved.
                        playbackComplete = true;
                    }

                    // A positive position is stored as resume progress with the completed flag
                    // false, until playback completes. The completed record is written whenever
                    // playbackComplete is set. Both writes run on a new thread and read the static
                    // current* keys when the thread runs, not when the result arrived.
                    if (playbackPos > 0 && !playbackComplete) {
                        // Copies the values into effectively final locals for the lambda. The
                        // database write then runs off the main thread.
                        long finalPlaybackPos = playbackPos;
                        long finalPlaybackTotal = playbackTotal;
                        Thread thread = new Thread(() ->
                            saveResumePosition(finalPlaybackPos, finalPlaybackTotal)
                        );
                        thread.start();
                    } else if (playbackComplete) {
                        long finalPlaybackPos = playbackPos;
                        long finalPlaybackTotal = playbackTotal;
                        Thread thread = new Thread(() ->
                            saveCompletedPosition(finalPlaybackPos, finalPlaybackTotal)
                        );
                        thread.start();
                    }
                }
            }

        }
    }

    /**
     * Dialog callback. Item 0 resumes at the saved position, item 1 restarts with position and
     * length 0, and any other index does nothing.
     */
    private void onResumeChoice(VideoItem videoItem, boolean isTorrentFile, String playerToUse, long seekPosition, long videoDuration, DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                startPlaybackThread(videoItem, isTorrentFile, playerToUse, seekPosition, videoDuration);
                break;
            case 1:
                startPlaybackThread(videoItem, isTorrentFile, playerToUse, 0, 0);
                break;
        }
    }

    /**
     * startPlayback may call provider helpers to resolve the link, so it always runs on a new
     * thread rather than on the caller's thread.
     */
    private void startPlaybackThread(VideoItem videoItem, boolean isTorrentFile, String player, long seekPosition, long videoDuration) {
        Thread playbackThread = new Thread(() -> startPlayback(player, isTorrentFile, videoItem, seekPosition, videoDuration));
        playbackThread.start();
    }

    // resume or restart  video    ======================================
    private void promptResume(VideoItem videoItem, boolean isTorrentFile, String playerToUse) {
        // Blocks a second resolution from overlapping the first. The flag is read here on the
        // calling thread and set on the worker thread.
        if (resolvingLink) {
            Toast.makeText(getContext(), "Please wait for previous attempt to finish.", Toast.LENGTH_LONG).show();
            return;
        }
        // Looks up progress by currentDebridId and currentLinkType, so playDebridItem must set
        // them first. Index 0 holds the position and index 1 the length.
        long[] savedPos = WatchDataRefresher.getSavedPosition(currentDebridId, currentLinkType);

        long seekPosition = savedPos[0];
        long videoDuration = savedPos[1];

        // Only a positive saved position offers a choice. For example, a saved 754000 shows
        // "Resume at" followed by Utils.formatTime(754000).
        if (seekPosition > 0) {
            String formattedPos = Utils.formatTime(seekPosition);
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle("Play/Resume");
            String msg = "Resume at " + formattedPos;
            CharSequence[] optionsText = new CharSequence[2];
            optionsText[0] = msg;
            optionsText[1] = "Start from beginning";

            dialog.setItems(optionsText, (dialog12, which) ->
                onResumeChoice(videoItem, isTorrentFile, playerToUse, seekPosition, videoDuration, dialog12, which)
            );

            try {
                AlertDialog alert = dialog.create();
                alert.show();
            } catch (Exception ex) {
                // If the dialog cannot be shown, playback starts from the beginning instead of
                // being dropped.
                startPlaybackThread(videoItem, isTorrentFile, playerToUse, 0, 0);
            }
        } else {
            // There is no saved position, so seekPosition is 0 and playback starts at the
            // beginning.
            startPlaybackThread(videoItem, isTorrentFile, playerToUse, seekPosition, videoDuration);
        }
    }

    /**
     * Torrent-file items need the provider to turn videoUrl into a playable link. Providers other
     * than 1, 2, 3, 4 and 6 leave videoUrl empty, which ends in the "No link to play" toast.
     */
    private void startPlayback(String player, boolean isTorrentFile, VideoItem videoItem, long seekPosition, long videoDuration) {
        // Set while the link is resolved and cleared before any player is launched, including on
        // the empty-link path.
        resolvingLink = true;
        String videoUrl = "";
        if (isTorrentFile) {  //play torrent file item
            // Torrent-file items hold a provider reference in videoUrl that the helper turns into
            // a link. Provider 6 uses the stored value as is.
            switch (debridProvider) {

                case 1:
                    videoUrl = RealDebridHelper.getDownloadLink(videoItem.videoUrl);
                    break;
                case 2:
                    videoUrl = PremiumizeHelper.getPlayLink(videoItem.videoUrl);
                    break;
                case 3:
                    videoUrl = AlldebridHelper.getDownloadLink(videoItem.videoUrl);
                    break;
                case 4:
                    Utils.showToast("Preparing Link", Toast.LENGTH_LONG);
                    // Torbox is given the item's sourceId as well as the stored value, and the
                    // toast is shown before the request.
                    videoUrl = TorboxHelper.requestDownloadLink(videoItem.sourceId, videoItem.videoUrl);
                    break;
                case 6:
                    videoUrl = videoItem.videoUrl;
                    break;

            }
        } else { //play dl link file
            // Download links play as stored, except on provider 3, where they are passed through
            // AlldebridHelper first.
            switch (debridProvider) {
                case 3:
                    videoUrl = AlldebridHelper.getDownloadLink(videoItem.videoUrl);
                    break;
                default:
                    videoUrl = videoItem.videoUrl;
                    break;

            }

        }

        resolvingLink = false;
        // A null or empty result, whether from a failed request or a provider with no case, ends
        // here with a toast and no launch.
        if (videoUrl == null || videoUrl.isEmpty()) {
            Utils.showToast("No link to play", Toast.LENGTH_SHORT);
            return;
        }
        // Default resolves to the player chosen in settings, or to Exo if none is stored.
        if (player.equals("Default")) {
            player = WeydGlobals.prefs.getString(context.getString(R.string.settings_key_default_player), "Exo");
        }

        playerChoice = player;    //save for Player result when activity is regenerated from memory
        try {
            String videoName = videoItem.title != null ? videoItem.title : "";
            // A leading slash is dropped before the name is parsed and used as the title. For
            // example, "/Show.S01E02.mkv" becomes "Show.S01E02.mkv".
            if (videoName.startsWith("/")) {
                videoName = videoName.substring(1);
            }

            // Stored statically so PlayerResultHandler can save progress with these details after
            // the player returns. It may be null, in which case the extra is left out.
            currentVideoDetails = Utils.parseVideoDetails(videoName);
            switch (player) {
                case "Exo": {
                    Intent intent = new Intent(context, PlaybackActivity.class);
                    intent.putExtra("Video", videoItem);
                    intent.putExtra("VideoUrl", videoUrl);
                    intent.putExtra("videoProgress", seekPosition);
                    intent.putExtra("videoTotalLength", videoDuration);
                    intent.putExtra("Action", "PlayDebrid");
                    if (currentVideoDetails != null) {
                        intent.putExtra("videoDetails", currentVideoDetails);
                    }
                    // Copies provider codes 1 to 6 into the extra and sends 0 for any other code,
                    // such as 7.
                    int checkProvider = 0;
                    switch (debridProvider) {
                        case 1: {
                            checkProvider = 1;
                            break;
                        }
                        case 2: {
                            checkProvider = 2;
                            break;
                        }
                        case 3: {
                            checkProvider = 3;
                            break;
                        }
                        case 4: {
                            checkProvider = 4;
                            break;
                        }
                        case 5: {
                            checkProvider = 5;
                            break;
                        }
                        case 6: {
                            checkProvider = 6;
                        }

                    }
                    intent.putExtra("provider", checkProvider);
                    playerLauncher.launch(intent);
                    break;
                }

                case "VLC": {
                    // Launches VLC's video activity directly by component. If the package is
                    // missing, only a toast is shown.
                    if (Utils.isPackageInstalled("org.videolan.vlc")) {
                        Uri source = Uri.parse(videoUrl);
                        Intent vlcIntent = new Intent(Intent.ACTION_VIEW);
                        vlcIntent.setComponent(new ComponentName("org.videolan.vlc", "org.videolan.vlc.gui.video.VideoPlayerActivity"));
                        vlcIntent.setDataAndTypeAndNormalize(source, "video/*");
                        vlcIntent.putExtra("title", videoName);
                        // A zero seek sends from_start true. Any other value sends from_start
                        // false along with the position.
                        if (seekPosition == 0) {
                            vlcIntent.putExtra("from_start", true);
                        } else {
                            vlcIntent.putExtra("from_start", false);
                            vlcIntent.putExtra("position", seekPosition);
                        }

                        playerLauncher.launch(vlcIntent);
                    } else {
                        Utils.showToast("Could not find VLC", Toast.LENGTH_LONG);
                    }
                    break;
                }
                case "MX": {
                    Intent mxIntent = new Intent(Intent.ACTION_VIEW);
                    String mxPackage;
                    // com.mxtech.videoplayer.pro is tried before com.mxtech.videoplayer.ad.
                    if (Utils.isPackageInstalled("com.mxtech.videoplayer.pro")) {
                        mxPackage = "com.mxtech.videoplayer.pro";
                        mxIntent.setPackage(mxPackage);
                    } else if (Utils.isPackageInstalled("com.mxtech.videoplayer.ad")) {
                        mxPackage = "com.mxtech.videoplayer.ad";
                        mxIntent.setPackage(mxPackage);
                    } else {
                        Utils.showToast("Could not find MX Player", Toast.LENGTH_LONG);
                        // Leaves the switch without launching when neither package is installed.
                        break;
                    }

                    Uri source = Uri.parse(videoUrl);
                    mxIntent.setDataAndTypeAndNormalize(source, "video/*");
                    mxIntent.putExtra("title", videoName);

                    if (seekPosition > 0) {
                        // Narrowed to int for MX, so a position above Integer.MAX_VALUE would
                        // wrap.
                        mxIntent.putExtra("position", (int) seekPosition);
                    }
                    // Asks MX to return a result, and onPlayerResult reads its position, duration
                    // and end_by extras.
                    mxIntent.putExtra("return_result", true);

                    playerLauncher.launch(mxIntent);

                    break;
                }

                case "Kodi": {
                    // KodiLauncher gets the start position but not the length. onPlayerResult
                    // reads its result from the same videoProgress and totalLength extras as the
                    // Exo player's.
                    Intent kodiIntent = new Intent(context, KodiLauncher.class);
                    kodiIntent.putExtra("video", videoItem);
                    kodiIntent.putExtra("videoUrl", videoUrl);
                    kodiIntent.putExtra("videoProgress", seekPosition);
                    kodiIntent.putExtra("Action", "PlayDebrid");
                    if (currentVideoDetails != null) {
                        kodiIntent.putExtra("videoDetails", currentVideoDetails);
                    }
                    playerLauncher.launch(kodiIntent);

                    break;
                }
                case "PlayWith": {
                    Intent playWithIntent;
                    playWithIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                    playWithIntent.setDataAndType(Uri.parse(videoUrl), "video/*");
                    playerLauncher.launch(playWithIntent);
                    break;
                }
                default: {
                    // Reached when the settings value names no known player.
                    Utils.showToast("No default player set in Settings", Toast.LENGTH_SHORT);
                    break;
                }
            }

        } catch (Exception ex) {
            // Any exception while building or launching an intent ends here, after playerChoice
            // has already been updated.
            Utils.showToast("Problem playing video", Toast.LENGTH_SHORT);
        }
    }

    // ============================================
    private void updateHeader() {
        // The header views belong to the activity layout, outside this fragment's view, so they
        // are looked up from the root view.
        ImageView headerIcon = requireView().getRootView().findViewById(R.id.header_icon);
        TextView headerTextView = requireView().getRootView().findViewById(R.id.header_text);

        // Providers without a case keep whatever icon the layout already shows.
        switch (debridProvider) {
            case 1:
                headerIcon.setImageDrawable(getResources().getDrawable(R.drawable.logo_realdebrid, null));

                break;
            case 3:
                headerIcon.setImageDrawable(getResources().getDrawable(R.drawable.logo_alldebrid, null));

                break;
            case 2:

                headerIcon.setImageDrawable(getResources().getDrawable(R.drawable.logo_premiumize, null));
                break;
            case 4:

                headerIcon.setImageDrawable(getResources().getDrawable(R.drawable.logo_torbox, null));
                break;

            case 6:

                headerIcon.setImageDrawable(getResources().getDrawable(R.drawable.logo_offcloud, null));
                break;
            case 5:

                headerIcon.setImageDrawable(getResources().getDrawable(R.drawable.logo_easydebrid, null));
                break;
        }

        // Display type 2 with provider 2 builds a path of parent folders. All other combinations
        // use fixed titles.
        switch (displayType) {
            case 1:
                headerTextView.setText(getResources().getString(R.string.cloud_title_torrents));
                break;
            case 2:
                // Walks parentId links upward with one query per level, prepending each ancestor's
                // name. For example, folder C inside B inside top-level A gives "/A/B"; C's own
                // row is skipped because its debridId equals folderId.
                if (debridProvider == 2) {
                    StringBuilder sb = new StringBuilder();
                    String query = "debridId = ? ";
                    String[] selectionArgs = new String[] { folderId };
                    Cursor itemRecords = requireContext().getContentResolver().query(
                        DebridContract.Items.CONTENT_URI,
                        null,
                        query,
                        selectionArgs,
                        null);

                    try {
                        String parentId;
                        // The loop ends when a query returns no row or a row with an empty
                        // parentId.
                        while (itemRecords != null && itemRecords.getCount() > 0 && itemRecords.moveToFirst()) {
                            parentId = itemRecords.getString(itemRecords.getColumnIndex("parentId"));
                            if (!folderId.equals(itemRecords.getString(itemRecords.getColumnIndex("debridId")))) {
                                sb.insert(0, "/" + itemRecords.getString(itemRecords.getColumnIndex("name")));
                            }

                            if (parentId.isEmpty()) {
                                break;
                            }
                            // Each level needs a fresh query, so the previous cursor is closed
                            // before the variable is replaced.
                            itemRecords.close(); // we need a new one

                            selectionArgs = new String[] { parentId };
                            itemRecords = requireContext().getContentResolver().query(
                                DebridContract.Items.CONTENT_URI,
                                null,
                                query,
                                selectionArgs,
                                null);
                        }
                        // Closes the last cursor, which is still open after the break or an empty
                        // result.
                        if (itemRecords != null && !itemRecords.isClosed()) {
                            itemRecords.close();
                        }
                    } catch (Exception ex) {
                    }
                    // A folder without ancestors, such as one directly under the top level, falls
                    // back to the fixed folder title.
                    if (sb.length() == 0) {
                        headerTextView.setText(getResources().getString(R.string.cloud_title_torrents_folder));
                    } else {
                        headerTextView.setText(sb.toString());
                        // Long paths get smaller text: more than 40 characters uses the small
                        // size, more than 60 the smaller one.
                        if (sb.length() > 40) {
                            if (sb.length() > 60) {
                                headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.cloud_header_text_smaller));
                            } else {
                                headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.cloud_header_text_small));
                            }
                        }
                    }
                } else {
                    headerTextView.setText(getResources().getString(R.string.cloud_title_torrents_folder));
                }
                break;
            case 3:  //Download links
                // Provider 3 gets its own download-links title, and every other provider uses the
                // rd title.
                if (debridProvider == 3) {
                    headerTextView.setText(getResources().getString(R.string.cloud_title_ad_links));
                } else {
                    headerTextView.setText(getResources().getString(R.string.cloud_title_rd_links));
                }
                break;
            case 4:
                headerTextView.setText(getResources().getString(R.string.cloud_title_pm_transfers));
                break;

            case 5:
                headerTextView.setText(getResources().getString(R.string.cloud_title_my_files));
                break;
        }
    }

    /**
     * Cancel handlers that do nothing. The dialog dismisses itself when a button is pressed.
     */
    private static void dismissFolderDialog(DialogInterface dialog, int id) {
    }

    private static void dismissDownloadDialog(DialogInterface dialog, int id) {
    }

    /**
     * Called once from onCreate, after folderId is known. Clears the list, installs a one-column
     * grid, starts the loader for the display type, and attaches the click and select handlers.
     */
    private void setupAdapter() {
        this.adapter.changeCursor(null);  // clear current list

        DebridGridPresenter gridPresenter = new DebridGridPresenter(0, false);
        gridPresenter.setShadowEnabled(false);
        gridPresenter.setNumberOfColumns(1);
        this.setGridPresenter(gridPresenter);
        if (displayType == 1) {
            loaderManager.initLoader(1, null, this);
        } else if (displayType == 2) {
            loaderManager.initLoader(2, null, this);
        } else if (displayType == 3) {
            loaderManager.initLoader(3, null, this);
        } else if (displayType == 4 || displayType == 5) {
            // Types 4 and 5 share loader 1 and differ only in the fetch action. Any other type
            // starts no loader.
            loaderManager.initLoader(1, null, this);
        }

        this.setOnItemViewClickedListener(new DebridItemClickHandler());
        this.setOnItemViewSelectedListener(new DebridItemSelectHandler());
    }

    /**
     * Decides whether to show the cursor or ask FetchDebridService to refill the table. Loaders 1
     * and 3 show any non-empty cursor unless a reload is forced, and loader 2 shows its cursor
     * once it holds more than the folder row. Otherwise a fetch for the provider is started,
     * unless one began less than five seconds ago.
     */
    public void handleLoadedCursor(androidx.loader.content.Loader loader, Cursor data) {

        // moveToFirst also serves as the non-empty check. An empty cursor falls through to the
        // fetch branch and is not shown.
        if ((loader.getId() == 1 ||
            loader.getId() == 3) && (data != null && data.moveToFirst()) && !forceReload) {  //data found
            adapter.swapCursor(data);
        } else {
            if (loader.getId() == 2) {
                // A null cursor is passed on and clears the list. A count of 0 or 1 means the
                // folder's children are missing, so they are fetched.
                if (data == null || data.getCount() > 1) {

                    adapter.swapCursor(data);
                } else {
                    // For example, a last fetch at 10000 with the time now 12000 gives 15000 >
                    // 12000, so no new fetch starts; at 15001 it would.
                    if (lastFetchTime > 0 && lastFetchTime + 5000 > System.currentTimeMillis()) {  //last fetch within 5 seconds
                        return;
                    }
                    lastFetchTime = System.currentTimeMillis();
                    Intent fetchDebridIntent = new Intent(requireActivity(), FetchDebridService.class);
                    fetchDebridIntent.setAction("torrent-list");
                    fetchDebridIntent.putExtra("provider", debridProvider);
                    fetchDebridIntent.putExtra("debridId", folderId);
                    if (forceReload) {
                        fetchDebridIntent.putExtra("clear-table", 1);
                    }
                    requireActivity().startService(fetchDebridIntent);
                }
            } else if (loader.getId() == 3) {
                if (lastFetchTime > 0 && lastFetchTime + 5000 > System.currentTimeMillis()) {  //last fetch within 5 seconds
                    return;
                }
                lastFetchTime = System.currentTimeMillis();
                final Intent fetchDebridIntent = new Intent(requireActivity(), FetchDebridService.class);
                fetchDebridIntent.putExtra("provider", debridProvider);
                fetchDebridIntent.setAction("download-links");
                if (forceReload) {
                    fetchDebridIntent.putExtra("clear-table", 1);
                }
                requireActivity().startService(fetchDebridIntent);

            } else {
                // Loader 1 fetches only at top level. Inside a folder, an empty result from it
                // starts nothing.
                if (folderId.isEmpty()) {  //toplevel folder list

                    if (lastFetchTime > 0 && lastFetchTime + 5000 > System.currentTimeMillis()) {  //last fetch within 5 seconds
                        return;
                    }
                    lastFetchTime = System.currentTimeMillis();
                    final Intent fetchDebridIntent = new Intent(requireActivity(), FetchDebridService.class);
                    fetchDebridIntent.putExtra("provider", debridProvider);
                    // The action sent to the service follows displayType: 4 and 5 ask for the pm
                    // lists, and any other type asks for the torrent list.
                    if (displayType == 4) {
                        fetchDebridIntent.setAction("pm-transfers");
                    } else if (displayType == 5) {
                        fetchDebridIntent.setAction("pm-my-files");
                    } else {
                        fetchDebridIntent.setAction("torrent");
                    }

                    if (forceReload) {
                        fetchDebridIntent.putExtra("clear-table", 1);
                    }
                    requireActivity().startService(fetchDebridIntent);

                }
            }
        }
        // The throttled returns above skip this line and leave forceReload set, so the next load
        // still skips cached rows.
        forceReload = false;

    }

    /**
     * Restarts the current top-level loader with forceReload set, which makes handleLoadedCursor
     * start a fetch instead of reusing cached rows. Exceptions are ignored.
     */
    public void reloadData() {
        try {
            // Folder screens never reload here, because their loader is started only by
            // setupAdapter.
            if (!inFolderView) {
                forceReload = true;
                if (displayType == 2) {  //viewing Folder
                    // While paused, only forceReload is set. The restart waits for onResume, which
                    // calls reloadData again.
                    if (isResumed) {
                        loaderManager.restartLoader(2, null, this);
                    }
                } else if (displayType == 3) {  //viewing Downloads
                    if (isResumed) {
                        loaderManager.restartLoader(3, null, this);
                    }
                } else if (displayType == 1 || displayType == 4 || displayType == 5) {  //TorrentList
                    if (isResumed) {
                        loaderManager.restartLoader(1, null, this);
                    }
                }
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Opens DebridActionActivity for a long-pressed row, passing play, delete and folder flags
     * chosen by provider and linkType. Its result returns through PlayerResultHandler.
     */
    private class DebridItemLongClickListener implements View.OnLongClickListener {
        /**
         * Finds the DebridItemView row of the view and opens the action activity for its item.
         */
        @Override
        public boolean onLongClick(final View view) {  //row clicked
            DebridItemView row;
            if (view instanceof DebridItemView) {
                row = (DebridItemView) view;
            } else {
                try {
                    ViewParent mParent = view.getParent();
                    // Climbs parents until a DebridItemView is found. At the top, the parent is
                    // null, the next call throws, and the press is reported as unhandled.
                    while (true) {
                        if (mParent instanceof DebridItemView) {
                            break;
                        }
                        mParent = mParent.getParent();
                    }
                    row = (DebridItemView) mParent;
                } catch (Exception ex) {
                    return false;
                }
            }
            boolean canPlay = false;
            boolean canDelete = false;
            boolean isFolder = false;
            String activityDebridType = "";
            final DebridItem selectedDebrid = row.getDebrid();

            // Rows without a linkType are ignored.
            if (selectedDebrid.linkType == null) {
                return false;
            }

            // Provider 5, or any unlisted linkType, leaves every flag false and the type empty,
            // but the activity is still launched.
            switch (debridProvider) {

                case 1:
                    switch (selectedDebrid.linkType) {
                        case "Folder": {
                            isFolder = true;
                            canDelete = true;
                            break;
                        }
                        case "Download": {
                            canPlay = true;
                            canDelete = true;
                            activityDebridType = "rdDownloadLink";
                            break;
                        }
                        case "Item": {  //torrent
                            canPlay = true;
                            canDelete = false;
                            activityDebridType = "rdTorrentItem";
                            break;
                        }
                    }
                    break;
                case 2:
                    switch (selectedDebrid.linkType) {
                        case "Folder": {
                            isFolder = true;
                            canDelete = true;
                            break;
                        }
                        case "Download": {
                            canPlay = true;
                            // Premiumize offers deletes only in the top-level list.
                            canDelete = isTopLevel();
                            activityDebridType = "pmLink";
                            break;
                        }
                        case "Item": {  //torrent
                            canPlay = true;
                            canDelete = isTopLevel();
                            activityDebridType = "pmLink";
                            break;
                        }
                    }
                    break;

                case 4:
                    switch (selectedDebrid.linkType) {
                        case "Folder": {
                            isFolder = true;
                            canDelete = true;
                            break;
                        }
                        case "Download": {
                            canPlay = true;
                            canDelete = true;
                            activityDebridType = "tbTorrentItem";
                            break;
                        }
                        case "Item": {  //torrent
                            canPlay = true;
                            canDelete = false;
                            activityDebridType = "tbTorrentItem";
                            break;
                        }
                    }
                    break;
                case 6:
                    switch (selectedDebrid.linkType) {
                        case "Folder": {
                            isFolder = true;
                            canDelete = true;
                            break;
                        }
                        case "Download": {
                            canPlay = true;
                            canDelete = true;
                            activityDebridType = "ocTorrentItem";
                            break;
                        }
                        case "Item": {  //torrent
                            canPlay = true;
                            canDelete = false;
                            activityDebridType = "ocTorrentItem";
                            break;
                        }
                    }
                    break;

                case 3:
                    switch (selectedDebrid.linkType) {
                        case "Folder": {
                            isFolder = true;
                            canDelete = true;
                            break;
                        }
                        case "Download": {
                            canPlay = true;
                            canDelete = true;
                            activityDebridType = "tbDownloadLink";
                            break;
                        }
                        case "Item": {  //torrent
                            canPlay = true;
                            canDelete = false;
                            activityDebridType = "adTorrentItem";
                            break;
                        }
                    }
                    break;

                default:
                    break;
            }

            Intent activityIntent = new Intent(requireActivity(), DebridActionActivity.class);
            activityIntent.putExtra("debrid", selectedDebrid);
            activityIntent.putExtra("canPlay", canPlay);
            activityIntent.putExtra("canDelete", canDelete);
            activityIntent.putExtra("isFolder", isFolder);
            activityIntent.putExtra("debridType", activityDebridType);

            //launch Activity only if selected a Debrid Item row
            awaitingPlayerResult = true;
            // The flag set just above must be in place before the launch, so the result is read as
            // an action choice.
            playerLauncher.launch(activityIntent);
            return true;
        }
    }

    /**
     * Builds a VideoItem from the row, sets the static current* keys under which progress is read
     * and saved, chooses whether startPlayback must resolve the link, and then hands off to
     * promptResume.
     */
    private void playDebridItem(DebridItem mDebrid, String player) {
        String videoUrl;
        boolean useTorrentFile = false;
        videoUrl = mDebrid.link;
        // Provider 2 rows may lack a stored link. One is requested from PremiumizeHelper by
        // startPlayback, on its own thread.
        if (debridProvider == 2 && (videoUrl == null || videoUrl.isEmpty())) {
            videoUrl = mDebrid.debridId;
            useTorrentFile = true;
        }

        // Only the title, hash and videoUrl come from the row. The other fields are empty strings
        // or zero.
        VideoItem videoItem = new VideoItem.Builder()
            .id(0)
            .title(mDebrid.name)
            .description("")
            .year(0)
            .studio("")
            .category("")
            .videoUrl("")
            .cardImageUrl("")
            .hash(mDebrid.hash)
            .backgroundImageUrl("")
            .imdbId("")
            .tmdbId("")
            .mediaType(1)
            .sourceType(1)
            .genre("")
            .videoUrl(videoUrl)   //plays dl link unless torrent file
            .build();
        // Sets the keys under which promptResume looks up progress and onPlayerResult saves it.
        // For "Item" rows on providers 1, 3 and 4 the key is the link itself, not debridId, and
        // useTorrentFile makes startPlayback resolve that link. Provider 6 keeps debridId.
        // Provider 5 has no key type of its own and plays the link directly.
        switch (debridProvider) {
            case 1: {
                if (!Objects.equals(mDebrid.linkType, "Item")) {
                    currentLinkType = "rdDownloadLink";
                    currentDebridId = mDebrid.debridId;
                    currentTorrentHash = mDebrid.hash;
                } else {
                    currentLinkType = "rdTorrentItem";
                    currentTorrentHash = mDebrid.hash;
                    currentDebridId = videoUrl;
                    useTorrentFile = true;
                }
                break;
            }
            case 2: {
                currentLinkType = "pmLink";
                currentDebridId = mDebrid.debridId;
                currentTorrentHash = mDebrid.hash;
                break;
            }
            case 3: {
                if (!Objects.equals(mDebrid.linkType, "Item")) {
                    currentLinkType = "tbDownloadLink";
                    currentDebridId = mDebrid.debridId;
                    currentTorrentHash = mDebrid.hash;
                } else {
                    currentLinkType = "adTorrentItem";
                    currentTorrentHash = mDebrid.hash;
                    currentDebridId = videoUrl;
                    useTorrentFile = true;
                }
                break;
            }
            case 4: {
                if (!Objects.equals(mDebrid.linkType, "Item")) {
                    currentLinkType = "tbTorrentItem";
                    currentDebridId = mDebrid.debridId;
                    currentTorrentHash = mDebrid.hash;
                } else {
                    currentLinkType = "tbTorrentItem";
                    currentTorrentHash = mDebrid.hash;
                    currentDebridId = videoUrl;
                    useTorrentFile = true;
                }
                break;
            }
            case 5: {
                currentLinkType = "";
                currentDebridId = mDebrid.debridId;
                currentTorrentHash = mDebrid.hash;
                break;
            }

            case 6: {
                if (!Objects.equals(mDebrid.linkType, "Item")) {
                    currentLinkType = "ocTorrentItem";
                    currentDebridId = mDebrid.debridId;
                    currentTorrentHash = mDebrid.hash;
                } else {
                    currentLinkType = "ocTorrentItem";
                    currentTorrentHash = mDebrid.hash;
                    currentDebridId = mDebrid.debridId;
                    useTorrentFile = true;
                }
                break;
            }
        }

        // The keys set above are the ones promptResume reads to offer a resume.
        promptResume(videoItem, useTorrentFile, player);
    }

    private final class DebridItemClickHandler implements OnItemViewClickedListener {
        /**
         * Deletes the torrent through the provider's helper and its watch record under the key
         * type that playDebridItem uses, then reloads. Provider 2 removes the watch record and
         * torrent only for finished items and deletes anything else as a transfer. Provider 5 has
         * no case, so nothing is deleted but the list still reloads.
         */
        private void deleteTorrentConfirmed(String debridId, DebridItem mDebrid, DialogInterface dialog, int id) {
            switch (debridProvider) {

                case 1: {
                    WatchDataRefresher.deleteWatchItem(debridId, "rdDownloadLink");  //delete watched item table item, if any
                    RealDebridHelper.deleteTorrent(debridId);
                    break;
                }
                case 2: {
                    if (Objects.equals(mDebrid.status, "finished")) {
                        WatchDataRefresher.deleteWatchItem(debridId, "pmLink");  //delete watched item table item, if any

                        PremiumizeHelper.deleteTorrent(debridId);
                    } else {
                        PremiumizeHelper.deleteTransferLink(debridId);
                    }
                    break;
                }

                case 4: {
                    // Exceptions from a missing watch record are ignored, so the link is still
                    // deleted.
                    try {
                        WatchDataRefresher.deleteWatchItem(mDebrid.debridId, "tbTorrentItem");  //delete watched item table item, if any
                        WatchDataRefresher.deleteWatchItem(mDebrid.debridId, "tbTorrentItem");

                    } catch (Exception ex) {  //no watchedvideo
                    }
                    TorboxHelper.deleteLink(mDebrid.debridId);
                    break;
                }

                case 6: {
                    try {
                        WatchDataRefresher.deleteWatchItem(mDebrid.debridId, "ocTorrentItem");  //delete watched item table item, if any
                        WatchDataRefresher.deleteWatchItem(mDebrid.debridId, "ocTorrentItem");

                    } catch (Exception ex) {  //no watchedvideo
                    }
                    OffcloudHelper.deleteResource(mDebrid.debridId);
                    break;
                }

                case 3: {
                    WatchDataRefresher.deleteWatchItem(debridId, "tbDownloadLink");  //delete watched item table item, if any
                    AlldebridHelper.deleteTorrent(debridId);
                    break;
                }
            }

            // Clearing lastFetchTime lets the forced reload fetch at once.
            lastFetchTime = 0;
            reloadData();
        }

        /**
         * Chooses the helper by the row's source code rather than by the screen's provider. The
         * watch key types match those set in playDebridItem, and RD removes both its link and
         * torrent records.
         */
        private void deleteDownloadLinkConfirmed(DebridItem mDebrid, DialogInterface dialog, int id) {
            // A row with no source is left alone, and the list is not reloaded.
            if (mDebrid.source == null) {
                return;
            }
            switch (mDebrid.source) {  //items have device source

                case "RD": {
                    try {
                        WatchDataRefresher.deleteWatchItem(mDebrid.debridId, "rdDownloadLink");  //delete watched item table item, if any
                        WatchDataRefresher.deleteWatchItem(mDebrid.debridId, "rdTorrentItem");  //delete torrent option
                    } catch (Exception ex) {  //no WatchedItem record
                    }
                    RealDebridHelper.deleteDownloadLink(mDebrid.debridId);
                    break;
                }
                case "PM": {
                    try {
                        WatchDataRefresher.deleteWatchItem(mDebrid.debridId, "pmLink");  //delete watched item table item, if any
                    } catch (Exception ex) {  //no watchedvideo
                    }
                    PremiumizeHelper.deleteDownloadLink(mDebrid.debridId);
                    break;
                }
                case "TB": {
                    try {
                        WatchDataRefresher.deleteWatchItem(mDebrid.debridId, "tbTorrentItem");  //delete watched item table item, if any
                        WatchDataRefresher.deleteWatchItem(mDebrid.debridId, "tbTorrentItem");

                    } catch (Exception ex) {  //no watchedvideo
                    }
                    TorboxHelper.deleteLink(mDebrid.debridId);
                    break;
                }

                case "OC": {
                    try {
                        WatchDataRefresher.deleteWatchItem(mDebrid.debridId, "ocTorrentItem");  //delete watched item table item, if any
                        WatchDataRefresher.deleteWatchItem(mDebrid.debridId, "ocTorrentItem");

                    } catch (Exception ex) {  //no watchedvideo
                    }
                    OffcloudHelper.deleteResource(mDebrid.debridId);
                    break;
                }
                case "AD": {
                    try {
                        WatchDataRefresher.deleteWatchItem(mDebrid.debridId, "tbDownloadLink");  //delete watched item table item, if any
                    } catch (Exception ex) {  //no WatchedItem record
                    }
                    AlldebridHelper.deleteLink(mDebrid.debridId);
                    break;
                }

            }

            lastFetchTime = 0;
            reloadData();
        }

        /**
         * Selects the clicked row, then acts by linkType. Item rows play. Download and Folder rows
         * show a delete dialog when their status view has focus; otherwise a Download row plays
         * and a Folder row opens.
         */
        @Override
        public void onItemClicked(Presenter.ViewHolder viewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            DebridItem mDebrid = null;
            String debridId = "";
            if (item instanceof DebridItem) {
                // Scans the adapter for this same object and moves the selection to it. A failure
                // only skips the selection.
                try {
                    //select the clicked item
                    for (int i = 0; i < getAdapter().size(); i++) {
                        if (getAdapter().get(i) == item) {
                            setSelectedPosition(i);
                        }
                    }
                } catch (Exception ex) {
                }

                mDebrid = (DebridItem) item;

            } else {  //no valid row clicked
                return;
            }
            String rowType = mDebrid.linkType;
            if (rowType == null) {
                return;
            }
            // The checks use substrings, in the order Item, Download, Folder.
            if (rowType.contains("Item")) {  //main row was clicked
                DebridCloudFragment.this.playDebridItem(mDebrid, "Default");
            } else if (rowType.contains("Download")) {   // Download item row
                debridId = mDebrid.debridId;
                boolean deleteItem = false;
                // Focus on the row's status view, rather than on the row itself, means a delete is
                // wanted.
                if (viewHolder.view.findViewById(R.id.debrid_item_status).isFocused()) {
                    deleteItem = true;
                }

                if (deleteItem) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setTitle("Delete Download Link");
                    builder.setMessage(mDebrid.name + "\n\nAre you sure you want to delete this Download Link?");
                    DebridItemClickHandler mThis = this;
                    DebridItem finalmDebrid = mDebrid;
                    builder.setPositiveButton("Yes", (DialogInterface.OnClickListener) (dialog, id) ->
                        mThis.deleteDownloadLinkConfirmed(finalmDebrid, dialog, id)
                    );
                    builder.setNegativeButton("Cancel", DebridCloudFragment::dismissDownloadDialog);
                    builder.show();
                } else {
                    DebridCloudFragment.this.playDebridItem(mDebrid, "Default");
                }
            } else if (rowType.contains("Folder")) {        // Folder
                debridId = mDebrid.debridId;
                boolean folderAction = false;
                // As for download rows, focus on the folder's status view leads to the delete
                // dialog instead of opening the folder.
                if (viewHolder.view.findViewById(R.id.debrid_folder_status).isFocused()) {
                    folderAction = true;
                }
                if (folderAction) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DebridCloudFragment.this.requireContext());
                    builder.setTitle("Delete Torrent");
                    DebridItem finalmDebrid = mDebrid;
                    builder.setMessage(finalmDebrid.name + "\n\nAre you sure you want to delete this torrent?");
                    DebridItemClickHandler mThis = this;
                    String finalDebridId = debridId;
                    builder.setPositiveButton("Yes", (DialogInterface.OnClickListener) (dialog, id) ->
                        mThis.deleteTorrentConfirmed(finalDebridId, finalmDebrid, dialog, id)
                    );
                    builder.setNegativeButton("Cancel", DebridCloudFragment::dismissFolderDialog);
                    builder.show();
                } else {
                    String mStatus = mDebrid.status;
                    // Only downloaded, finished, ready or cached open the folder, compared without
                    // regard to case. For example, "Ready" opens it and "downloading" shows the
                    // toast.
                    if (mStatus.equalsIgnoreCase("downloaded") ||
                        mStatus.equalsIgnoreCase("finished") || mStatus.equalsIgnoreCase("ready") ||
                        mStatus.equalsIgnoreCase("cached")) {
                        Intent intent = new Intent(requireActivity(), DebridCloudActivity.class);
                        intent.putExtra("debridProvider", debridProvider);
                        // The new screen gets displayType 2 and the folder id, so its onCreate
                        // sets inFolderView and loads through loader 2.
                        intent.putExtra("displayType", 2);  //Viewing Folder
                        intent.putExtra("ViewFolder", debridId);

                        // Launched through playerLauncher, so its result also reaches
                        // onPlayerResult. With awaitingPlayerResult false, only RESULT_OK with
                        // data there is read as a player result.
                        playerLauncher.launch(intent);
                    } else {
                        Toast.makeText(requireContext(), "File not downloaded by provider", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        }
    }

    /**
     * Keeps one row visibly focused and, in folder view, moves the selection off a Folder row at
     * the top.
     */
    private final class DebridItemSelectHandler implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {

            if (item instanceof DebridItem) {  //valid row selected
                boolean firstRow = false;
                try {
                    // An exception, such as from an empty adapter, leaves firstRow false.
                    firstRow = adapter.get(0).equals(item);
                } catch (Exception ex) {
                }

                int debridType = displayType;
                // In folder view, a Folder row at position 0 has its focus reset, and position 1
                // is selected instead.
                if (debridType == 2 && ((DebridItem) item).linkType.equals("Folder") && firstRow) {
                    try {
                        ((DebridItemView) itemViewHolder.view).resetFocus();
                        setSelectedPosition(1);
                    } catch (Exception ex) {
                    }
                } else {
                    // Unmarks the previous row before marking the new one, so at most one row
                    // shows focus.
                    if (focusedRowView != null) {
                        focusedRowView.setFocused(false);
                    }
                    if (itemViewHolder != null && itemViewHolder.view instanceof DebridItemView) {
                        focusedRowView = (DebridItemView) itemViewHolder.view;
                        focusedRowView.setFocused(true);
                    }
                }
            }
        }
    }
}
