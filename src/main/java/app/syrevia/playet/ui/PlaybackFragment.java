package app.syrevia.playet.ui;

import A1.u_2;
import A1.v_2;

import a0.F_2;
import a0.L_2;
import a0.P_2;
import a0.x_2;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.c_2;
import androidx.core.content.FileProvider;
import androidx.leanback.widget.N_2;
import androidx.leanback.widget.O_2;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.SubtitleView;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.action.AudioActionActivity;
import app.syrevia.playet.action.CaptionsActionActivity;
import app.syrevia.playet.data.ProgressScale;
import app.syrevia.playet.data.TraktHelper;

import c0.b_2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import model.Addic7edSubtitle;
import model.LinkDetails;
import model.StreamLink;
import model.VideoItem;

import n0.E_2;
import n0.M_2;

import p0.C_2;
import p0.J_2;
import p0.U_2;
import p0.b0_2;
import p0.s_2;

import playback.BasePlayerListener;
import playback.DebridContract;

import s0.n_2;

@SuppressLint("UnsafeOptInUsageError")
public class PlaybackFragment extends u_2 {
    private static c_2 actionLauncher;
    private ExoPlayer player;
    private DebridContract controller;
    private int surfaceWidth;
    private int surfaceHeight;
    private int resizeMode;
    private String videoUrl;
    private boolean started;
    private boolean actionPending;
    private h1.a_2 mediaSession;
    private LinkDetails videoDetails;
    private long savedProgress;
    private long savedTotalLength;
    private double scrobblePercent;
    private s_2 mediaSource;
    private f0.f_2.a_2 dataSourceFactory;
    private final PlayerEventListener eventListener;
    private final TracksChangedListener trackListener;
    private static LoudnessEnhancer loudnessEnhancer;
    private static float subtitleTextSize;
    private ArrayList addic7edSubtitles;
    private SubtitleView subtitleView;
    private VideoItem video;
    private boolean touchSeeking;
    private boolean controlsLocked;
    private boolean seekOnReady;
    private boolean userTouched;
    private boolean subtitleOnReady;
    private int subtitleRendererIndex;
    private int lastResizeMode;
    private int audioTrackIndex;
    private String action;
    private n_2 trackSelector;
    private final Handler handler;
    private final Runnable hideControlsRunnable;
    private final View.OnTouchListener seekTouchListener;
    private ColorDrawable originalBackground;
    private View decorView;
    private static int subtitleLine;

    public PlaybackFragment() {
        videoUrl = "";
        started = false;
        actionPending = false;
        videoDetails = null;
        savedProgress = 0;
        savedTotalLength = 0;
        scrobblePercent = 0.0d;
        eventListener = new PlayerEventListener();
        trackListener = new TracksChangedListener();
        addic7edSubtitles = null;
        touchSeeking = false;
        controlsLocked = false;
        seekOnReady = false;
        subtitleOnReady = false;
        subtitleRendererIndex = 0;
        // Bound to the looper of the constructing thread; all hide-timer posts run there.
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
                // Any touch on the progress bar marks the user as active, which lets o2 hide the
                // controls even while they are locked.
                userTouched = true;
                float sp;
                switch (event.getAction()) {
                    // Returning false on DOWN leaves the press to the progress bar's own handling,
                    // and the pending auto-hide is cancelled while the finger is down.
                    case (MotionEvent.ACTION_DOWN):
                        handler.removeCallbacks(hideControlsRunnable);
                        touchSeeking = true;
                        return false;
                    case (MotionEvent.ACTION_MOVE):
                        handler.removeCallbacks(hideControlsRunnable);
                        return true;
                    case (MotionEvent.ACTION_UP):
                        try {
                            // Maps the horizontal tap position onto the duration, e.g. x 480 on a
                            // 1920 px bar over 3 600 000 ms seeks to 900 000 ms.
                            sp = ((event.getX() / v.getWidth()) * player.I());
                            player.L((long) sp);
                        } catch (Exception e) {
                        }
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

    private void initPlayer() {

        t0.g_2 trackSelectorParameters = new t0.g_2.b_2(K1()).a();
        s0.a_2.b_2 trackSelectionFactory = new s0.a_2.b_2();
        trackSelector = new n_2(K1(), trackSelectionFactory);
        trackSelector.i0(trackSelector.J().L().C());

        //Priority Preferred audio as per experiemntal settings
        E_2 renderersFactory = new E_2() {
            final E_2 defaultIml = E_2.a;

            @Override
            public List a(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) throws M_2.c_2 {
                // Only audio lookups are changed. With the experimental option on, raw-audio
                // decoders are listed before the format's own, so they are tried first.
                if (mimeType.toLowerCase().startsWith("audio/")) {
                    List selectedDecoders = defaultIml.a(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
                    //Experimental setting: raw audio decoders go first
                    if (WeydGlobals.preferences.getBoolean(h0(R.string.experimental_audio), b0().getBoolean(R.bool.defaults_experimental_audio))) {
                        List rawDecoders = defaultIml.a("audio/raw", requiresSecureDecoder, requiresTunnelingDecoder);
                        List newDecoders = new ArrayList<>();
                        newDecoders.addAll(rawDecoders);
                        newDecoders.addAll(selectedDecoders);
                        return newDecoders;
                    } else {
                        return selectedDecoders;
                    }
                } else {
                    return defaultIml.a(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
                }
            }
        };

        h0.d_2 rendererFactory = null;

        boolean extensionsEnabled = WeydGlobals.preferences.getBoolean(h0(R.string.extensions_enabled), b0().getBoolean(R.bool.defaults_extensions_enabled));
        if (extensionsEnabled) {
            boolean extensionPrefOn = WeydGlobals.preferences.getBoolean(h0(R.string.extensions_on), b0().getBoolean(R.bool.defaults_extensions_on));
            if (extensionPrefOn) {
                rendererFactory = new h0.d_2(K1()).m(2)
                        .n(renderersFactory).l(true);
            } else {
                rendererFactory = new h0.d_2(K1()).m(1)
                        .n(renderersFactory).l(true);
            }
        } else {
            rendererFactory = new h0.d_2(K1()).n(renderersFactory);
        }

        player = new ExoPlayer.b_2(K1(), rendererFactory).o(trackSelector).n(trackSelectorParameters).g();
        mediaSession = new h1.a_2(K1(), player, 16);

        int controlSettings = 0;
        if (K1().getIntent().hasExtra("provider")) {
            controlSettings = K1().getIntent().getIntExtra("provider", 0);
        }

        // Any other action does not force the debrid path.
        boolean forceDebrid = action.equals("PlayDebrid");
        controller = new DebridContract(K1(), mediaSession, controlSettings, video, forceDebrid, videoDetails);
        controller.p(new v_2(this));
        controller.n();
        controller.Z(true);
        controller.Q(true);


        player.r(new PlayerStateListener());

        // Only these two actions start playback from here.
        switch (action) {
            case "PlayVideo":
            case "PlayDebrid":
                setMetadata(video);
                break;
        }

        // The enhancer is static and outlives this fragment, so a previous instance is released
        // before it is replaced.
        if (loudnessEnhancer != null) {
            loudnessEnhancer.release();
        }

        // If the enhancer cannot be created on this audio session, playback goes on without volume
        // boost.
        try {
            loudnessEnhancer = new LoudnessEnhancer(player.e());
            loudnessEnhancer.setEnabled(true);
            applyLoudnessGain();
        } catch (RuntimeException e) {

        }


        A2(createRowsAdapter());
        setFullscreenMode(true);

        subtitleView = W2().getRootView().findViewById(androidx.media3.ui.R.id.exo_subtitles);
        applySubtitleStyle();
        subtitleView.setVisibility(SubtitleView.INVISIBLE);
        player.r(new F_2.d_2() {
            @Override
            public void i(b_2 cueGroup) {
                X2.v_2 listCues = cueGroup.a;
                List<c0.a_2> newCues = new ArrayList<>();
                // Rebuild every cue so the preferred line and text size apply
                if (listCues.size() > 0) {
                    for (int t = 0; t < listCues.size(); t++) {
                        c0.a_2 cue = (c0.a_2) listCues.get(t);
                        c0.a_2.b_2 cueBuilder = new c0.a_2.b_2();

                        if (cue.d != null) cueBuilder.f(cue.d);
                        cueBuilder.g(cue.k);
                        // applySubtitleStyle turns the unset line preference into -1, so after
                        // styling this branch is taken unless the stored value is -999 or lower.
                        // The original line and line type are kept only in that case.
                        if (subtitleLine > -999) {
                            cueBuilder.h(subtitleLine, 1);
                        } else {
                            cueBuilder.h(cue.e, cue.f);
                        }
                        cueBuilder.i(cue.g);
                        cueBuilder.j(cue.c);
                        cueBuilder.k(cue.h);
                        cueBuilder.l(cue.i);
                        cueBuilder.m(cue.q);
                        cueBuilder.n(cue.j);
                        if (cue.a != null) cueBuilder.o(cue.a);
                        cueBuilder.p(cue.b);
                        // A positive subtitleTextSize overrides every cue's size. With 0 the cue's
                        // own size and size type are kept.
                        if (subtitleTextSize > 0) {
                            cueBuilder.q(subtitleTextSize, 0);
                        } else {
                            cueBuilder.q(cue.o, cue.n);
                        }
                        cueBuilder.r(cue.p);

                        if (cue.l) {
                            cueBuilder.s(cue.m);
                        } else {
                            cueBuilder.b();
                        }

                        newCues.add(cueBuilder.a());
                    }
                }
                // Called for every cue group, including empty ones, so an empty list clears what
                // is on screen.
                subtitleView.setCues(newCues);
            }
        });

        androidx.leanback.app.p_2 leanback = (androidx.leanback.app.p_2) J().g0(R.id.playback_controls_fragment);
        leanback.p2().setOnTouchListener((new View.OnTouchListener() {
            private boolean touching = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touching = true;
                }
                // An UP with no DOWN seen by this listener is passed through untouched.
                if (event.getAction() == MotionEvent.ACTION_UP && !touching) {
                    return false;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Set by the progress bar's DOWN. The seek runs only if the release lies
                    // within the bar's horizontal span, and the gesture does not toggle the
                    // controls.
                    if (touchSeeking) {
                        View seek = (View) W2().getRootView().findViewById(R.id.exo_progress);
                        if (event.getX() >= seek.getX() && event.getX() <= (seek.getX() + seek.getWidth())) {
                            try {
                                float sp = ((event.getX() / v.getWidth()) * player.I());
                                player.L((long) sp);
                                handler.postDelayed(hideControlsRunnable, 3000L);
                            } catch (Exception e) {
                            }
                        }
                        touchSeeking = false;
                        return false;
                    }
                    // A tap anywhere else toggles the controls.
                    if (p2()) {
                        o2(true);
                    } else {
                        Q2(true);
                    }
                }

                return true;
            }
        }));
    }


    private androidx.leanback.widget.c_2 createRowsAdapter() {
        androidx.leanback.widget.i_2 presenterSelector = new androidx.leanback.widget.i_2();


        // Add the controls row presenter
        presenterSelector.c(controller.r().getClass(), controller.u());
        presenterSelector.c(N_2.class, new O_2());
        // Set the Presenter Selector
        androidx.leanback.widget.c_2 newRowsAdapter = new androidx.leanback.widget.c_2(presenterSelector);
        newRowsAdapter.q(controller.r());
        return newRowsAdapter;
    }

    @Override
    public void H0(Bundle savedInstanceState) {
        super.H0(savedInstanceState);

        actionLauncher = H1(new d.c_2(), result -> onSubtitleResult((androidx.activity.result.a_2) result));

        action = K1().getIntent().getStringExtra("Action");

        video = K1().getIntent().getParcelableExtra("Video");

        if (action.equals("PlayVideo") || action.equals("RestartVideo") || action.equals("PlayDebrid")) {
            videoUrl = K1().getIntent().getStringExtra("VideoUrl");
        }

        if (K1().getIntent().hasExtra("videoProgress")) {
            savedProgress = K1().getIntent().getLongExtra("videoProgress", 0);
        }

        if (K1().getIntent().hasExtra("videoTotalLength")) {
            savedTotalLength = K1().getIntent().getLongExtra("videoTotalLength", 0);
        }

        if (K1().getIntent().hasExtra("scrobblePercent")) {
            // Stored as a scaled long and divided back to a percent; a missing extra leaves 0,
            // which disables the resume seek in PlayerStateListener.
            scrobblePercent = (double) K1().getIntent().getLongExtra("scrobblePercent", 0) / ProgressScale.factor;
        }

        if (K1().getIntent().hasExtra("videoDetails")) {
            videoDetails = K1().getIntent().getParcelableExtra("videoDetails");
        }

        B2(1);


    }

    public void showControls() {
        if (!p2()) {
            super.Q2(true);
        }
    }

    /**
     * Showing the controls clears the lock and restarts the 3-second hide timer.
     */
    @Override
    public void Q2(boolean show) {
        if (!p2()) {
            super.Q2(show);
        }
        if (controlsLocked) {
            controlsLocked = false;
        }
        try {
            controller.t0((TextView) M1().findViewById(2131427901));
        } catch (Exception e) {
        }
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, 3000L);
    }

    private void onSubtitleResult(androidx.activity.result.a_2 result) {
        try {
            if (result.b() == null) {
                return;
            }
            // If "isDisabled" is missing it defaults to true, so an incomplete result turns
            // subtitles off rather than on.
            boolean selection = result.b().getBooleanExtra("isDisabled", true);
            int renderIndex = result.b().getIntExtra("renderIndex", 0);
            int trackIndex = result.b().getIntExtra("trackNumber", 0);

            if (result.b().hasExtra("addic7edIndex")) {
                addic7edSubtitles = result.b().getParcelableArrayListExtra("addic7ed");
                int index = result.b().getIntExtra("addic7edIndex", 0);
                // The picker returns the whole list and an index into it. The list is kept so it
                // can be handed back the next time the picker opens.
                File file = Utils.fetchSubtitleFile(((Addic7edSubtitle) addic7edSubtitles.get(index)).url, index);
                if (file == null) {
                    Toast.makeText(K(), "Problem downloading subtitles", android.widget.Toast.LENGTH_SHORT).show();
                    return;
                }
                // The downloaded file is exposed through the app's FileProvider authority rather
                // than as a file path.
                Uri selectedUri = FileProvider.h(L1(), "app.syrevia.playet.FileProvider", file);
                String subName = "" + ((Addic7edSubtitle) addic7edSubtitles.get(index)).name + " - " + ((Addic7edSubtitle) addic7edSubtitles.get(index)).version.replace("Version ", "");
                x_2.k_2 subFormat = new x_2.k_2.a_2(selectedUri)
                        .m("application/x-subrip")
                        .l("addic7ed")
                        .o(1)
                        .n(64)
                        .k("addic7ed - " + subName)
                        .i();

                U_2 subSource = new U_2.b_2(dataSourceFactory).a(subFormat, -9223372036854775807L);
                // Each downloaded subtitle wraps the current source again, so sources from earlier
                // selections stay part of the chain.
                mediaSource = new C_2(mediaSource, subSource);
                player.d(mediaSource, false);

                // The new text track cannot be chosen until the player has prepared the merged
                // source. PlayerStateListener picks it up on the next ready state using these two
                // fields.
                subtitleOnReady = true;
                subtitleRendererIndex = renderIndex;
                return;
            }

            b0_2 trackGroups = trackSelector.m().g(renderIndex);

            // Acts only when the renderer has at least one group and the first group has at least
            // one track; otherwise the result is ignored.
            if (trackGroups.a > 0) {
                if (trackGroups.c(0).a > 0) {
                    if (selection) {
                        subtitleView.setVisibility(SubtitleView.INVISIBLE);
                        subtitleView.setCues(null);
                        // Disabling clears the cues already shown so that no stale line stays on
                        // screen.
                        trackSelector.i0(trackSelector.F().z0(renderIndex, true).D(renderIndex).C());

                        if (decorView != null) {
                            // Keeps the darkened window behind the video at alpha 150 of 255 after
                            // a track change.
                            decorView.getBackground().setAlpha(150);
                        }
                    } else {
                        subtitleView.setVisibility(SubtitleView.VISIBLE);
                        trackSelector.i0(trackSelector.F().x0(new L_2(trackGroups.c(trackIndex), 0)).z0(renderIndex, selection).C());
                        if (decorView != null) {
                            decorView.getBackground().setAlpha(150);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
    }


    private static void onDialogNoOp(DialogInterface dialog, int which) {
    }


    private static void sendTraktStart(String videoType, String videoTitle, int season, int episode, double percent) {

        TraktHelper.scrobble("start", videoType, videoTitle, season, episode, percent, 0);
    }

    private void setMetadata(VideoItem video) {
        String videoTitle = video.title;
        // A null or empty title reads as ' ', so no character is stripped.
        char firstChar = videoTitle != null && !videoTitle.isEmpty() ? videoTitle.charAt(0) : ' ';
        if (firstChar == '/') {
            videoTitle = video.title.substring(1);
        }

        if (video.videoType != null && video.videoType.equals("episode")) {
            // Season 2, episode 5, "Pilot" gives "s2e5 - Pilot".
            videoTitle = String.format("s%de%d - %s", video.season, video.episode, videoTitle);
        }

        controller.U(videoTitle);
        controller.T(video.description);

        playUri(Uri.parse(videoUrl));
    }

    private void playUri(Uri uri) {
        dataSourceFactory = new f0.k_2.a_2(K1());
        x_2 mediaItem = x_2.a(uri);
        mediaSource = new J_2.b_2(dataSourceFactory, new x0.l_2()).b(mediaItem);


        player.r(eventListener);
        player.O(trackListener);

        started = false;
        player.d(mediaSource, true);
        player.g();

        double progressPercent = 0.0;
        // Seeks before the first ready state. seekOnReady lets o2 hide the controls on the
        // 3-second timer even if they are locked.
        if (savedProgress > 0) {
            seekOnReady = true;
            player.L(savedProgress);
            handler.postDelayed(hideControlsRunnable, 3000L);
            try {
                // Percent watched, rounded to steps of 1/ProgressScale.factor, the same scale used
                // to decode the "scrobblePercent" extra.
                progressPercent = (double) Math.round(((double) savedProgress / (double) savedTotalLength) * 100 * ProgressScale.factor) / ProgressScale.factor;
            } catch (Exception e) {

            }
        }

        String videoType = "";
        String videoTitle = "";
        int season = 0;
        int episode = 0;
        boolean trakt = false;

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

                if (!videoDetails.mediaType.equals("movie")) {
                    videoType = "shows";
                } else {
                    videoType = "movies";
                }
            }
        } else if (action.equals("PlayVideo") || action.equals("RestartVideo")) {
            // A null videoType sends nothing; any non-movie type is reported as a show.
            if (video.videoType != null && !video.videoType.equals("movie")) {
                videoType = "shows";
                videoTitle = video.showId;
                season = video.season;
                episode = video.episode;
                trakt = true;
            } else if (video.videoType != null) {
                videoType = "movies";
                videoTitle = video.movieId;
                trakt = true;
            }
        }

        // The values are copied to effectively final locals for the lambda, and the start is sent
        // off the calling thread.
        if (trakt) {
            double localProgressPercent = progressPercent;
            String localVideoType = videoType;
            String localVideoTitle = videoTitle;
            int localSeason = season;
            int localEpisode = episode;
            CompletableFuture.runAsync(() -> sendTraktStart(localVideoType, localVideoTitle, localSeason, localEpisode, localProgressPercent));
        }
    }

    public void cycleResizeMode() {
        lastResizeMode = resizeMode;
        try {
            applyVideoResize(false);
        } catch (Exception e) {
        }
    }

    public void resumeMedia() {
        if (controller != null) {
            controller.m0();
        }
    }

    public void pauseMedia() {
        if (controller != null) {
            controller.h0();
        }
    }

    public void skipMedia() {
        if (controller != null) {
            controller.p0();
        }
    }

    public void hideMedia() {
        if (controller != null) {
            controller.g0();
        }
    }

    public void refreshMedia() {
        if (controller != null) {
            controller.r0();
        }
    }

    public void stopMedia() {
        if (controller != null) {
            controller.n0();
        }
    }

    public void setControlsVisibility(boolean status) {
        try {
            controller.q0(status);
        } catch (Exception e) {
        }
    }

    public void setActionPending(boolean isPending) {
        actionPending = isPending;
    }

    public void applyInitialTrack() {
        controller.s0();
    }

    @Override
    public void X0() {
        super.X0();
        // A picker launched from here set actionPending, so the player and the controller are kept
        // for its return.
        if(actionPending){
            return;
        }
        WeydGlobals.clearPlaybackFragment();
        if (controller != null) {
            if (controller.y()) {
                controller.O();
            }
        }
        releasePlayer();
        try {
            controller.Q(true);
        } catch (Exception e) {

        }
    }

    /**
     * Each listener removal is guarded on its own, so one failing still lets the player be
     * released and the references dropped.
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
                player.M(trackListener);
            } catch (Exception e) {

            }
            try {
                player.t(eventListener);
            } catch (Exception e) {

            }
            player.c();
            player = null;
            controller = null;
            mediaSession = null;

        }
    }

    public void showVideoInfo() {
        try {
            // Shown only when the intent carries a link and details exist; any failure while
            // building the text shows nothing.
            if (K1().getIntent().hasExtra("videoLink") && videoDetails != null) {


                StreamLink link = K1().getIntent().getParcelableExtra("videoLink");

                AlertDialog.Builder builder = new AlertDialog.Builder(K());
                String message = "";
                if (Objects.equals(video.videoType, "movie")) {
                    builder.setTitle("Movie");
                    message = (videoDetails.title != null ? videoDetails.title : "") + "\n" + video.description + "\n\n" + (link != null ? link.fileName : "") + "\n" + "Source: " + (link != null ? link.source : "") + "\n" + "Video Quality: " + (link != null ? link.quality : "");
                } else {
                    builder.setTitle("Episode");
                    message = (videoDetails.title != null ? videoDetails.title : "") + "\ns" + video.season + "e" + video.episode + " - " + video.title + "\n" + video.description + "\n\n" + (link != null ? link.fileName : "") + "\n" + "Source: " + (link != null ? link.source : "") + "\n" + "Video Quality: " + (link != null ? link.quality : "");
                }
                if ((link != null ? link.size : 0) > 0) {
                    // Size is divided by 100 and then by 1024, e.g. 204800 gives "2.00 GB".
                    message += "\n" + "Size: " + String.format("%.2f GB", (double) (link != null ? link.size : 0) / 100d / 1024d);
                }
                if ((link != null ? link.bitrate : 0) > 0) {
                    // Bitrate is in tenths, e.g. 85 gives "8.5Mb/s".
                    message += "\n" + "Bitrate: " + String.format("%.1fMb/s", (double) (link != null ? link.bitrate : 0) / 10d);
                }
                // Link type 1 shows the hash, every other type the URL.
                if ((link != null ? link.linkType : 0) == 1) {
                    message += "\n" + "Hash: " + (link != null ? link.hash : "");
                } else {
                    message += "\n" + "URL: " + (link != null ? link.url : "");
                }

                builder.setMessage(message);

                builder.setPositiveButton("OK", (DialogInterface.OnClickListener) (dialog, which) -> onDialogNoOp(dialog, which));

                o2(false);
                builder.create().show();
            }
        } catch (Exception e) {

        }
    }

    public void applySubtitleStyle() {
        g1.a_2 defaultStyle = g1.a_2.g;

        //Foreground Color Default
        int defaultForeColor = defaultStyle.a;


        //Window Color Default
        int defaultWindowColor = defaultStyle.c;


        //Edge Type Default
        int defaultEdgeType = defaultStyle.d;


        //Edge Color Default
        int defaultEdgeColor = defaultStyle.e;


        int foreColor = defaultForeColor;
        String foreColorPref = WeydGlobals.preferences.getString(b0().getString(R.string.subtitle_color), "-999");

        int edgeType = defaultEdgeType;

        String edgeTypePref = WeydGlobals.preferences.getString(b0().getString(R.string.subtitle_edge), "-999");

        int edgeColor = defaultEdgeColor;
        String edgeColorPref = WeydGlobals.preferences.getString(b0().getString(R.string.subtitle_edge_color), "-999");

        int backColor;
        String backColorPref = WeydGlobals.preferences.getString(b0().getString(R.string.subtitle_background), "-999");

        int windowColor = defaultWindowColor;


        CaptioningManager captioningManager = null;
        CaptioningManager.CaptionStyle systemStyle = null;
        try {
            captioningManager = (CaptioningManager) K1().getSystemService(Context.CAPTIONING_SERVICE);
            systemStyle = captioningManager.getUserStyle();
        } catch (Exception e) {
        }
        Typeface typeface = defaultStyle.f;
        String backgroundOpacity = "";

        //Opacity
        int subtitleAlpha = WeydGlobals.preferences.getInt(h0(R.string.subtitle_alpha), b0().getInteger(R.integer.defaults_subtitle_alpha));
        if (subtitleAlpha > 0) {
            if (subtitleAlpha == 100) {
                backgroundOpacity = "FF";
            } else {
                // Scales the 0–100 preference onto a 0–255 alpha byte, e.g. 50 → 128 → "80" and 5
                // → 12 → "c" → "0C". 100 is handled apart because it would give 256 = "100", three
                // digits.
                backgroundOpacity = Integer.toHexString((int) (((double) subtitleAlpha / 100d) * 256));// . hex will produce something like 5 instead of 05
            }
            if (backgroundOpacity.length() == 1) {
                backgroundOpacity = "0" + backgroundOpacity;
            }
        } else {
            backgroundOpacity = "00";
        }
        backgroundOpacity = backgroundOpacity.toUpperCase();

        // "0" means no background at all. "-999" means no preference was stored, so the system
        // caption style is used when available, else black at the chosen opacity.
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
                // The preference is expected as "#RRGGBB"; its first character is dropped and the
                // opacity byte is put in front, e.g. 50% and "#FF0000" give "#80FF0000". A value
                // that does not parse gives a fully transparent background.
                backColor = Color.parseColor("#" + backgroundOpacity + backColorPref.substring(1));
            } catch (Exception e) {
                backColor = Color.parseColor("#00000000");
            }
        }
        // A colour that fails to parse leaves foreColor at the default style's value.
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

        // Explicit edge types 1–4 are used as given, and unknown strings fall back to 0. "-999"
        // takes the system edge type when a system style exists, else the default style's.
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
        // Window colour and typeface come only from the system caption style; there is no app
        // preference for them.
        try {
            if (systemStyle == null) {

            } else {
                windowColor = systemStyle.windowColor;
                typeface = systemStyle.getTypeface();
            }
        } catch (Exception e) {
        }

        g1.a_2 captionStyle = new g1.a_2(foreColor, backColor, windowColor, edgeType, edgeColor, typeface);
        subtitleView.setStyle(captionStyle);


        // Stores the line preference in the static field read by the cue rebuild. The "-999"
        // sentinel and unparsable values both become -1.
        try {
            subtitleLine = Integer.parseInt(WeydGlobals.preferences.getString(h0(R.string.subtitle_line), "-999"));
        } catch (Exception e) {
            subtitleLine = -999;
        }
        if (subtitleLine == -999) {
            subtitleLine = -1;
        }

        TypedValue dimens = new TypedValue();
        String subtitleTextSizeStr = WeydGlobals.preferences.getString(h0(R.string.subtitle_size), "0");

        switch (subtitleTextSizeStr) {
            case "0":
                // Follow the system caption font scale
                b0().getValue(R.dimen.subtitle_size_normal, dimens, true);
                subtitleTextSize = dimens.getFloat();
                try {
                    captioningManager = (CaptioningManager) L1().getSystemService(Context.CAPTIONING_SERVICE);
                    double captionScale = captioningManager.getFontScale();
                    // Exact float comparisons against the system font scale. 0.25, 0.5, 1, 1.5 and
                    // 2 are exactly representable, so they match; any other scale keeps the normal
                    // size read just above.
                    if (captionScale == 0.25) {
                        b0().getValue(R.dimen.subtitle_size_0, dimens, true);
                        subtitleTextSize = dimens.getFloat();
                    } else if (captionScale == 0.5) {
                        b0().getValue(R.dimen.subtitle_size_1, dimens, true);
                        subtitleTextSize = dimens.getFloat();
                    } else if (captionScale == 1) {
                        b0().getValue(R.dimen.subtitle_size_normal, dimens, true);
                        subtitleTextSize = dimens.getFloat();
                    } else if (captionScale == 1.5) {
                        b0().getValue(R.dimen.subtitle_size_3, dimens, true);
                        subtitleTextSize = dimens.getFloat();
                    } else if (captionScale == 2) {
                        b0().getValue(R.dimen.subtitle_size_4, dimens, true);
                        subtitleTextSize = dimens.getFloat();
                    }
                } catch (Exception e) {

                }
                break;
            case "1":
                b0().getValue(R.dimen.subtitle_size_0, dimens, true);
                subtitleTextSize = dimens.getFloat();
                break;
            case "2":
                b0().getValue(R.dimen.subtitle_size_1, dimens, true);
                subtitleTextSize = dimens.getFloat();
                break;
            case "3":
                b0().getValue(R.dimen.subtitle_size_normal, dimens, true);
                subtitleTextSize = dimens.getFloat();
                break;
            case "4":
                b0().getValue(R.dimen.subtitle_size_3, dimens, true);
                subtitleTextSize = dimens.getFloat();
                break;
            case "5":
                b0().getValue(R.dimen.subtitle_size_4, dimens, true);
                subtitleTextSize = dimens.getFloat();
                break;
            // Unknown size strings keep the previous static value. On first use that value is 0,
            // which makes the cue rebuild keep each cue's own size.
            default:
                break;
        }
    }

    public void setControlsLocked(boolean b) {
        controlsLocked = b;
    }

    public void applyLoudnessGain() {
        try {
            int volumeBoost = WeydGlobals.preferences.getInt(h0(R.string.volume), b0().getInteger(R.integer.defaults_volume));
            // The target gain is in millibels, so each preference step adds 250 mB; a setting of 4
            // gives 1000 mB, i.e. 10 dB.
            float volumeBoostFloat = (float) ((volumeBoost) * 250);
            loudnessEnhancer.setTargetGain(Math.round(volumeBoostFloat));
        } catch (Exception e) {
        }
    }

    @Override
    protected void y2(int leftMargin, int rightMargin) {
        String subtitleBoostStr = WeydGlobals.preferences.getString(b0().getString(R.string.lock), "0");
        int subtitleBoostInt = -1;
        // Two-step mapping from the stored string to a resize mode: "0"→0, "1"→1, "2"→2, "3"→3.
        // Any other value leaves -1 and falls to the default, which is mode 0.
        switch (subtitleBoostStr) {
            case "0":
                subtitleBoostInt = 3;
                break;
            case "1":
                subtitleBoostInt = 0;
                break;
            case "2":
                subtitleBoostInt = 1;
                break;
            case "3":
                subtitleBoostInt = 2;
                break;
            default:
                break;
        }

        switch (subtitleBoostInt) {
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
            applyVideoResize(true);
        } catch (Exception e) {
        }
    }

    @Override
    public void c1() {
        super.c1();
        WeydGlobals.setPlaybackFragment(this);
        // Returning from a picker must not rebuild the player. The flag is cleared on every call,
        // so it covers only one return.
        if (!actionPending) {
            if (player == null) {
                initPlayer();
            }
            controller.Q(true);
            K1().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        actionPending = false;
    }

    @Override
    public void e1() {
        super.e1();
        // Unlike c1, this always builds a new player, even if one already exists.
        initPlayer();
        controller.Q(true);
        K1().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            M1().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } catch (Exception e) {

        }
    }

    @Override
    public void f1() {
        super.f1();
        try {
            setFullscreenMode(false);
        } catch (Exception e) {

        }
        if (action.equals("PlayVideo")) {
            K1().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (d0.M_2.a > 23) {
            releasePlayer();
        }
        K1().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Hiding is blocked while controlsLocked is set and the user has not touched the screen. A
     * pending resume seek (seekOnReady) lifts the lock first.
     */
    @Override
    public void o2(boolean a) {
        if (seekOnReady) {
            controlsLocked = false;
        }
        if (controlsLocked && !userTouched) {
            return;
        }
        super.o2(a);
    }



    private void hideControls() {
        try {
            o2(true);
        } catch (Exception e) {
        }
    }

    /**
     * Cycles the resize mode 0→1→2→3→0, or with forceAspect applies resizeMode as is. Surface size
     * is read once and cached; a read of 0 is retried on the next call. If the layout size would
     * not change, the method recurses to try the next mode.
     */
    private void applyVideoResize(boolean forceAspect) {
        if (surfaceWidth == 0) {
            try {
                surfaceWidth = M1().getWidth();
            } catch (Exception e) {
                return;
            }
        }

        if (surfaceHeight == 0) {
            try {
                surfaceHeight = M1().getHeight();
            } catch (Exception e) {
                return;
            }
        }

        try {
            handler.removeCallbacks(hideControlsRunnable);
        } catch (Exception e) {
        }

        try {
            handler.postDelayed(hideControlsRunnable, 4500);
        } catch (Exception e) {
        }
        if (!forceAspect) {
            if (resizeMode >= 3) {
                resizeMode = 0;
            } else {
                resizeMode += 1;
            }

            // cycleResizeMode stored the starting mode in lastResizeMode. Coming back to it means
            // all four modes gave the same size, so the cycle stops here instead of recursing
            // forever, and the marker is reset to -1.
            if (lastResizeMode == resizeMode) {
                Toast.makeText(K(), "Resize Unavailable", android.widget.Toast.LENGTH_SHORT).show();
                lastResizeMode = -1;
                return;
            }
        }

        try {
            View view = W2();
            ViewGroup.LayoutParams params = view.getLayoutParams();
            a0.U_2 videoSize = player.y();
            int videoSizeHeight = videoSize.b;
            int videoSizeWidth = videoSize.a;
            int viewHeight = 0;
            int viewWidth = 0;


            // Integer maths, truncating. For a 1920x1080 surface and a 1440x1080 video: mode 1
            // gives 1440x1080, mode 2 gives 1920x1440, mode 3 gives 1920x1080. The default
            // compares 1080*1440=1555200 with 1920*1080=2073600; it is not greater, so the width
            // shrinks to 1080*1440/1080=1440. A zero video size throws ArithmeticException, which
            // the outer catch turns into a plain return.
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

            // Applied from the margin callback with no toast and no recursion, so an unchanged
            // size ends here.
            if (forceAspect) {
                params.width = viewWidth;
                params.height = viewHeight;
                view.setLayoutParams(params);
                return;
            }

            if (params.width != viewWidth || params.height != viewHeight) {
                switch (resizeMode) {
                    case 1:
                        Toast.makeText(K(), "Fill Vertical", android.widget.Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(K(), "Fill Horizontal", android.widget.Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(K(), "Stretch To Fit", android.widget.Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(K(), "Default", android.widget.Toast.LENGTH_SHORT).show();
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

    public void openAudioTrackPicker() {
        try {
            // Renderer 1 is the fallback when no audio renderer with track groups is found; the
            // subtitle picker's fallback is 2.
            int rendererIndex = 1;
            for (int i = 0; i < trackSelector.m().d(); i++) {
                if ((trackSelector.m().e(i).equals("FfmpegAudioRenderer") || trackSelector.m().e(i).equals("MediaCodecAudioRenderer"))) {
                    if (trackSelector.m().g(i).a > 0) {
                        rendererIndex = i;
                        break;
                    }
                }
            }
            o2(false);
            Intent intent = new Intent(D(), AudioActionActivity.class);
            intent.putExtra("Parameters", trackSelector.J().F());
            intent.putExtra("TrackGroupArray", trackSelector.m().g(rendererIndex).g());
            intent.putExtra("RenderIndex", rendererIndex);
            intent.putExtra("overrideAudioTrackDisplay", audioTrackIndex);
            // Set before launching, so that teardown skips the player while the picker is in
            // front.
            actionPending = true;
            actionLauncher.a(intent);
        } catch (Exception e) {

        }
    }

    public void openSubtitlePicker() {
        try {
            int rendererIndex = 2;
            for (int i = 0; i < trackSelector.m().d(); i++) {
                if (trackSelector.m().e(i).equals("TextRenderer")) {
                    rendererIndex = i;
                    break;
                }
            }
            o2(false);
            Intent intent = new Intent(D(), CaptionsActionActivity.class);
            intent.putExtra("Parameters", trackSelector.J().F());
            intent.putExtra("TrackGroupArray", trackSelector.m().g(rendererIndex).g());
            intent.putExtra("RenderIndex", rendererIndex);
            if (videoDetails != null) {
                intent.putExtra("videoDetails", videoDetails);
            }
            if (addic7edSubtitles != null) {
                intent.putParcelableArrayListExtra("addic7ed", addic7edSubtitles);
            }
            actionPending = true;
            actionLauncher.a(intent);
        } catch (Exception e) {

        }
    }

    private void setFullscreenMode(boolean fullscreen) {
        // Restoring puts back the saved drawable at full alpha before the walk. With fullscreen
        // off the walk only finds the view and returns.
        if (!fullscreen) {
            if (decorView != null) {
                decorView.setBackground(originalBackground);
                decorView.getBackground().setAlpha(255);
            }
        }
        // Walk up to the window's DecorView and darken its background
        try {
            View view = W2();
            for (View parentLayout = (View) view.getParent(); parentLayout != null; parentLayout = (View) parentLayout.getParent()) {
                try {
                    // Matched by class name string. A background that is not a ColorDrawable
                    // throws inside the inner try, and the walk goes on to the next parent.
                    if (parentLayout.getClass().toString().equals("class com.android.internal.policy.DecorView")) {
                        if (fullscreen) {
                            decorView = parentLayout;
                            originalBackground = (ColorDrawable) parentLayout.getBackground();
                            parentLayout.setBackgroundColor(Color.BLACK);
                            // 150 of 255 leaves the window about 59% opaque behind the video; the
                            // original drawable is kept for restoring.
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

    public long getPosition() {
        return player.N();
    }

    public long getDuration() {
        return player.I();
    }

    private class PlayerStateListener extends BasePlayerListener {
        @Override
        public void C(boolean playWhenReady, int playbackState) {
            super.C(playWhenReady, playbackState);
            // State 3 is ready. A side-loaded subtitle is selected here, once, because only now
            // does the renderer list the new group.
            if (playbackState == 3) {
                if (subtitleOnReady) {
                    try {
                        if (trackSelector.m() == null) {
                            return;
                        }
                        subtitleOnReady = false;
                        // Takes the last group of the text renderer, which is where the track
                        // added by onSubtitleResult is chosen from.
                        int trackIndex = trackSelector.m().g(subtitleRendererIndex).a - 1;
                        b0_2 trackGroups = trackSelector.m().g(subtitleRendererIndex);
                        if (trackGroups.a > 0) {
                            if (trackGroups.c(0).a > 0) {
                                subtitleView.setVisibility(SubtitleView.VISIBLE);
                                trackSelector.i0(trackSelector.F().x0(new L_2(trackGroups.c(trackIndex), 0)).z0(subtitleRendererIndex, false).C());
                                if (decorView != null) {
                                    decorView.getBackground().setAlpha(150);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(K(), "Error activating subtitles", android.widget.Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        @Override
        public void b0(P_2 error) {
            super.b0(error);
            // The started guard limits this block to its first call per playUri, since playUri
            // resets started to false.
            if (!started) {
                started = true;
                applyInitialTrack();
                if (scrobblePercent > 0) {
                    try {
                        long newPos = player.I();
                        seekOnReady = true;
                        // Resume by percent of duration, e.g. 3 600 000 ms at 25 gives 900 000 ms.
                        player.L(Math.round(newPos * (scrobblePercent / 100)));
                        handler.postDelayed(hideControlsRunnable, 3000L);
                        if (WeydGlobals.checkOfflineModeReminder() && WeydGlobals.isLibraryEnabled()) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    if (video.videoType.equals("movie")) {
                                        TraktHelper.scrobble("start", "movies", video.movieId, 0, 0, scrobblePercent, 0);
                                    } else {
                                        TraktHelper.scrobble("start", "shows", video.showId, video.season, video.episode, scrobblePercent, 0);
                                    }
                                } catch (Exception e){

                                }
                            });
                        }
                    } catch (Exception e) {

                    }

                }

                // Starts at renderer 1 and stops at the first text renderer. Audio renderers
                // listed after the text renderer are never visited.
                for (int i = 1; i < trackSelector.m().d(); i++) {
                    if (trackSelector.m().e(i).equals("TextRenderer")) {
                        // With subtitles on, the first text group is selected; with them off, the
                        // text renderer is disabled outright.
                        if (WeydGlobals.preferences.getBoolean(h0(R.string.show_subtitles), b0().getBoolean(R.bool.defaults_show_subtitles))) {
                            if (trackSelector.m().g(i).a > 0) {
                                int secondIndex = 0;
                                for (int u = 0; u < trackSelector.m().d(); u++) {
                                    if (trackSelector.m().e(u).equals("FfmpegAudioRenderer")) {
                                        if (trackSelector.m().g(u).a > 0) {
                                            secondIndex = u;
                                            break;
                                        }
                                    }
                                }

                                trackSelector.i0(trackSelector.F().x0(new L_2(trackSelector.m().g(i).c(0), 0)).z0(i, false).C());
                                subtitleView.setVisibility(SubtitleView.VISIBLE);
                                decorView.getBackground().setAlpha(150);
                            }
                        } else {
                            trackSelector.i0(trackSelector.F().z0(i, true).C());
                        }
                        break;
                    } else if (trackSelector.m().e(i).equals("FfmpegAudioRenderer") || trackSelector.m().e(i).equals("MediaCodecAudioRenderer")) {
                        // Acts only when there is more than one audio group. The language must
                        // equal "en" ignoring case, so codes like "eng" or "en-US" fall through to
                        // the first group, and audioTrackIndex then stays unchanged.
                        if (trackSelector.m().g(i).a > 1) {
                            // Prefer the first English audio track, else the first track
                            boolean englishSet = false;
                            for (int u = 0; u < trackSelector.m().g(i).a; u++) {
                                if (englishSet) {
                                    break;
                                }
                                if (trackSelector.m().g(i).c(u).b(0).d != null && trackSelector.m().g(i).c(u).b(0).d.equalsIgnoreCase("en")) {
                                    try {
                                        trackSelector.i0(trackSelector.F().x0(new L_2(trackSelector.m().g(i).c(u), 0)).z0(i, false).C());
                                        audioTrackIndex = u;
                                        englishSet = true;
                                    } catch (Exception e) {

                                    }
                                }
                            }
                            if (!englishSet) {
                                try {
                                    trackSelector.i0(trackSelector.F().x0(new L_2(trackSelector.m().g(i).c(0), 0)).z0(i, false).C());
                                } catch ( Exception e){

                                }
                            }

                        }
                    }

                }


            }

        }

        @Override
        public void m0(boolean isPlaying) {
            if (!isPlaying) {
                // Leaves the screen when playback stops in state 4. Other pauses keep the fragment
                // open.
                if (player.u() == 4) {
                    K1().onBackPressed();
                }
            } else {
                try {
                    View seek = M1().getRootView().findViewById(R.id.exo_progress);
                    // Re-attached each time playback starts; setting it again replaces the
                    // previous listener on that view.
                    seek.setOnTouchListener(seekTouchListener);
                } catch (Exception e) {

                }
            }
        }
    }

    private class TracksChangedListener implements i0.b_2 {

        @Override
        public void y(i0.b_2.a_2 eventTime, F_2.e_2 oldPosition, F_2.e_2 newPosition, int reason) {
            // Set on every event this listener receives. o2 then refuses to hide the controls
            // until the user touches the screen, and showing the controls clears it.
            controlsLocked = true;
        }
    }

    private class PlayerEventListener implements F_2.d_2 {


    }

}
