/*
 * Extends the leanback transport glue around the media3 adapter. It adds four secondary actions
 * and sends their clicks to the PlaybackFragment from WeydGlobals, offers clamped seek helpers for
 * the remote's keys, and turns play-state changes into Trakt scrobbles. The playing,
 * scrobblePaused and exiting flags decide which event each change sends. setExiting(true) ends the
 * session with a stop whether it comes before or after the last pause. Scrobbles run off the
 * calling thread through CompletableFuture.
 */
package playback;

import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.media3.ui.leanback.LeanbackPlayerAdapter;

import app.syrevia.playet.R;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.data.TraktHelper;
import app.syrevia.playet.ui.PlaybackFragment;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import model.LinkDetails;
import model.VideoItem;

/**
 * The transport controls of the player screen: title and description, play/pause and the seek
 * bar, buttons for subtitles, audio tracks, picture size and video info, the seeks the remote's
 * keys ask for, and the Trakt scrobbles for pause, resume and stop (PlaybackFragment sends the
 * first start).
 */
public class PlaybackControlsGlue extends PlaybackTransportControlGlue<LeanbackPlayerAdapter> {
    /** Seek of the left and right keys while the controls are hidden. */
    private static final long STEP_MS = 10000L;
    /** Seek of the fast-forward and rewind keys. */
    private static final long SKIP_MS = 30000L;
    /** Seek of the shoulder buttons and triggers. */
    private static final long JUMP_MS = 300000L;

    private final VideoItem video;
    private final boolean forceDebrid;
    private final LinkDetails videoDetails;
    private final Action subtitlesAction;
    private final Action audioAction;
    private final Action resizeAction;
    private final Action infoAction;
    /**
     * Set once playback has been seen running. A stop in play state only scrobbles when it is set,
     * so the paused state before the first play sends nothing.
     */
    private boolean playing;
    /**
     * Set after a pause has been scrobbled. The next play then sends "start", and setExiting sends
     * "stop".
     */
    private boolean scrobblePaused;
    /**
     * Decides whether the next pause is sent as "stop" instead of "pause".
     */
    private boolean exiting;

    /**
     * @param provider the debrid service the link comes from (0 for none); the controls do not show it
     * @param forceDebrid true for a debrid link, which is scrobbled under videoDetails' ids rather than the video's
     */
    public PlaybackControlsGlue(FragmentActivity activity, LeanbackPlayerAdapter adapter, int provider, VideoItem video, boolean forceDebrid, LinkDetails videoDetails) {
        super(activity, adapter);
        this.video = video;
        this.forceDebrid = forceDebrid;
        this.videoDetails = videoDetails;
        subtitlesAction = new PlaybackControlsRow.ClosedCaptioningAction(activity);
        // The ids 1 and 2 only label these custom actions; onActionClicked matches clicks by
        // object identity.
        audioAction = new Action(1, "Audio tracks", null, activity.getDrawable(R.drawable.playback_action_audio));
        resizeAction = new Action(2, "Picture size", null, activity.getDrawable(R.drawable.playback_action_resize));
        infoAction = new PlaybackControlsRow.MoreActions(activity);
    }

    @Override
    protected void onCreateSecondaryActions(ArrayObjectAdapter adapter) {
        adapter.add(subtitlesAction);
        adapter.add(audioAction);
        adapter.add(resizeAction);
        adapter.add(infoAction);
    }

    @Override
    public void onActionClicked(Action action) {
        // The fragment is fetched at click time rather than kept by the glue.
        PlaybackFragment fragment = WeydGlobals.getPlaybackFragment();
        if (action == subtitlesAction) {
            fragment.openSubtitlePicker();
        } else if (action == audioAction) {
            fragment.openAudioTrackPicker();
        } else if (action == resizeAction) {
            fragment.cycleResizeMode();
        } else if (action == infoAction) {
            fragment.showVideoInfo();
        } else {
            // Play/pause and the other base actions fall through to the glue's own handling.
            super.onActionClicked(action);
        }
    }

    /** A pause is sent to Trakt as "pause" (or "stop" once exiting), the resume after it as "start". */
    @Override
    protected void onPlayStateChanged() {
        super.onPlayStateChanged();
        // For example, play, pause, play sends "pause" on the pause and then "start" on the second
        // play. The first play sends nothing here, because scrobblePaused is still false.
        if (isPlaying()) {
            if (scrobblePaused) {
                scrobble("start");
            }
            playing = true;
            scrobblePaused = false;
        } else if (playing) {
            playing = false;
            scrobblePaused = true;
            // A pause that happens while exiting is the last event, so it goes out as a stop.
            scrobble(exiting ? "stop" : "pause");
        }
    }

    /** Marks that the screen is being left: the playback then ends on Trakt as a stop. */
    public void setExiting(boolean exiting) {
        this.exiting = exiting;
        // If the pause was already scrobbled as "pause", the stop is sent now. If exiting is set
        // while still playing, the pause that follows sends it instead.
        if (exiting && scrobblePaused) {
            scrobble("stop");
        }
    }

    /** Shows the controls once the tracks are known, so the title and length are seen at the start. */
    public void onTracksReady() {
        getHost().showControlsOverlay(true);
    }

    /** Adds the time of day the video ends at to the total-time label, e.g. "1:32:10 · ends 22:45". */
    public void showEndTime(TextView totalTime) {
        long duration = getDuration();
        // Until the length is known, the label is left as the base glue set it.
        if (duration <= 0) {
            return;
        }
        // For example, a duration of 5530000 ms at position 0 at 21:12:50 gives "1:32:10 · ends
        // 22:45". A negative position is treated as 0.
        long end = System.currentTimeMillis() + duration - Math.max(0, getCurrentPosition());
        totalTime.setText(DateUtils.formatElapsedTime(duration / 1000) + " · ends " + DateFormat.getTimeFormat(getContext()).format(new Date(end)));
    }

    public void jumpForward() {
        seekBy(JUMP_MS);
    }

    public void jumpBack() {
        seekBy(-JUMP_MS);
    }

    public void fastForward() {
        seekBy(SKIP_MS);
    }

    public void rewind() {
        seekBy(-SKIP_MS);
    }

    /** With the controls shown the key moves the focus instead. */
    public void stepForward() {
        if (!getHost().isControlsOverlayVisible()) {
            seekBy(STEP_MS);
        }
    }

    /** With the controls shown the key moves the focus instead. */
    public void stepBack() {
        if (!getHost().isControlsOverlayVisible()) {
            seekBy(-STEP_MS);
        }
    }

    private void seekBy(long deltaMs) {
        // For example, a 30 s rewind at 0:05 lands on 0, and a 30 s skip at 1:32:00 of 1:32:10
        // lands on 1:32:10. While the duration is unknown (0 or less), only the lower bound
        // applies.
        long position = Math.max(0, getCurrentPosition() + deltaMs);
        long duration = getDuration();
        seekTo(duration > 0 ? Math.min(position, duration) : position);
    }

    /**
     * Sends the event with the percent watched, under the same ids PlaybackFragment starts with:
     * a debrid link needs an id and a season and episode that parse, a video a known type.
     */
    private void scrobble(String event) {
        long duration = getDuration();
        // Without a length there is no percent, so nothing is sent.
        if (duration <= 0) {
            return;
        }
        // For example, 45 minutes into a 90-minute video gives 50.0, and the min keeps a position
        // past the end at 100.
        double percent = Math.min(100d, Math.max(0, getCurrentPosition()) * 100d / duration);
        String type;
        String id;
        int season = 0;
        int episode = 0;
        // Any exception, such as parseInt on a null or non-numeric season or episode, or a null
        // traktId, ends the scrobble silently in the catch.
        try {
            if (forceDebrid) {
                if (videoDetails == null || videoDetails.traktId.isEmpty()) {
                    return;
                }
                season = Integer.parseInt(videoDetails.season);
                episode = Integer.parseInt(videoDetails.episode);
                // Any type other than "movie" is scrobbled as a show with the parsed season and
                // episode.
                type = "movie".equals(videoDetails.videoType) ? "movies" : "shows";
                id = videoDetails.traktId;
            } else if (video.videoType == null) {
                return;
            } else if (video.videoType.equals("movie")) {
                type = "movies";
                // A movie is sent with season and episode 0.
                id = video.tmdbId;
            } else {
                type = "shows";
                // An episode is scrobbled under its show's id from parentId, with its own season
                // and episode numbers.
                id = video.parentId;
                season = video.seasonNumber;
                episode = video.episodeNumber;
            }
        } catch (Exception e) {
            return;
        }
        // season and episode are reassigned above, so these effectively final copies are needed
        // for the lambda to capture them.
        int s = season;
        int e = episode;
        // The call runs on the common pool, so the player thread does not wait for it, and nothing
        // here reads its result or failure.
        CompletableFuture.runAsync(() -> TraktHelper.scrobbleEvent(event, type, id, s, e, percent, 0));
    }
}
