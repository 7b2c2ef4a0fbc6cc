/*
 * Action menu for one movie, shown as a Leanback settings screen. The activity hosts
 * MovieLauncherFragment, which opens MovieMenuFragment with the video and list id from the extras.
 * The menu loads details and trailers when created, then reads watchlist, watched, progress and
 * Trakt-list state on a worker thread and shows or hides the XML items to match. Clicks either
 * call WatchDataRefresher or TraktHelper and then notify and reload, or they start
 * LinkResolveActivity, trailer playback or the rating screen. Returning from playback reloads the
 * menu once.
 */
package app.syrevia.playet.action;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.preference.LeanbackPreferenceFragmentCompat;
import androidx.leanback.preference.LeanbackSettingsFragmentCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.data.WatchContract;
import app.syrevia.playet.data.ProgressScale;
import app.syrevia.playet.data.TraktHelper;
import app.syrevia.playet.data.VideoDetails;
import app.syrevia.playet.data.WatchDataRefresher;
import app.syrevia.playet.ui.LinkResolveActivity;
import app.syrevia.playet.ui.TraktListActivity;

import java.util.Map;

import org.json.JSONArray;

import model.LinkDetails;
import model.VideoItem;

/**
 * Action menu for a movie, driven by the "video" extra (a movie VideoItem) and an optional list
 * id: play or resume, watchlist and collection, watched state, trailers, Trakt lists and rating.
 */
public class MoviesActionActivity extends FragmentActivity {
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Its fragments take arguments, so they are built again below, not restored.
        super.onCreate(null);
        // After recreation the saved bundle holds the copy of the extras written by
        // onSaveInstanceState, so the same video and list id are used again.
        extras = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new MovieLauncherFragment(extras)).commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving every extra lets onCreate rebuild the fragments from scratch, since their own
        // state is not restored.
        outState.putAll(extras);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Immersive full screen is requested each time the activity becomes visible; a failure
            // is ignored.
            findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception ignored) {
        }
    }

    public static class MovieLauncherFragment extends LeanbackSettingsFragmentCompat {
        private final Bundle extras;

        public MovieLauncherFragment(Bundle extras) {
            this.extras = extras;
        }

        @Override
        public void onPreferenceStartInitialScreen() {
            // A list id of 0 means the menu was not opened from a Trakt list.
            startPreferenceFragment(new MovieMenuFragment(extras.getParcelable("video"),
                    extras.getLong(TraktListActivity.listIdExtra, 0)));
        }

        @Override
        public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
            // Returning false leaves nested fragments and screens to default handling; this
            // launcher pushes none itself.
            return false;
        }

        @Override
        public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
            return false;
        }
    }

    public static class MovieMenuFragment extends LeanbackPreferenceFragmentCompat {
        private final VideoItem video;
        private long listId;
        private VideoDetails details;
        private JSONArray trailers;
        /**
         * These watch-state fields are written by the reload thread and read by buildMenu on the
         * UI thread. linkLaunched records that playback was started from this menu.
         */
        private boolean inWatchlist, watched, linkLaunched;
        /** {position ms, length ms, percent × ProgressScale.factor} of an unfinished watch. */
        private long[] progress = new long[3];

        public MovieMenuFragment(VideoItem video, long listId) {
            this.video = video;
            this.listId = listId;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.movie_action_menu, rootKey);
            // details must exist before onViewCreated reads its runtime; play later reads its IMDb
            // id and year from it.
            details = new VideoDetails(requireActivity(), video.tmdbId, "movie", false);
            try {
                // Trailer JSON that cannot be parsed leaves trailers null, which the Trailers item
                // treats as having none.
                trailers = new JSONArray(details.getTrailersJson());
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Example: a runtime of 105 adds a small "(1h 45m)" after the title; a runtime of 0
            // adds nothing.
            String time = details.getRuntime() > 0 ? " <small><small><small>(" + Utils.formatRuntime(details.getRuntime()) + ")</small></small></small>" : "";
            setTitle(Html.fromHtml(video.title + time, Html.FROM_HTML_MODE_LEGACY));
            reload();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Playback started from here may have changed progress and watched state.
            if (linkLaunched) {
                // The flag is cleared before reloading, so later resumes that did not follow
                // playback do not reload again.
                linkLaunched = false;
                reload();
            }
        }

        /** Reads the watch state off the main thread, then redraws the menu. */
        private void reload() {
            new Thread(() -> {
                inWatchlist = WatchDataRefresher.isMovieInWatchlist(video.tmdbId);
                watched = WatchDataRefresher.isMovieWatched(video.tmdbId);
                progress = WatchDataRefresher.getMovieProgress(video.tmdbId);
                // Trakt lists are fetched only when the offline check passes and list sync is on.
                // Otherwise lists is null, which hides both list actions.
                Map<String, CharSequence[]> lists = WeydGlobals.checkOfflineModeReminder() && WeydGlobals.isListSyncEnabled()
                        ? TraktHelper.getAvailableListsForShow(video.tmdbId) : null;
                // getActivity is null when the fragment was detached during the read, and the
                // result is then dropped.
                if (getActivity() != null) getActivity().runOnUiThread(() -> buildMenu(lists));
            }).start();
        }

        private void show(int key, boolean visible) {
            Preference pref = findPreference(getString(key));
            if (pref != null) pref.setVisible(visible);
        }

        private void buildMenu(Map<String, CharSequence[]> lists) {
            // buildMenu can run after the fragment has left its activity, and findPreference and
            // getString need it attached.
            if (!isAdded()) return;
            // A movie counts as started when it has either a position or a percent.
            boolean started = progress[0] > 0 || progress[2] > 0;
            boolean play = WeydGlobals.isPlayNextEnabled();
            show(R.string.action_key_play_next, play && !started);
            show(R.string.action_key_resume, play && started);
            show(R.string.action_key_restart, play && started);
            if (started) {
                // Example: a position of 3725000 ms gives "… from 1:02:05". Without a position,
                // the label shows progress[2] divided by ProgressScale.factor as a percent.
                findPreference(getString(R.string.action_key_resume)).setTitle(getString(R.string.action_label_continue) + " from "
                        + (progress[0] > 0 ? Utils.formatTime(progress[0]) : (double) progress[2] / ProgressScale.factor + "%"));
            }
            show(R.string.action_key_add_watchlist, !inWatchlist);
            // Watchlist and favorites are offered only while the movie is not on the watchlist.
            show(R.string.action_key_add_favorites, !inWatchlist);
            show(R.string.action_key_remove_watchlist, inWatchlist);
            show(R.string.action_key_mark_watched, !watched);
            // While the movie is started, Reset progress replaces Mark unwatched, and both clear
            // the watched state.
            show(R.string.action_key_mark_unwatched, watched && !started);
            show(R.string.action_key_reset_progress, started);
            ListPreference pick = findPreference(getString(R.string.action_key_add_to_list));
            // "Entries" holds the list names and "Values" the matching list ids, which
            // onListSelected parses as longs.
            if (lists != null && lists.get("Entries") != null && lists.get("Entries").length > 0) {
                pick.setEntries(lists.get("Entries"));
                pick.setEntryValues(lists.get("Values"));
                pick.setOnPreferenceChangeListener(this::onListSelected);
                pick.setVisible(true);
            } else {
                pick.setVisible(false);
            }
            // Remove from list needs Trakt lists to have loaded and a list id from the launching
            // screen.
            show(R.string.action_key_remove_from_list, lists != null && listId > 0);
            show(R.string.action_key_rate, WeydGlobals.checkOfflineModeReminder());
        }

        /** Adds the movie to the Trakt list whose id is the picked value; never stores it. */
        private boolean onListSelected(Preference preference, Object value) {
            try {
                if (TraktHelper.addToTraktList(Long.parseLong((String) value), video.tmdbId, "movie")) {
                    Toast.makeText(requireActivity(), "Added to list", Toast.LENGTH_SHORT).show();
                    // Zeroing listId hides Remove from list on the rebuild that changed triggers.
                    listId = 0;
                    changed();
                } else
                    Toast.makeText(requireActivity(), "Problem adding to list at Trakt", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(requireActivity(), "Problem adding to list", Toast.LENGTH_LONG).show();
            }
            // Returning false stops the ListPreference from storing the picked id, so no selection
            // stays marked.
            return false;
        }

        private void changed() {
            // Observers of the watch list URI are notified so other screens refresh, and then this
            // menu is rebuilt.
            WeydGlobals.getAppContext().getContentResolver().notifyChange(WatchContract.WatchListUris.CONTENT_URI, null);
            reload();
        }

        /** Starts the movie through the link resolver; a progress of 0 plays from the beginning. */
        private void play(long positionMs, long percent) {
            LinkDetails l = new LinkDetails();
            l.videoType = "movie";
            l.title = video.title;
            l.imdbId = details.getImdbId();
            l.runtime = details.getRuntime();
            l.year = details.getYear();
            Intent intent = new Intent(getActivity(), LinkResolveActivity.class);
            intent.putExtra("Action", "PlayVideo");
            intent.putExtra("Video", video);
            intent.putExtra("Video-Details", l);
            intent.putExtra("runtime", details.getRuntime());
            intent.putExtra("widePoster", video.backdropUrl);
            // Resume extras are added only when there is a position; progress with only a percent
            // passes just scrobblePercent.
            if (positionMs > 0) {
                intent.putExtra("videoProgress", positionMs);
                intent.putExtra("videoTotalLength", progress[1]);
            }
            if (percent > 0)
                intent.putExtra("scrobblePercent", percent);
            // totalLength is sent with every play, even a restart from 0.
            intent.putExtra("totalLength", progress[1]);
            // The flag is set before the activity starts, so onResume reloads once the player
            // returns.
            linkLaunched = true;
            startActivity(intent);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            String key = preference.getKey();
            // Play and Restart both start from the beginning.
            if (key.equals(getString(R.string.action_key_play_next)) || key.equals(getString(R.string.action_key_restart))) {
                play(0, 0);
            } else if (key.equals(getString(R.string.action_key_resume))) {
                // Resume passes both the stored position and the percent, and play adds each one
                // only when it is above zero.
                play(progress[0], progress[2]);
            } else if (key.equals(getString(R.string.action_key_add_watchlist))) {
                WatchDataRefresher.addToWatchlist(video.tmdbId, "movie");
                changed();
            } else if (key.equals(getString(R.string.action_key_add_favorites))) {
                WatchDataRefresher.addToFavorites(video.tmdbId, "movie");
                changed();
            } else if (key.equals(getString(R.string.action_key_remove_watchlist))) {
                // Removal asks for confirmation because, as the dialog states, it also removes the
                // movie's history.
                new AlertDialog.Builder(getContext())
                        .setTitle("Remove from Watchlist")
                        .setMessage("Are you sure you want to remove from watchlist?\n\nThis will remove all history.")
                        .setPositiveButton("Yes", (d, w) -> {
                            WatchDataRefresher.removeFromWatchlist(video.tmdbId, "movie");
                            changed();
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            } else if (key.equals(getString(R.string.action_key_mark_watched))) {
                WatchDataRefresher.markMovieWatched(video.tmdbId, true);
                changed();
            } else if (key.equals(getString(R.string.action_key_mark_unwatched)) || key.equals(getString(R.string.action_key_reset_progress))) {
                // Mark unwatched and Reset progress share one call.
                WatchDataRefresher.markMovieWatched(video.tmdbId, false);
                changed();
            } else if (key.equals(getString(R.string.action_key_trailers))) {
                if (trailers == null || trailers.length() == 0) {
                    Toast.makeText(getActivity(), "No Trailers Available", Toast.LENGTH_SHORT).show();
                    return true;
                }
                CharSequence[] names = new CharSequence[trailers.length()];
                for (int i = 0; i < names.length; i++)
                    names[i] = trailers.optJSONObject(i).optString("name");
                new AlertDialog.Builder(getContext()).setTitle("Trailers")
                        .setItems(names, (d, which) -> Utils.playTrailer(trailers.optJSONObject(which).optString("key"), getActivity()))
                        .show();
            } else if (key.equals(getString(R.string.action_key_remove_from_list))) {
                // The slug lookup runs first; when it returns null the removal is not tried and
                // the failure toast shows.
                if (TraktHelper.getUserSlugByTraktId(listId) != null && TraktHelper.removeFromTraktList(listId, video.tmdbId, "movie")) {
                    Toast.makeText(requireActivity(), "Removed from list", Toast.LENGTH_SHORT).show();
                    listId = 0;
                    changed();
                } else
                    Toast.makeText(requireActivity(), "Problem removing from list at Trakt", Toast.LENGTH_LONG).show();
            } else if (key.equals(getString(R.string.action_key_rate))) {
                // Rating happens in its own activity, which gets the TMDb id, the type and the
                // title.
                Intent intent = new Intent(getActivity(), TraktRatingActionActivity.class);
                intent.putExtra("TmdbId", video.tmdbId);
                intent.putExtra("VideoType", "movie");
                intent.putExtra("VideoTitle", video.title);
                startActivity(intent);
            } else
                return super.onPreferenceTreeClick(preference);
            return true;
        }
    }
}
