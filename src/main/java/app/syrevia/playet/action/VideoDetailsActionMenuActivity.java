/*
 * Hosts one leanback preference fragment that turns the caller's intent extras into a list of
 * action rows. A click on a row either calls WatchDataRefresher directly or builds a play result,
 * and then the activity closes with a result code. MenuFragment reads the intent once, in
 * onCreatePreferences, and keeps the video, progress and percent in fields, so the click handler
 * reports exactly what was offered. Each row is identified by a string key. The keys added in
 * onCreatePreferences must match the cases in onPreferenceTreeClick, or a click falls through to
 * the superclass.
 */
package app.syrevia.playet.action;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.preference.LeanbackPreferenceFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.data.WatchDataRefresher;

import model.VideoItem;

/**
 * The details screen's action menu for its "video" extra: an episode, a season, the show or a
 * movie. It offers play or resume (when playback is enabled; episodes and movies), marking watched
 * or unwatched, and adding to or removing from the watchlist, and reports the choice as its result:
 * 5 play ("video", "progress" ms, "scrobblePercent" percent), 8 watchlist changed, 10 watched
 * state changed, 11 removed from the watchlist.
 */
public class VideoDetailsActionMenuActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on a fresh start. After a configuration change the fragment manager
        // restores the existing MenuFragment, and replacing it again would rebuild the menu for no
        // reason.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MenuFragment()).commit();
    }

    public static class MenuFragment extends LeanbackPreferenceFragmentCompat {
        /**
         * These are filled from the intent in onCreatePreferences and read again by the click
         * handler. screen is the root that add() appends to, so it must exist before the first
         * add() call.
         */
        private VideoItem video;
        /**
         * Both values are zero when there is no resume point; progress is in milliseconds and
         * percent is a percentage.
         */
        private long progress;
        private double percent;
        private PreferenceScreen screen;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            Intent in = requireActivity().getIntent();
            video = in.getParcelableExtra("video");
            progress = in.getLongExtra("progress", 0);
            percent = in.getDoubleExtra("scrobblePercent", 0);
            screen = getPreferenceManager().createPreferenceScreen(requireContext());
            boolean watched;
            // The type decides the title and which watched extra is read. Any type other than
            // episode, season or tv, such as movie, takes the default branch. For example, an
            // episode with season 2, episode 5 and title Pilot is titled S2E5 Pilot.
            switch (video.videoType) {
                case "episode":
                    screen.setTitle("S" + video.seasonNumber + "E" + video.episodeNumber + " " + video.title);
                    watched = in.getBooleanExtra("isWatched", false);
                    break;
                case "season":
                    // A season with an empty title falls back to its number, for example Season 3.
                    screen.setTitle(video.title.isEmpty() ? "Season " + video.seasonNumber : video.title);
                    watched = in.getBooleanExtra("isSeasonWatched", false);
                    break;
                case "tv":
                    screen.setTitle(video.title);
                    watched = in.getBooleanExtra("isAllWatched", false);
                    break;
                default:
                    screen.setTitle(video.title);
                    watched = in.getBooleanExtra("isWatched", false);
            }
            boolean playable = video.videoType.equals("episode") || video.videoType.equals("movie");
            if (playable && WeydGlobals.isPlaybackEnabled()) {
                // Either value counts as a resume point. When both are set, progress wins in the
                // label; with progress 0 and percent 42.5 the row reads Resume at 42.5%.
                if (progress > 0 || percent > 0) {
                    add("resume", "Resume at " + (progress > 0 ? Utils.formatTime(progress) : percent + "%"));
                    add("play", "Start from beginning");
                } else
                    add("play", "Play");
            }
            // Only one of the two toggle rows is added, so the key itself tells the click handler
            // which way to mark.
            add(watched ? "unwatched" : "watched", watched ? "Mark Un-Watched" : "Mark Watched");
            boolean inWatchlist = in.getBooleanExtra("inWatchlist", false);
            add(inWatchlist ? "remove" : "add", inWatchlist ? "Remove from Watchlist" : "Add to Watchlist");
            setPreferenceScreen(screen);
        }

        private void add(String key, String title) {
            Preference p = new Preference(requireContext());
            p.setKey(key);
            p.setTitle(title);
            // The rows are actions rather than settings, so nothing is stored in shared
            // preferences when they are clicked.
            p.setPersistent(false);
            screen.addPreference(p);
        }

        /** The show of an episode or season, else the title itself. */
        private String titleId() {
            return video.videoType.equals("episode") || video.videoType.equals("season") ? video.parentId : video.tmdbId;
        }

        private String titleType() {
            // Every type that is not movie, including episode and season, is treated as a tv title
            // on the watchlist, which matches titleId returning the show's id.
            return video.videoType.equals("movie") ? "movie" : "tv";
        }

        /**
         * Every action ends here or in the dialog's Yes handler. The result is set before
         * finishing so that the caller receives it, and data is null for every code except play.
         */
        private void finish(int code, Intent data) {
            requireActivity().setResult(code, data);
            requireActivity().finish();
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            switch (preference.getKey()) {
                case "play":
                case "resume":
                    // Play sends zero progress and zero percent, so playback starts over even when
                    // a resume point exists. Resume passes the stored values unchanged.
                    boolean resume = preference.getKey().equals("resume");
                    finish(5, new Intent().putExtra("video", video).putExtra("progress", resume ? progress : 0L)
                            .putExtra("scrobblePercent", resume ? percent : 0d));
                    break;
                case "watched":
                case "unwatched":
                    // The watched key marks the item watched and the unwatched key marks it
                    // unwatched. The same flag is passed down to every type.
                    boolean watched = preference.getKey().equals("watched");
                    switch (video.videoType) {
                        case "episode":
                            if (watched)
                                WatchDataRefresher.markEpisodeWatched(video.parentId, video.seasonNumber, video.episodeNumber);
                            else
                                WatchDataRefresher.markEpisodeUnwatched(video.parentId, video.seasonNumber, video.episodeNumber);
                            break;
                        case "season":
                            // A season is marked through its show's id (parentId) and its own
                            // number.
                            WatchDataRefresher.markSeasonWatched(video.parentId, video.seasonNumber, watched);
                            break;
                        case "tv":
                            // A whole show goes through the season call with its own tmdbId and -1
                            // as the season number.
                            WatchDataRefresher.markSeasonWatched(video.tmdbId, -1, watched);
                            break;
                        default:
                            WatchDataRefresher.markMovieWatched(video.tmdbId, watched);
                    }
                    // Code 10 is sent in both directions, so the caller reloads the watched state
                    // either way.
                    finish(10, null);
                    break;
                case "add":
                    WatchDataRefresher.addToWatchlist(titleId(), titleType());
                    finish(8, null);
                    break;
                case "remove":
                    // Removal asks first. On Cancel the activity stays open, and only Yes removes
                    // the title and finishes with 11.
                    new AlertDialog.Builder(getContext())
                            .setTitle("Remove from Watchlist")
                            .setMessage("Are you sure you want to remove from watchlist?\n\nThis will remove all history.")
                            .setPositiveButton("Yes", (d, w) -> {
                                WatchDataRefresher.removeFromWatchlist(titleId(), titleType());
                                finish(11, null);
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                    break;
                default:
                    // Keys not handled above return the superclass's answer instead of true.
                    return super.onPreferenceTreeClick(preference);
            }
            return true;
        }
    }
}
