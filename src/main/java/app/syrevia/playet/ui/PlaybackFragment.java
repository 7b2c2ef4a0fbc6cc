/*
 * Plays a video in a Leanback video screen. onStart and onResume build an ExoPlayer with a custom
 * codec selector and renderer factory and wrap it in PlaybackControlsGlue; for PlayVideo and
 * PlayDebrid intents the code then loads the intent's URL, resumes from a saved position or
 * percentage and sends a Trakt start event. A single DefaultTrackSelector drives track choice: the
 * first tracks event picks English audio and may enable subtitles, and the audio and caption
 * picker activities return results through one launcher that changes overrides or merges a
 * downloaded SubRip file into the source. Subtitles are styled from preferences and the system
 * caption style, and each cue is rebuilt with the preferred line and size. Touch handlers on the
 * progress bar and the controls dock seek by tap position, a shared handler hides the controls
 * after a delay unless a position jump has locked them, and actionPending keeps the player alive
 * across a picker launch while onPause or onStop otherwise releases it.
 */
package app.syrevia.playet.ui;

import androidx.leanback.app.VideoSupportFragment;
import androidx.leanback.app.VideoSupportFragmentGlueHost;

import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.MediaItem;
import androidx.media3.common.C;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.CaptioningManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.ui.SubtitleView;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.action.AudioActionActivity;
import app.syrevia.playet.action.CaptionsActionActivity;
import app.syrevia.playet.data.ProgressScale;
import app.syrevia.playet.data.TraktHelper;

import androidx.media3.common.text.CueGroup;
import androidx.media3.common.text.Cue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import model.Addic7edSubtitle;
import model.LinkDetails;
import model.StreamLink;
import model.VideoItem;

import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.SingleSampleMediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.source.MediaSource;

import playback.BasePlayerListener;
import playback.PlaybackControlsGlue;

import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

@SuppressLint("UnsafeOptInUsageError")
public class PlaybackFragment extends VideoSupportFragment {
    /**
     * Registered in onCreate and shared by both picker activities, so onSubtitleResult receives
     * audio picker and caption picker results alike.
     */
    private static ActivityResultLauncher actionLauncher;
    private ExoPlayer player;
    private PlaybackControlsGlue controller;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Current layout mode for applyVideoResize: 0 fits inside the surface keeping aspect, 1 fills
     * the height, 2 fills the width and 3 stretches to the whole surface.
     */
    private int resizeMode;
    private String videoUrl;
    private boolean started;
    /**
     * True while a picker launched from here is open. onPause returns early and onResume skips
     * rebuilding while it is set, and onResume clears it afterwards.
     */
    private boolean actionPending;
    private androidx.media3.ui.leanback.LeanbackPlayerAdapter playerAdapter;
    private LinkDetails videoDetails;
    /**
     * Position in milliseconds to seek to after prepare. It is read from the intent and
     * overwritten by onPause, so a rebuilt player resumes where the old one stopped.
     */
    private long savedProgress;
    private long savedTotalLength;
    /**
     * Percentage of the duration to jump to on the first tracks event. onPause zeroes it so a
     * later rebuild resumes from savedProgress instead of jumping again.
     */
    private double scrobblePercent;
    /**
     * Source currently given to the player. Each downloaded subtitle wraps it in another
     * MergingMediaSource, so earlier subtitle sources stay attached.
     */
    private MediaSource mediaSource;
    private androidx.media3.datasource.DataSource.Factory dataSourceFactory;
    private final PlayerEventListener eventListener;
    private final DiscontinuityListener discontinuityListener;
    /**
     * Static, so it outlives a fragment instance. initPlayer releases the previous enhancer before
     * attaching a new one to the new player's audio session.
     */
    private static LoudnessEnhancer loudnessEnhancer;
    /**
     * Cue text size as a fraction of the viewport height. A value of 0 or less makes onCues keep
     * each cue's own size.
     */
    private static float subtitleTextSize;
    private ArrayList addic7edSubtitles;
    private SubtitleView subtitleView;
    private VideoItem video;
    /**
     * Set by the progress bar on ACTION_DOWN so that the dock listener treats the matching
     * ACTION_UP as a seek instead of toggling the controls.
     */
    private boolean touchSeeking;
    /**
     * While true, hideControlsOverlay refuses to hide the controls unless the user has touched the
     * progress bar or a startup seek has happened.
     */
    private boolean controlsLocked;
    /**
     * Set whenever the code seeks during startup and never cleared in this class, so after the
     * first resume seek a lock no longer blocks hiding.
     */
    private boolean seekOnReady;
    private boolean userTouched;
    /**
     * Together with subtitleRendererIndex, this asks PlayerStateListener to enable the newest text
     * group of that renderer on the next ready state, after a downloaded subtitle has been merged
     * in.
     */
    private boolean subtitleOnReady;
    private int subtitleRendererIndex;
    /**
     * Mode in use when the user asked to cycle. applyVideoResize stops with a toast when the cycle
     * comes back to it, then resets it to -1.
     */
    private int lastResizeMode;
    /**
     * Index of the audio track group chosen on the first tracks event. It is passed to the audio
     * picker for display.
     */
    private int audioTrackIndex;
    private String action;
    private DefaultTrackSelector trackSelector;
    /**
     * Bound to the looper of the thread that constructs the fragment; every delayed hide runs on
     * it.
     */
    private final Handler handler;
    /**
     * A single instance, so removeCallbacks can cancel a pending hide before a new delay is
     * posted.
     */
    private final Runnable hideControlsRunnable;
    private final View.OnTouchListener seekTouchListener;
    private ColorDrawable originalBackground;
    private View decorView;
    /**
     * Static line number for cues. applySubtitleStyle maps the unset value -999 to -1, which with
     * LINE_TYPE_NUMBER places a cue on the last line counted from the bottom.
     */
    private static int subtitleLine;

    /**
     * Sets defaults only. The player, glue and views are built later in initPlayer, because they
     * use requireActivity and the view tree.
     */
    public PlaybackFragment() {
        videoUrl = "";
        started = false;
        actionPending = false;
        videoDetails = null;
        savedProgress = 0;
        savedTotalLength = 0;
        scrobblePercent = 0.0d;
        eventListener = new PlayerEventListener();
        discontinuityListener = new DiscontinuityListener();
        addic7edSubtitles = null;
        touchSeeking = false;
        controlsLocked = false;
        seekOnReady = false;
        subtitleOnReady = false;
        subtitleRendererIndex = 0;
        handler = new Handler(Looper.myLooper());
        hideControlsRunnable = () -> hideControls();
        surfaceWidth = 0;
        surfaceHeight = 0;
        resizeMode = 0;
        lastResizeMode = -1;
        userTouched = false;
        audioTrackIndex = 0;
        seekTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the progress bar marks the user as active, which lets
                // hideControlsOverlay hide the controls even while they are locked.
                userTouched = true;
                float sp;
                switch (event.getAction()) {
                    case (MotionEvent.ACTION_DOWN):
                        handler.removeCallbacks(hideControlsRunnable);
                        touchSeeking = true;
                        // Returning false lets the progress bar's own handling see the press.
                        return false;
                    case (MotionEvent.ACTION_MOVE):
                        handler.removeCallbacks(hideControlsRunnable);
                        // Moves are consumed, so dragging does not move the bar. The seek happens
                        // only on release, and pending hides stay cancelled while the finger
                        // moves.
                        return true;
                    case (MotionEvent.ACTION_UP):
                        try {
                            // Maps the touch x to a fraction of the bar width. For example, x 480
                            // on a 1920-pixel bar with a 3,600,000 ms duration seeks to 900,000
                            // ms. Any exception, such as a null player, is swallowed.
                            sp = ((event.getX() / v.getWidth()) * player.getDuration());
                            player.seekTo((long) sp);
                        } catch (Exception e) {
                        }
                        // The controls hide 3 seconds after the finger lifts.
                        handler.postDelayed(hideControlsRunnable, 3000L);
                        touchSeeking = false;
                        return true;
                }
                return false;
            }
        };
        originalBackground = null;
        decorView = null;

    }

    /**
     * Builds the player stack in a fixed order: track selector, renderers, player, Leanback
     * adapter and controls glue. It then loads media, sets up loudness, the rows, the subtitle
     * view and dock touch handling. The glue must exist before setMetadata and createRowsAdapter
     * use it, and subtitleView must be found before applySubtitleStyle styles it.
     */
    private void initPlayer() {

        androidx.media3.exoplayer.upstream.DefaultBandwidthMeter bandwidthMeter = new androidx.media3.exoplayer.upstream.DefaultBandwidthMeter.Builder(requireActivity()).build();
        androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection.Factory trackSelectionFactory = new androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(requireActivity(), trackSelectionFactory);
        // Rebuilds the default parameters unchanged. Every later override goes through
        // buildUponParameters on this same selector.
        trackSelector.setParameters(trackSelector.getParameters().buildUpon().build());

        //Priority Preferred audio as per experiemntal settings
        MediaCodecSelector codecSelector = new MediaCodecSelector() {
            final MediaCodecSelector defaultSelector = MediaCodecSelector.DEFAULT;

            @Override
            public List getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {
                // Only audio MIME types are reordered. Video and text queries go to the default
                // selector untouched.
                if (mimeType.toLowerCase().startsWith("audio/")) {
                    List selectedDecoders = defaultSelector.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
                    //Experimental setting: raw audio decoders go first
                    if (WeydGlobals.prefs.getBoolean(getString(R.string.experimental_audio), getResources().getBoolean(R.bool.defaults_experimental_audio))) {
                        List rawDecoders = defaultSelector.getDecoderInfos("audio/raw", requiresSecureDecoder, requiresTunnelingDecoder);
                        List newDecoders = new ArrayList<>();
                        newDecoders.addAll(rawDecoders);
                        newDecoders.addAll(selectedDecoders);
                        return newDecoders;
                    } else {
                        return selectedDecoders;
                    }
                } else {
                    return defaultSelector.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
                }
            }
        };

        androidx.media3.exoplayer.DefaultRenderersFactory rendererFactory = null;

        // There are three renderer setups. With extensions enabled and on,
        // EXTENSION_RENDERER_MODE_PREFER tries extension decoders before platform ones. With
        // extensions enabled but off, MODE_ON tries them only after platform decoders. With
        // extensions disabled the default mode is kept. The first two setups also fall back to
        // another decoder when one fails to initialise.
        boolean extensionsEnabled = WeydGlobals.prefs.getBoolean(getString(R.string.extensions_enabled), getResources().getBoolean(R.bool.defaults_extensions_enabled));
        if (extensionsEnabled) {
            boolean extensionPrefOn = WeydGlobals.prefs.getBoolean(getString(R.string.extensions_on), getResources().getBoolean(R.bool.defaults_extensions_on));
            if (extensionPrefOn) {
                rendererFactory = new androidx.media3.exoplayer.DefaultRenderersFactory(requireActivity()).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                        .setMediaCodecSelector(codecSelector).setEnableDecoderFallback(true);
            } else {
                rendererFactory = new androidx.media3.exoplayer.DefaultRenderersFactory(requireActivity()).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                        .setMediaCodecSelector(codecSelector).setEnableDecoderFallback(true);
            }
        } else {
            rendererFactory = new androidx.media3.exoplayer.DefaultRenderersFactory(requireActivity()).setMediaCodecSelector(codecSelector);
        }

        player = new ExoPlayer.Builder(requireActivity(), rendererFactory).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();
        // The adapter pushes the player position to the Leanback controls every 16 ms.
        playerAdapter = new androidx.media3.ui.leanback.LeanbackPlayerAdapter(requireActivity(), player, 16);

        int controlSettings = 0;
        // The provider setting from the intent, 0 when absent, is passed to the glue together with
        // whether this is a debrid play.
        if (requireActivity().getIntent().hasExtra("provider")) {
            controlSettings = requireActivity().getIntent().getIntExtra("provider", 0);
        }

        boolean forceDebrid = action.equals("PlayDebrid");
        controller = new PlaybackControlsGlue(requireActivity(), playerAdapter, controlSettings, video, forceDebrid, videoDetails);
        controller.setHost(new VideoSupportFragmentGlueHost(this));
        // Playback starts as soon as the source is prepared.
        controller.playWhenPrepared();
        controller.setSeekEnabled(true);
        controller.setControlsOverlayAutoHideEnabled(true);


        player.addListener(new PlayerStateListener());

        // Only these two actions load media here, because setMetadata is what calls playUri. Other
        // actions get no title or source from this method.
        switch (action) {
            case "PlayVideo":
            case "PlayDebrid":
                setMetadata(video);
                break;
        }

        // A LoudnessEnhancer is tied to one audio session, so the old one is released and a new
        // one is made for this player's session. A failure to create it leaves the boost off.
        if (loudnessEnhancer != null) {
            loudnessEnhancer.release();
        }

        try {
            loudnessEnhancer = new LoudnessEnhancer(player.getAudioSessionId());
            loudnessEnhancer.setEnabled(true);
            applyLoudnessGain();
        } catch (RuntimeException e) {

        }


        // The rows adapter holds only the controls row, so this call must come after the
        // controller is created.
        setAdapter(createRowsAdapter());
        setFullscreenMode(true);

        // The subtitle view is found through the root view. It starts hidden and is shown only
        // when a text track gets enabled.
        subtitleView = getSurfaceView().getRootView().findViewById(androidx.media3.ui.R.id.exo_subtitles);
        applySubtitleStyle();
        subtitleView.setVisibility(SubtitleView.INVISIBLE);
        // Cue is immutable, so each cue is copied field by field into a new builder. The line and
        // text size are replaced from the static preferences and every other field is kept. For
        // example, subtitleLine -1 and subtitleTextSize 0.05 put each cue on the bottom line at 5
        // percent of the viewport height. An empty group clears the view.
        player.addListener(new Player.Listener() {
            @Override
            public void onCues(CueGroup cueGroup) {
                com.google.common.collect.ImmutableList<Cue> listCues = cueGroup.cues;
                List<androidx.media3.common.text.Cue> newCues = new ArrayList<>();
                // Rebuild every cue so the preferred line and text size apply
                if (listCues.size() > 0) {
                    for (int t = 0; t < listCues.size(); t++) {
                        androidx.media3.common.text.Cue cue = listCues.get(t);
                        androidx.media3.common.text.Cue.Builder cueBuilder = new androidx.media3.common.text.Cue.Builder();

                        if (cue.bitmap != null) cueBuilder.setBitmap(cue.bitmap);
                        cueBuilder.setBitmapHeight(cue.bitmapHeight);
                        if (subtitleLine > -999) {
                            cueBuilder.setLine(subtitleLine, Cue.LINE_TYPE_NUMBER);
                        } else {
                            cueBuilder.setLine(cue.line, cue.lineType);
                        }
                        cueBuilder.setLineAnchor(cue.lineAnchor);
                        cueBuilder.setMultiRowAlignment(cue.multiRowAlignment);
                        cueBuilder.setPosition(cue.position);
                        cueBuilder.setPositionAnchor(cue.positionAnchor);
                        cueBuilder.setShearDegrees(cue.shearDegrees);
                        cueBuilder.setSize(cue.size);
                        if (cue.text != null) cueBuilder.setText(cue.text);
                        cueBuilder.setTextAlignment(cue.textAlignment);
                        if (subtitleTextSize > 0) {
                            cueBuilder.setTextSize(subtitleTextSize, Cue.TEXT_SIZE_TYPE_FRACTIONAL);
                        } else {
                            cueBuilder.setTextSize(cue.textSize, cue.textSizeType);
                        }
                        cueBuilder.setVerticalType(cue.verticalType);

                        // The window color is copied only when the source cue set one; otherwise
                        // the builder's window color is cleared.
                        if (cue.windowColorSet) {
                            cueBuilder.setWindowColor(cue.windowColor);
                        } else {
                            cueBuilder.clearWindowColor();
                        }

                        newCues.add(cueBuilder.build());
                    }
                }
                subtitleView.setCues(newCues);
            }
        });

        // Touches on the dock's grid either finish a progress-bar seek or toggle the overlay.
        androidx.leanback.app.RowsSupportFragment controlsDock = (androidx.leanback.app.RowsSupportFragment) getChildFragmentManager().findFragmentById(R.id.playback_controls_dock);
        controlsDock.getVerticalGridView().setOnTouchListener((new View.OnTouchListener() {
            // This is set on the first ACTION_DOWN and not reset afterwards, so only an ACTION_UP
            // that arrives before any press is passed through.
            private boolean touching = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touching = true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP && !touching) {
                    return false;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // For a press that started on the progress bar, the lift counts as a seek only
                    // when it lands within the bar's horizontal bounds, measured from the bar's
                    // left edge. For example, with the bar at x 200, width 1600, a lift at 1000
                    // and a 3,600,000 ms duration, 800/1600 gives 1,800,000 ms.
                    if (touchSeeking) {
                        View seek = getSurfaceView().getRootView().findViewById(R.id.exo_progress);
                        if (event.getX() >= seek.getX() && event.getX() <= (seek.getX() + seek.getWidth())) {
                            try {
                                float sp = (((event.getX() - seek.getX()) / seek.getWidth()) * player.getDuration());
                                player.seekTo((long) sp);
                                handler.postDelayed(hideControlsRunnable, 3000L);
                            } catch (Exception e) {
                            }
                        }
                        touchSeeking = false;
                        // Returning false leaves the seek gesture unconsumed by the dock.
                        return false;
                    }
                    // Any other tap toggles the overlay.
                    if (isControlsOverlayVisible()) {
                        hideControlsOverlay(true);
                    } else {
                        showControlsOverlay(true);
                    }
                }

                // All other events are reported as consumed by this listener.
                return true;
            }
        }));
    }


    /**
     * Maps the glue's controls row class to its presenter and returns an adapter that contains
     * only that row.
     */
    private androidx.leanback.widget.ArrayObjectAdapter createRowsAdapter() {
        androidx.leanback.widget.ClassPresenterSelector presenterSelector = new androidx.leanback.widget.ClassPresenterSelector();


        // Add the controls row presenter
        presenterSelector.addClassPresenter(controller.getControlsRow().getClass(), controller.getPlaybackRowPresenter());
        presenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
        // Set the Presenter Selector
        androidx.leanback.widget.ArrayObjectAdapter newRowsAdapter = new androidx.leanback.widget.ArrayObjectAdapter(presenterSelector);
        newRowsAdapter.add(controller.getControlsRow());
        return newRowsAdapter;
    }

    /**
     * Reads the launch intent once: the action, the video, the URL for the three playback actions,
     * and the saved progress, length, percent and details. The result launcher is registered here
     * because AndroidX accepts registerForActivityResult only before the fragment is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> onSubtitleResult(result));

        action = requireActivity().getIntent().getStringExtra("Action");

        video = requireActivity().getIntent().getParcelableExtra("Video");

        if (action.equals("PlayVideo") || action.equals("RestartVideo") || action.equals("PlayDebrid")) {
            videoUrl = requireActivity().getIntent().getStringExtra("VideoUrl");
        }

        if (requireActivity().getIntent().hasExtra("videoProgress")) {
            savedProgress = requireActivity().getIntent().getLongExtra("videoProgress", 0);
        }

        if (requireActivity().getIntent().hasExtra("videoTotalLength")) {
            savedTotalLength = requireActivity().getIntent().getLongExtra("videoTotalLength", 0);
        }

        if (requireActivity().getIntent().hasExtra("scrobblePercent")) {
            // The intent carries the percent as a scaled long. Dividing by ProgressScale.factor
            // gives the percentage that onTracksChanged uses.
            scrobblePercent = (double) requireActivity().getIntent().getLongExtra("scrobblePercent", 0) / ProgressScale.factor;
        }

        if (requireActivity().getIntent().hasExtra("videoDetails")) {
            videoDetails = requireActivity().getIntent().getParcelableExtra("videoDetails");
        }

        setBackgroundType(BG_DARK);


    }

    /**
     * Shows the overlay by calling the super method directly, so it skips the lock clearing,
     * end-time refresh and timer reset of the override below.
     */
    public void showControls() {
        if (!isControlsOverlayVisible()) {
            super.showControlsOverlay(true);
        }
    }

    /**
     * Every show clears the lock, refreshes the end-time label and restarts the 3-second
     * auto-hide, so repeated shows keep pushing the hide back.
     */
    @Override
    public void showControlsOverlay(boolean show) {
        if (!isControlsOverlayVisible()) {
            super.showControlsOverlay(show);
        }
        if (controlsLocked) {
            controlsLocked = false;
        }
        try {
            controller.showEndTime(requireView().findViewById(R.id.total_time));
        } catch (Exception e) {
        }
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, 3000L);
    }

    /**
     * Handles results from both pickers, and a result without data changes nothing. A result
     * naming an Addic7ed entry downloads that SubRip file and merges it into the source. Any other
     * result enables or disables a track group on the returned renderer. Every exception is
     * swallowed, so a failed step leaves the selection as it was.
     */
    private void onSubtitleResult(androidx.activity.result.ActivityResult result) {
        try {
            if (result.getData() == null) {
                return;
            }
            // isDisabled defaults to true, so a result without that extra turns the renderer off.
            boolean disabled = result.getData().getBooleanExtra("isDisabled", true);
            int renderIndex = result.getData().getIntExtra("renderIndex", 0);
            int trackIndex = result.getData().getIntExtra("trackNumber", 0);

            if (result.getData().hasExtra("addic7edIndex")) {
                // The returned list replaces the stored one, so the next caption picker is shown
                // the same entries.
                addic7edSubtitles = result.getData().getParcelableArrayListExtra("addic7ed");
                int index = result.getData().getIntExtra("addic7edIndex", 0);
                File file = Utils.fetchSubtitleFile(((Addic7edSubtitle) addic7edSubtitles.get(index)).url, index);
                if (file == null) {
                    Toast.makeText(getContext(), "Problem downloading subtitles", android.widget.Toast.LENGTH_SHORT).show();
                    return;
                }
                // The file is served through the app's FileProvider authority, so the player reads
                // it as a content URI.
                Uri selectedUri = FileProvider.getUriForFile(requireContext(), "app.syrevia.playet.FileProvider", file);
                // The label joins the entry name and its version without the "Version " prefix.
                // For example, name Show and version "Version 720p" give "Show - 720p".
                String subName = "" + ((Addic7edSubtitle) addic7edSubtitles.get(index)).name + " - " + ((Addic7edSubtitle) addic7edSubtitles.get(index)).version.replace("Version ", "");
                MediaItem.SubtitleConfiguration subFormat = new MediaItem.SubtitleConfiguration.Builder(selectedUri)
                        .setMimeType("application/x-subrip")
                        .setLanguage("addic7ed")
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                        .setRoleFlags(C.ROLE_FLAG_CAPTION)
                        .setLabel("addic7ed - " + subName)
                        .build();

                // A SubtitleExtractor with a SubripParser turns the file into one text track whose
                // Format carries the configuration's MIME type, language, label and flags.
                MediaSource subSource = new ProgressiveMediaSource.Factory(dataSourceFactory, () -> new androidx.media3.extractor.Extractor[]{new androidx.media3.extractor.text.SubtitleExtractor(new androidx.media3.extractor.text.subrip.SubripParser(), new androidx.media3.common.Format.Builder().setSampleMimeType(subFormat.mimeType).setLanguage(subFormat.language).setLabel(subFormat.label).setSelectionFlags(subFormat.selectionFlags).setRoleFlags(subFormat.roleFlags).build())}).createMediaSource(MediaItem.fromUri(selectedUri));
                mediaSource = new MergingMediaSource(mediaSource, subSource);
                // resetPosition false keeps the current position while the merged source replaces
                // the old one. The new track can be selected only once the player is ready again,
                // which is why the flags below defer that step.
                player.setMediaSource(mediaSource, false);

                subtitleOnReady = true;
                subtitleRendererIndex = renderIndex;
                return;
            }

            // Uses the mapped track info for the renderer index the picker returned. The checks
            // below require at least one group that holds at least one track.
            TrackGroupArray trackGroups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(renderIndex);

            if (trackGroups.length > 0) {
                if (trackGroups.get(0).length > 0) {
                    if (disabled) {
                        subtitleView.setVisibility(SubtitleView.INVISIBLE);
                        subtitleView.setCues(null);
                        // Disabling also clears any selection overrides for that renderer.
                        trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(renderIndex, true).clearSelectionOverrides(renderIndex).build());

                        if (decorView != null) {
                            // Re-applies the same 150 alpha that setFullscreenMode gives the
                            // window background.
                            decorView.getBackground().setAlpha(150);
                        }
                    } else {
                        subtitleView.setVisibility(SubtitleView.VISIBLE);
                        // Selects track 0 of the chosen group. setOverrideForType replaces any
                        // existing override for that track type.
                        trackSelector.setParameters(trackSelector.buildUponParameters().setOverrideForType(new TrackSelectionOverride(trackGroups.get(trackIndex), 0)).setRendererDisabled(renderIndex, disabled).build());
                        if (decorView != null) {
                            decorView.getBackground().setAlpha(150);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }


    /**
     * Empty click handler; an AlertDialog button dismisses the dialog by itself.
     */
    private static void onDialogNoOp(DialogInterface dialog, int which) {
    }


    /**
     * Sends a Trakt start scrobble. playUri calls it from a background task.
     */
    private static void sendTraktStart(String videoType, String videoTitle, int season, int episode, double percent) {

        TraktHelper.scrobbleEvent("start", videoType, videoTitle, season, episode, percent, 0);
    }

    /**
     * Builds the display title, then starts playback. A leading slash is stripped, and episodes
     * get a season and episode prefix: season 2, episode 5 and title Pilot give "s2e5 - Pilot".
     */
    private void setMetadata(VideoItem video) {
        String videoTitle = video.title;
        char firstChar = videoTitle != null && !videoTitle.isEmpty() ? videoTitle.charAt(0) : ' ';
        if (firstChar == '/') {
            videoTitle = video.title.substring(1);
        }

        if (video.videoType != null && video.videoType.equals("episode")) {
            videoTitle = String.format("s%de%d - %s", video.seasonNumber, video.episodeNumber, videoTitle);
        }

        controller.setTitle(videoTitle);
        controller.setSubtitle(video.description);

        // Starts playback from the URL read in onCreate.
        playUri(Uri.parse(videoUrl));
    }

    /**
     * Creates the data source factory that later subtitle merges reuse, builds a progressive
     * source with the default extractors and prepares the player. started is reset so that the
     * next onTracksChanged runs the first-load setup again.
     */
    private void playUri(Uri uri) {
        dataSourceFactory = new androidx.media3.datasource.DefaultDataSource.Factory(requireActivity());
        MediaItem mediaItem = MediaItem.fromUri(uri);
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new androidx.media3.extractor.DefaultExtractorsFactory()).createMediaSource(mediaItem);


        player.addListener(eventListener);
        player.addAnalyticsListener(discontinuityListener);

        started = false;
        // resetPosition true starts from the default position; the saved-position seek follows
        // prepare.
        player.setMediaSource(mediaSource, true);
        player.prepare();

        double progressPercent = 0.0;
        // Seeks before the first ready state. seekOnReady lets hideControlsOverlay hide the
        // controls on the 3-second timer even if they are locked.
        if (savedProgress > 0) {
            seekOnReady = true;
            player.seekTo(savedProgress);
            handler.postDelayed(hideControlsRunnable, 3000L);
            try {
                // Rounds the percentage to steps of 1/ProgressScale.factor by computing saved /
                // total * 100 * factor, rounding, then dividing by factor.
                progressPercent = (double) Math.round(((double) savedProgress / (double) savedTotalLength) * 100 * ProgressScale.factor) / ProgressScale.factor;
            } catch (Exception e) {

            }
        }

        String videoType = "";
        String videoTitle = "";
        int season = 0;
        int episode = 0;
        boolean trakt = false;

        // Debrid plays take the Trakt id and the season and episode strings from videoDetails. Any
        // type other than movie counts as shows.
        if (action.equals("PlayDebrid")) {
            if (videoDetails != null && !videoDetails.traktId.isEmpty()) {
                videoTitle = videoDetails.traktId;
                // Trakt is only notified when both season and episode parse
                try {
                    season = Integer.parseInt(videoDetails.season);
                    episode = Integer.parseInt(videoDetails.episode);
                    trakt = true;
                } catch (Exception e) {

                }

                if (!videoDetails.videoType.equals("movie")) {
                    videoType = "shows";
                } else {
                    videoType = "movies";
                }
            }
        } else if (action.equals("PlayVideo") || action.equals("RestartVideo")) {
            // Library plays use the parent id for episodes and the TMDB id for movies. A null type
            // sends nothing.
            if (video.videoType != null && !video.videoType.equals("movie")) {
                videoType = "shows";
                videoTitle = video.parentId;
                season = video.seasonNumber;
                episode = video.episodeNumber;
                trakt = true;
            } else if (video.videoType != null) {
                videoType = "movies";
                videoTitle = video.tmdbId;
                trakt = true;
            }
        }

        // The values are copied into effectively final locals for the lambda, and the start event
        // runs on the common pool so scrobbleEvent stays off the calling thread.
        if (trakt) {
            double localProgressPercent = progressPercent;
            String localVideoType = videoType;
            String localVideoTitle = videoTitle;
            int localSeason = season;
            int localEpisode = episode;
            CompletableFuture.runAsync(() -> sendTraktStart(localVideoType, localVideoTitle, localSeason, localEpisode, localProgressPercent));
        }
    }

    /**
     * Remembers the starting mode so applyVideoResize can tell when a full cycle finds no mode
     * that changes the layout.
     */
    public void cycleResizeMode() {
        lastResizeMode = resizeMode;
        try {
            applyVideoResize(false);
        } catch (Exception e) {
        }
    }

    /**
     * This and the other forward and back methods delegate to the glue. They do nothing once
     * releasePlayer has cleared the controller.
     */
    public void jumpForward() {
        if (controller != null) {
            controller.jumpForward();
        }
    }

    public void fastForward() {
        if (controller != null) {
            controller.fastForward();
        }
    }

    public void stepForward() {
        if (controller != null) {
            controller.stepForward();
        }
    }

    public void jumpBack() {
        if (controller != null) {
            controller.jumpBack();
        }
    }

    public void stepBack() {
        if (controller != null) {
            controller.stepBack();
        }
    }

    public void rewind() {
        if (controller != null) {
            controller.rewind();
        }
    }

    /**
     * Exceptions, including those from a cleared controller, are swallowed.
     */
    public void setExiting(boolean exiting) {
        try {
            controller.setExiting(exiting);
        } catch (Exception e) {
        }
    }

    /**
     * Lets callers mark a pending action the same way the pickers do, so onPause keeps the player.
     * onResume clears it.
     */
    public void setActionPending(boolean isPending) {
        actionPending = isPending;
    }

    /**
     * Called once per load from onTracksChanged so the glue can react to the first track set.
     */
    public void onTracksReady() {
        controller.onTracksReady();
    }

    /**
     * Unless a picker is pending, this unregisters the fragment globally, pauses, stores the
     * position in savedProgress, zeroes scrobblePercent and releases the player. The next
     * initPlayer then resumes from the stored position.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(actionPending){
            return;
        }
        WeydGlobals.clearPlaybackFragment();
        if (controller != null) {
            if (controller.isPlaying()) {
                controller.pause();
            }
            savedProgress = getPosition();
            scrobblePercent = 0;
        }
        releasePlayer();
        try {
            controller.setControlsOverlayAutoHideEnabled(true);
        } catch (Exception e) {

        }
    }

    /**
     * Releases the loudness effect and the player, then clears the player, glue and adapter so
     * later calls see null and initPlayer builds fresh ones. Does nothing when there is no player.
     */
    private void releasePlayer() {

        if (player != null) {
            try {
                if (loudnessEnhancer != null) {
                    loudnessEnhancer.release();
                }
            } catch (Exception e) {

            }
            try {
                player.removeAnalyticsListener(discontinuityListener);
            } catch (Exception e) {

            }
            try {
                player.removeListener(eventListener);
            } catch (Exception e) {

            }
            player.release();
            player = null;
            controller = null;
            playerAdapter = null;

        }
    }

    /**
     * Builds a text dialog from videoDetails, the video and the intent's StreamLink. It appears
     * only when the intent has videoLink and details are present. Movies and episodes differ in
     * the title and first lines, the size and bitrate lines appear only when positive, and a
     * linkType of 1 shows the hash instead of the URL. The controls hide before the dialog opens.
     */
    public void showVideoInfo() {
        try {
            if (requireActivity().getIntent().hasExtra("videoLink") && videoDetails != null) {


                StreamLink link = requireActivity().getIntent().getParcelableExtra("videoLink");

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                String message = "";
                if (Objects.equals(video.videoType, "movie")) {
                    builder.setTitle("Movie");
                    message = (videoDetails.title != null ? videoDetails.title : "") + "\n" + video.description + "\n\n" + (link != null ? link.fileName : "") + "\n" + "Source: " + (link != null ? link.source : "") + "\n" + "Video Quality: " + (link != null ? link.quality : "");
                } else {
                    builder.setTitle("Episode");
                    message = (videoDetails.title != null ? videoDetails.title : "") + "\ns" + video.seasonNumber + "e" + video.episodeNumber + " - " + video.title + "\n" + video.description + "\n\n" + (link != null ? link.fileName : "") + "\n" + "Source: " + (link != null ? link.source : "") + "\n" + "Video Quality: " + (link != null ? link.quality : "");
                }
                if ((link != null ? link.size : 0) > 0) {
                    message += "\n" + "Size: " + String.format("%.2f GB", (double) (link != null ? link.size : 0) / 100d / 1024d);
                }
                if ((link != null ? link.bitrate : 0) > 0) {
                    message += "\n" + "Bitrate: " + String.format("%.1fMb/s", (double) (link != null ? link.bitrate : 0) / 10d);
                }
                if ((link != null ? link.linkType : 0) == 1) {
                    message += "\n" + "Hash: " + (link != null ? link.hash : "");
                } else {
                    message += "\n" + "URL: " + (link != null ? link.url : "");
                }

                builder.setMessage(message);

                builder.setPositiveButton("OK", (DialogInterface.OnClickListener) (dialog, which) -> onDialogNoOp(dialog, which));

                hideControlsOverlay(false);
                builder.create().show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds a CaptionStyleCompat from preferences. A preference holding -999 falls back to the
     * system caption style, or to a fixed value when there is none. It then sets the static line
     * and text size that onCues uses.
     */
    public void applySubtitleStyle() {
        androidx.media3.ui.CaptionStyleCompat defaultStyle = androidx.media3.ui.CaptionStyleCompat.DEFAULT;

        //Foreground Color Default
        int defaultForeColor = defaultStyle.foregroundColor;


        //Window Color Default
        int defaultWindowColor = defaultStyle.windowColor;


        //Edge Type Default
        int defaultEdgeType = defaultStyle.edgeType;


        //Edge Color Default
        int defaultEdgeColor = defaultStyle.edgeColor;


        int foreColor = defaultForeColor;
        String foreColorPref = WeydGlobals.prefs.getString(getResources().getString(R.string.subtitle_color), "-999");

        int edgeType = defaultEdgeType;

        String edgeTypePref = WeydGlobals.prefs.getString(getResources().getString(R.string.subtitle_edge), "-999");

        int edgeColor = defaultEdgeColor;
        String edgeColorPref = WeydGlobals.prefs.getString(getResources().getString(R.string.subtitle_edge_color), "-999");

        int backColor;
        String backColorPref = WeydGlobals.prefs.getString(getResources().getString(R.string.subtitle_background), "-999");

        int windowColor = defaultWindowColor;


        CaptioningManager captioningManager = null;
        CaptioningManager.CaptionStyle systemStyle = null;
        try {
            // The system style is optional. When it cannot be read, each -999 preference uses its
            // fixed fallback instead.
            captioningManager = (CaptioningManager) requireActivity().getSystemService(Context.CAPTIONING_SERVICE);
            systemStyle = captioningManager.getUserStyle();
        } catch (Exception e) {
        }
        Typeface typeface = defaultStyle.typeface;
        String backgroundOpacity = "";

        //Opacity
        int subtitleAlpha = WeydGlobals.prefs.getInt(getString(R.string.subtitle_alpha), getResources().getInteger(R.integer.defaults_subtitle_alpha));
        // Converts a 0 to 100 opacity to a two-digit hex alpha. For example, 50 gives 0.5*256 =
        // 128 = 80, 5 gives 12 = c and then 0C, and 0 gives 00. 100 is special-cased to FF because
        // 256 would need three digits.
        if (subtitleAlpha > 0) {
            if (subtitleAlpha == 100) {
                backgroundOpacity = "FF";
            } else {
                backgroundOpacity = Integer.toHexString((int) (((double) subtitleAlpha / 100d) * 256));// . hex will produce something like 5 instead of 05
            }
            if (backgroundOpacity.length() == 1) {
                backgroundOpacity = "0" + backgroundOpacity;
            }
        } else {
            backgroundOpacity = "00";
        }
        backgroundOpacity = backgroundOpacity.toUpperCase();

        // Background: 0 is transparent, and -999 uses the system background, or black at the
        // chosen opacity when there is no system style. Otherwise the stored #RRGGBB has its #
        // dropped and the alpha prepended, so #FF0000 at 50 becomes #80FF0000. An unparsable value
        // gives transparent.
        if (backColorPref.equals("0")) {
            backColor = Color.parseColor("#00000000");
        } else if (backColorPref.equals("-999")) {
            if (systemStyle == null) {
                backColor = Color.parseColor("#" + backgroundOpacity + "000000");
            } else {
                backColor = systemStyle.backgroundColor;
            }
        } else {
            try {
                backColor = Color.parseColor("#" + backgroundOpacity + backColorPref.substring(1));
            } catch (Exception e) {
                backColor = Color.parseColor("#00000000");
            }
        }
        // Foreground: -999 uses the system color or white. An unparsable value keeps the library
        // default.
        if (foreColorPref.equals("-999")) {
            if (systemStyle == null) {
                foreColor = Color.parseColor("#FFFFFF");
            } else {
                foreColor = systemStyle.foregroundColor;
            }
        } else {
            try {
                foreColor = Color.parseColor(foreColorPref);
            } catch (Exception e) {

            }
        }

        // Edge types 1 to 4 pass through as CaptionStyleCompat outline, drop shadow, raised and
        // depressed, and 0 or any unknown value means none. The two switches differ only for -999,
        // which takes the library default or the system edge type.
        if (systemStyle == null) {
            switch (edgeTypePref) {
                case "-999":
                    edgeType = defaultEdgeType;
                    break;
                case "1":
                    edgeType = 1;
                    break;
                case "2":
                    edgeType = 2;
                    break;
                case "3":
                    edgeType = 3;
                    break;
                case "4":
                    edgeType = 4;
                    break;
                case "0":
                default:
                    edgeType = 0;
                    break;
            }
        } else {
            switch (edgeTypePref) {
                case "-999":
                    edgeType = systemStyle.edgeType;
                    break;
                case "1":
                    edgeType = 1;
                    break;
                case "2":
                    edgeType = 2;
                    break;
                case "3":
                    edgeType = 3;
                    break;
                case "4":
                    edgeType = 4;
                    break;
                case "0":
                default:
                    edgeType = 0;
                    break;
            }
        }


        // The edge color follows the same -999 rule, with black as the fallback.
        if (edgeColorPref.equals("-999")) {
            if (systemStyle == null) {
                edgeColor = Color.parseColor("#000000");
            } else {
                edgeColor = systemStyle.edgeColor;
            }
        } else {
            try {
                edgeColor = Color.parseColor(edgeColorPref);
            } catch (Exception e) {

            }
        }
        // The window color and typeface come only from the system style; without it the library
        // defaults stay.
        try {
            if (systemStyle == null) {

            } else {
                windowColor = systemStyle.windowColor;
                typeface = systemStyle.getTypeface();
            }
        } catch (Exception e) {
        }

        androidx.media3.ui.CaptionStyleCompat captionStyle = new androidx.media3.ui.CaptionStyleCompat(foreColor, backColor, windowColor, edgeType, edgeColor, typeface);
        subtitleView.setStyle(captionStyle);


        // A missing or unparsable line preference becomes -999 and then -1.
        try {
            subtitleLine = Integer.parseInt(WeydGlobals.prefs.getString(getString(R.string.subtitle_line), "-999"));
        } catch (Exception e) {
            subtitleLine = -999;
        }
        if (subtitleLine == -999) {
            subtitleLine = -1;
        }

        TypedValue dimens = new TypedValue();
        String subtitleTextSizeStr = WeydGlobals.prefs.getString(getString(R.string.subtitle_size), "0");

        // 0 follows the system caption font scale: scales 0.25, 0.5, 1, 1.5 and 2 pick the
        // matching dimen, and any other scale keeps normal. 1 to 5 pick fixed sizes, and an
        // unknown value keeps the previous static size.
        switch (subtitleTextSizeStr) {
            case "0":
                // Follow the system caption font scale
                getResources().getValue(R.dimen.subtitle_size_normal, dimens, true);
                subtitleTextSize = dimens.getFloat();
                try {
                    captioningManager = (CaptioningManager) requireContext().getSystemService(Context.CAPTIONING_SERVICE);
                    double captionScale = captioningManager.getFontScale();
                    if (captionScale == 0.25) {
                        getResources().getValue(R.dimen.subtitle_size_0, dimens, true);
                        subtitleTextSize = dimens.getFloat();
                    } else if (captionScale == 0.5) {
                        getResources().getValue(R.dimen.subtitle_size_1, dimens, true);
                        subtitleTextSize = dimens.getFloat();
                    } else if (captionScale == 1) {
                        getResources().getValue(R.dimen.subtitle_size_normal, dimens, true);
                        subtitleTextSize = dimens.getFloat();
                    } else if (captionScale == 1.5) {
                        getResources().getValue(R.dimen.subtitle_size_3, dimens, true);
                        subtitleTextSize = dimens.getFloat();
                    } else if (captionScale == 2) {
                        getResources().getValue(R.dimen.subtitle_size_4, dimens, true);
                        subtitleTextSize = dimens.getFloat();
                    }
                } catch (Exception e) {

                }
                break;
            case "1":
                getResources().getValue(R.dimen.subtitle_size_0, dimens, true);
                subtitleTextSize = dimens.getFloat();
                break;
            case "2":
                getResources().getValue(R.dimen.subtitle_size_1, dimens, true);
                subtitleTextSize = dimens.getFloat();
                break;
            case "3":
                getResources().getValue(R.dimen.subtitle_size_normal, dimens, true);
                subtitleTextSize = dimens.getFloat();
                break;
            case "4":
                getResources().getValue(R.dimen.subtitle_size_3, dimens, true);
                subtitleTextSize = dimens.getFloat();
                break;
            case "5":
                getResources().getValue(R.dimen.subtitle_size_4, dimens, true);
                subtitleTextSize = dimens.getFloat();
                break;
            default:
                break;
        }
    }

    public void setControlsLocked(boolean b) {
        controlsLocked = b;
    }

    /**
     * The target gain is the volume preference times 250, passed to LoudnessEnhancer in millibels,
     * so 4 gives 1000 mB, or 10 dB. It fails silently when no enhancer exists.
     */
    public void applyLoudnessGain() {
        try {
            int volumeBoost = WeydGlobals.prefs.getInt(getString(R.string.volume), getResources().getInteger(R.integer.defaults_volume));
            float volumeBoostFloat = (float) ((volumeBoost) * 250);
            loudnessEnhancer.setTargetGain(Math.round(volumeBoostFloat));
        } catch (Exception e) {
        }
    }

    @Override
    protected void onVideoSizeChanged(int videoWidth, int videoHeight) {
        // Maps the lock preference to a mode through two switches. Traced through, "1", "2" and
        // "3" give modes 1, 2 and 3, and "0" or any other value gives mode 0.
        String resizePref = WeydGlobals.prefs.getString(getResources().getString(R.string.lock), "0");
        int resizeChoice = -1;
        switch (resizePref) {
            case "0":
                resizeChoice = 3;
                break;
            case "1":
                resizeChoice = 0;
                break;
            case "2":
                resizeChoice = 1;
                break;
            case "3":
                resizeChoice = 2;
                break;
            default:
                break;
        }

        switch (resizeChoice) {
            case 0:
                resizeMode = 1;
                break;
            case 1:
                resizeMode = 2;
                break;
            case 2:
                resizeMode = 3;
                break;
            case 3:
            default:
                resizeMode = 0;
                break;
        }

        try {
            // forceAspect true applies the mode directly, without cycling or a toast.
            applyVideoResize(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        // Registers globally, then rebuilds only when there is no player, such as after onPause
        // released it. Returning from a picker skips this because actionPending is still set, and
        // the flag is cleared at the end either way.
        super.onResume();
        WeydGlobals.setPlaybackFragment(this);
        if (!actionPending) {
            if (player == null) {
                initPlayer();
            }
            controller.setControlsOverlayAutoHideEnabled(true);
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        actionPending = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Unlike onResume, this always builds a new player, releasing one that already exists.
        releasePlayer();
        initPlayer();
        controller.setControlsOverlayAutoHideEnabled(true);
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // Requests immersive full-screen system UI; failures are ignored.
            requireView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } catch (Exception e) {

        }
    }

    @Override
    public void onStop() {
        // Restores the window background, then clears keep-screen-on.
        super.onStop();
        try {
            setFullscreenMode(false);
        } catch (Exception e) {

        }
        if (action.equals("PlayVideo")) {
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Above API 23 the player is also released here. releasePlayer does nothing when onPause
        // already released it.
        if (androidx.media3.common.util.Util.SDK_INT > 23) {
            releasePlayer();
        }
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    public void hideControlsOverlay(boolean runAnimation) {
        // After any startup seek the lock is dropped here, so the lock only delays hiding until
        // such a seek has happened.
        if (seekOnReady) {
            controlsLocked = false;
        }
        if (controlsLocked && !userTouched) {
            return;
        }
        super.hideControlsOverlay(runAnimation);
    }



    /**
     * Target of the delayed runnable. Exceptions from a detached fragment are swallowed.
     */
    private void hideControls() {
        try {
            hideControlsOverlay(true);
        } catch (Exception e) {
        }
    }

    /**
     * Computes the surface view size for the current mode from the video and surface sizes. With
     * forceAspect false it first advances the mode from 0 to 3 and back to 0. It then applies the
     * mode with a toast when the layout changes, or recurses to the next mode when it does not,
     * and stops on reaching lastResizeMode again.
     */
    private void applyVideoResize(boolean forceAspect) {
        // The surface size is read from the fragment view once and cached. A zero reading is
        // retried on the next call.
        if (surfaceWidth == 0) {
            try {
                surfaceWidth = requireView().getWidth();
            } catch (Exception e) {
                return;
            }
        }

        if (surfaceHeight == 0) {
            try {
                surfaceHeight = requireView().getHeight();
            } catch (Exception e) {
                return;
            }
        }

        try {
            handler.removeCallbacks(hideControlsRunnable);
        } catch (Exception e) {
        }

        try {
            // Restarts the hide timer at 4.5 seconds.
            handler.postDelayed(hideControlsRunnable, 4500);
        } catch (Exception e) {
        }
        if (!forceAspect) {
            if (resizeMode >= 3) {
                resizeMode = 0;
            } else {
                resizeMode += 1;
            }

            // For example, a 1920x1080 video on a 1920x1080 surface gives the same size in every
            // mode. Starting from 0, the recursion tries 1, 2 and 3, and reaching 0 again shows
            // Resize Unavailable.
            if (lastResizeMode == resizeMode) {
                Toast.makeText(getContext(), "Resize Unavailable", android.widget.Toast.LENGTH_SHORT).show();
                lastResizeMode = -1;
                return;
            }
        }

        try {
            View view = getSurfaceView();
            ViewGroup.LayoutParams params = view.getLayoutParams();
            androidx.media3.common.VideoSize videoSize = player.getVideoSize();
            int videoSizeHeight = videoSize.height;
            int videoSizeWidth = videoSize.width;
            int viewHeight = 0;
            int viewWidth = 0;


            // For example, on a 1920x1080 surface with a 1440x1080 video, the default mode
            // compares 1080*1440 with 1920*1080. The first is smaller, so the width becomes 1440
            // at height 1080. Mode 2 gives 1920x1440, which overflows vertically. A zero video
            // dimension throws in the integer division, and the catch returns with the layout
            // unchanged.
            switch (resizeMode) {
                case 1:
                    viewHeight = surfaceHeight;
                    viewWidth = surfaceHeight * videoSizeWidth / videoSizeHeight;
                    break;
                case 2:
                    viewHeight = surfaceWidth * videoSizeHeight / videoSizeWidth;
                    viewWidth = surfaceWidth;
                    break;
                case 3:
                    viewHeight = surfaceHeight;
                    viewWidth = surfaceWidth;
                    break;
                default:
                    viewHeight = surfaceHeight;
                    viewWidth = surfaceWidth;
                    if (viewHeight * videoSizeWidth > viewWidth * videoSizeHeight) {
                        viewHeight = viewWidth * videoSizeHeight / videoSizeWidth;
                    } else {
                        viewWidth = viewHeight * videoSizeWidth / videoSizeHeight;
                    }
                    break;

            }

            // Applied from the video size callback with no toast and no recursion, so an unchanged
            // size ends here.
            if (forceAspect) {
                params.width = viewWidth;
                params.height = viewHeight;
                view.setLayoutParams(params);
                return;
            }

            // Only a real change is applied and announced.
            if (params.width != viewWidth || params.height != viewHeight) {
                switch (resizeMode) {
                    case 1:
                        Toast.makeText(getContext(), "Fill Vertical", android.widget.Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(getContext(), "Fill Horizontal", android.widget.Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(getContext(), "Stretch To Fit", android.widget.Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(getContext(), "Default", android.widget.Toast.LENGTH_SHORT).show();
                        break;

                }
                params.width = viewWidth;
                params.height = viewHeight;
                view.setLayoutParams(params);
                return;
            }
        } catch (Exception e) {
            return;
        }

        // Size did not change, try the next mode
        try {
            applyVideoResize(false);
        } catch (Exception e) {
        }

    }

    /**
     * Picks the first FFmpeg or MediaCodec audio renderer that has groups, with index 1 as the
     * default, and launches AudioActionActivity with the current parameters and that renderer's
     * groups. actionPending keeps the player alive through the launch. Any failure, such as no
     * mapped track info yet, opens nothing.
     */
    public void openAudioTrackPicker() {
        try {
            int rendererIndex = 1;
            for (int i = 0; i < trackSelector.getCurrentMappedTrackInfo().getRendererCount(); i++) {
                if ((trackSelector.getCurrentMappedTrackInfo().getRendererName(i).equals("FfmpegAudioRenderer") || trackSelector.getCurrentMappedTrackInfo().getRendererName(i).equals("MediaCodecAudioRenderer"))) {
                    if (trackSelector.getCurrentMappedTrackInfo().getTrackGroups(i).length > 0) {
                        rendererIndex = i;
                        break;
                    }
                }
            }
            hideControlsOverlay(false);
            Intent intent = new Intent(getActivity(), AudioActionActivity.class);
            intent.putExtra("Parameters", trackSelector.getParameters().toBundle());
            intent.putExtra("TrackGroupArray", trackSelector.getCurrentMappedTrackInfo().getTrackGroups(rendererIndex).toBundle());
            intent.putExtra("RenderIndex", rendererIndex);
            intent.putExtra("overrideAudioTrackDisplay", audioTrackIndex);
            actionPending = true;
            actionLauncher.launch(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Same flow for captions: it uses the first renderer named TextRenderer even when that
     * renderer has no groups, with index 2 as the default, and sends the details and earlier
     * Addic7ed results along.
     */
    public void openSubtitlePicker() {
        try {
            int rendererIndex = 2;
            for (int i = 0; i < trackSelector.getCurrentMappedTrackInfo().getRendererCount(); i++) {
                if (trackSelector.getCurrentMappedTrackInfo().getRendererName(i).equals("TextRenderer")) {
                    rendererIndex = i;
                    break;
                }
            }
            hideControlsOverlay(false);
            Intent intent = new Intent(getActivity(), CaptionsActionActivity.class);
            intent.putExtra("Parameters", trackSelector.getParameters().toBundle());
            intent.putExtra("TrackGroupArray", trackSelector.getCurrentMappedTrackInfo().getTrackGroups(rendererIndex).toBundle());
            intent.putExtra("RenderIndex", rendererIndex);
            if (videoDetails != null) {
                intent.putExtra("videoDetails", videoDetails);
            }
            if (addic7edSubtitles != null) {
                intent.putParcelableArrayListExtra("addic7ed", addic7edSubtitles);
            }
            actionPending = true;
            actionLauncher.launch(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Entering full screen darkens the window. The code walks up from the surface to the view
     * whose class is the platform DecorView, saves its background and replaces it with black at
     * alpha 150 of 255, about 59 percent. Leaving restores the saved background at full alpha. If
     * no DecorView is found, nothing changes.
     */
    private void setFullscreenMode(boolean fullscreen) {
        if (!fullscreen) {
            if (decorView != null) {
                decorView.setBackground(originalBackground);
                decorView.getBackground().setAlpha(255);
            }
        }
        // Walk up to the window's DecorView and darken its background
        try {
            View view = getSurfaceView();
            for (View parentLayout = (View) view.getParent(); parentLayout != null; parentLayout = (View) parentLayout.getParent()) {
                try {
                    if (parentLayout.getClass().toString().equals("class com.android.internal.policy.DecorView")) {
                        if (fullscreen) {
                            decorView = parentLayout;
                            originalBackground = (ColorDrawable) parentLayout.getBackground();
                            parentLayout.setBackground(new ColorDrawable(Color.BLACK));
                            parentLayout.getBackground().setAlpha(150);
                        }
                        return;
                    }
                } catch (Exception e) {
                }

            }
        } catch (Exception e) {

        }
    }

    /**
     * Needs a live player. After releasePlayer has cleared it, this and getDuration throw.
     */
    public long getPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    /**
     * initPlayer registers one for each new player. It handles deferred subtitle activation, the
     * first-load track choices and the end of playback.
     */
    private class PlayerStateListener extends BasePlayerListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            super.onPlayerStateChanged(playWhenReady, playbackState);
            // Runs the subtitle activation requested by onSubtitleResult. The merged SubRip source
            // is expected as the last group of the stored renderer, so that group's first track is
            // selected. A null mapping leaves the flag set for the next ready state.
            if (playbackState == Player.STATE_READY) {
                if (subtitleOnReady) {
                    try {
                        if (trackSelector.getCurrentMappedTrackInfo() == null) {
                            return;
                        }
                        subtitleOnReady = false;
                        int trackIndex = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(subtitleRendererIndex).length - 1;
                        TrackGroupArray trackGroups = trackSelector.getCurrentMappedTrackInfo().getTrackGroups(subtitleRendererIndex);
                        if (trackGroups.length > 0) {
                            if (trackGroups.get(0).length > 0) {
                                subtitleView.setVisibility(SubtitleView.VISIBLE);
                                trackSelector.setParameters(trackSelector.buildUponParameters().setOverrideForType(new TrackSelectionOverride(trackGroups.get(trackIndex), 0)).setRendererDisabled(subtitleRendererIndex, false).build());
                                if (decorView != null) {
                                    decorView.getBackground().setAlpha(150);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(getContext(), "Error activating subtitles", android.widget.Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            super.onTracksChanged(tracks);
            // started makes this block run once per playUri.
            if (!started) {
                started = true;
                onTracksReady();
                if (scrobblePercent > 0) {
                    try {
                        // Jumps to scrobblePercent of the duration, so 25 percent of 3,600,000 ms
                        // gives 900,000 ms.
                        long newPos = player.getDuration();
                        seekOnReady = true;
                        player.seekTo(Math.round(newPos * (scrobblePercent / 100)));
                        handler.postDelayed(hideControlsRunnable, 3000L);
                        // The Trakt start event is posted to the main looper only when both global
                        // checks pass.
                        if (WeydGlobals.checkOfflineModeReminder() && WeydGlobals.isLibraryEnabled()) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    if (video.videoType.equals("movie")) {
                                        TraktHelper.scrobbleEvent("start", "movies", video.tmdbId, 0, 0, scrobblePercent, 0);
                                    } else {
                                        TraktHelper.scrobbleEvent("start", "shows", video.parentId, video.seasonNumber, video.episodeNumber, scrobblePercent, 0);
                                    }
                                } catch (Exception e){

                                }
                            });
                        }
                    } catch (Exception e) {

                    }

                }

                // Walks the renderers from index 1. The loop stops at the first text renderer, so
                // only audio renderers with a lower index get the language choice. With
                // show_subtitles on and groups present, the first group's first track is selected
                // and the view is shown. With it off, the text renderer is disabled.
                for (int i = 1; i < trackSelector.getCurrentMappedTrackInfo().getRendererCount(); i++) {
                    if (trackSelector.getCurrentMappedTrackInfo().getRendererName(i).equals("TextRenderer")) {
                        if (WeydGlobals.prefs.getBoolean(getString(R.string.show_subtitles), getResources().getBoolean(R.bool.defaults_show_subtitles))) {
                            if (trackSelector.getCurrentMappedTrackInfo().getTrackGroups(i).length > 0) {
                                int secondIndex = 0;
                                for (int u = 0; u < trackSelector.getCurrentMappedTrackInfo().getRendererCount(); u++) {
                                    if (trackSelector.getCurrentMappedTrackInfo().getRendererName(u).equals("FfmpegAudioRenderer")) {
                                        if (trackSelector.getCurrentMappedTrackInfo().getTrackGroups(u).length > 0) {
                                            secondIndex = u;
                                            break;
                                        }
                                    }
                                }

                                trackSelector.setParameters(trackSelector.buildUponParameters().setOverrideForType(new TrackSelectionOverride(trackSelector.getCurrentMappedTrackInfo().getTrackGroups(i).get(0), 0)).setRendererDisabled(i, false).build());
                                subtitleView.setVisibility(SubtitleView.VISIBLE);
                                if (decorView != null) {
                                    decorView.getBackground().setAlpha(150);
                                }
                            }
                        } else {
                            trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(i, true).build());
                        }
                        break;
                    } else if (trackSelector.getCurrentMappedTrackInfo().getRendererName(i).equals("FfmpegAudioRenderer") || trackSelector.getCurrentMappedTrackInfo().getRendererName(i).equals("MediaCodecAudioRenderer")) {
                        // Applies only when there is more than one audio group. The first group
                        // whose first format is English is selected and its index stored;
                        // otherwise group 0 is selected and audioTrackIndex stays as it was.
                        if (trackSelector.getCurrentMappedTrackInfo().getTrackGroups(i).length > 1) {
                            // Prefer the first English audio track, else the first track
                            boolean englishSet = false;
                            for (int u = 0; u < trackSelector.getCurrentMappedTrackInfo().getTrackGroups(i).length; u++) {
                                if (englishSet) {
                                    break;
                                }
                                if (trackSelector.getCurrentMappedTrackInfo().getTrackGroups(i).get(u).getFormat(0).language != null && trackSelector.getCurrentMappedTrackInfo().getTrackGroups(i).get(u).getFormat(0).language.equalsIgnoreCase("en")) {
                                    try {
                                        trackSelector.setParameters(trackSelector.buildUponParameters().setOverrideForType(new TrackSelectionOverride(trackSelector.getCurrentMappedTrackInfo().getTrackGroups(i).get(u), 0)).setRendererDisabled(i, false).build());
                                        audioTrackIndex = u;
                                        englishSet = true;
                                    } catch (Exception e) {

                                    }
                                }
                            }
                            if (!englishSet) {
                                try {
                                    trackSelector.setParameters(trackSelector.buildUponParameters().setOverrideForType(new TrackSelectionOverride(trackSelector.getCurrentMappedTrackInfo().getTrackGroups(i).get(0), 0)).setRendererDisabled(i, false).build());
                                } catch ( Exception e){

                                }
                            }

                        }
                    }

                }


            }

        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // When playback stops in STATE_ENDED, back navigation leaves the screen. Each time
            // playback starts, the progress-bar touch listener is attached again to the bar found
            // in the current view tree.
            if (!isPlaying) {
                if (player.getPlaybackState() == Player.STATE_ENDED) {
                    requireActivity().onBackPressed();
                }
            } else {
                try {
                    View seek = requireView().getRootView().findViewById(R.id.exo_progress);
                    seek.setOnTouchListener(seekTouchListener);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Registered in playUri and removed in releasePlayer.
     */
    private class DiscontinuityListener implements androidx.media3.exoplayer.analytics.AnalyticsListener {

        @Override
        public void onPositionDiscontinuity(androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime eventTime, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            // Set on every event this listener receives. hideControlsOverlay then refuses to hide
            // the controls until the user touches the screen, and showing the controls clears it.
            controlsLocked = true;
        }
    }

    private class PlayerEventListener implements Player.Listener {


    }

}
