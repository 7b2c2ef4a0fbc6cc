/*
 * Shows the action menu for a TV show and carries out its actions. The activity passes its extras
 * (video, list id, season, episode) to TvLauncherFragment, which opens TvMenuFragment. The menu
 * inflates every item from XML and loads the show's details and trailers in onCreateView.
 * onViewCreated then starts a thread that calls buildMenu(true); this reads the episode and its
 * watch state and reposts the show and hide work to the main thread. Clicks change watch state
 * through WatchDataRefresher, change lists through TraktHelper, start playback in
 * LinkResolveActivity or open the rating screen. Changes are followed by a redraw and a
 * notification on the watchlist URI. Several fields are static and shared by all menu instances.
 */
package app.syrevia.playet.action;

import androidx.leanback.preference.LeanbackSettingsFragmentCompat;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.data.LibraryContract;
import app.syrevia.playet.data.WatchContract;
import app.syrevia.playet.data.ProgressScale;
import app.syrevia.playet.data.TraktHelper;
import app.syrevia.playet.data.VideoDetails;
import app.syrevia.playet.data.WatchDataRefresher;
import app.syrevia.playet.ui.LinkResolveActivity;
import app.syrevia.playet.ui.TraktListActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.LinkDetails;
import model.VideoCursorMapper;
import model.VideoItem;

public class TvActionActivity extends FragmentActivity {
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Its fragments take arguments, so they are built again below, not restored.
        super.onCreate(null);
        if (savedInstanceState == null)
            extras = getIntent().getExtras();
        else
            extras = savedInstanceState;

        TvActionActivity.TvLauncherFragment fragment = new TvActionActivity.TvLauncherFragment(extras);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the extras so a recreated activity rebuilds the menu for the same video, list and
        // episode.
        outState.putAll(extras);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Immersive fullscreen. Errors are caught and dropped.
        try {
            findViewById(android.R.id.content).setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        } catch (Exception e) {
        }
    }

    public static class TvLauncherFragment extends LeanbackSettingsFragmentCompat {
        private final Bundle extras;
        /**
         * Assigned in onPreferenceStartInitialScreen. onResume checks it for null before use.
         */
        private TvMenuFragment menuFragment = null;

        public TvLauncherFragment(Bundle extras) {
            this.extras = extras;
        }

        /**
         * Reloads the watch data and redraws the menu. onResume runs it on a worker thread, and
         * buildMenu posts the preference changes to the main thread.
         */
        private void refreshMenu() {
            menuFragment.buildMenu(true);
        }

        @Override
        public void onResume() {
            super.onResume();
            if (menuFragment != null) {
                // The flag is static and nothing here sets it back to false, so once any playback
                // has started, every later resume rebuilds the menu.
                if (menuFragment.isLinkLaunched()) {
                    // build menu again
                    try {
                        new Thread(this::refreshMenu).start();
                    } catch (Exception e) {
                    }
                }
            }
        }

        @Override
        public void onPreferenceStartInitialScreen() {
            // The defaults have a meaning. A listId of 0 hides the remove-from-list item. A season
            // and episode of -1 make buildMenu look up the next episode itself.
            VideoItem item = extras.getParcelable("video");
            long listId = extras.getLong(TraktListActivity.listIdExtra, 0);
            int season = extras.getInt("season", -1);
            int episode = extras.getInt("episode", -1);
            menuFragment = new TvActionActivity.TvLauncherFragment.TvMenuFragment(item, listId, season, episode);
            startPreferenceFragment(menuFragment);
        }

        @Override
        public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
            // Declines navigation to other fragments. The menu is a single screen.
            return false;
        }

        @Override
        public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
            return false;
        }


        /**
         * Preference screen inflated from R.xml.tv_action_menu. buildMenu shows or hides its items
         * according to the episode's watch state, and onPreferenceTreeClick runs the chosen
         * action.
         */
        public static class TvMenuFragment extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat {
            /**
             * The static fields are shared by every TvMenuFragment. Each constructor overwrites
             * video and listId, and the other static values persist from the last instance
             * until buildMenu or a handler changes them. Progress and watched belong to each menu.
             */
            private static VideoItem video;
            private static long listId;
            /**
             * The episode asked for by the caller, or -1 for each to use the next episode. Fixed
             * for the life of this menu.
             */
            private final int season;
            private final int episode;
            /**
             * Written by buildMenu as three values: season, episode, and 1 or 0 for whether the
             * show is in the watchlist. Playback and the mark actions index it, so they rely on a
             * reload having run.
             */
            private static int[] seasonEpisode;
            /**
             * Position of the chosen episode in milliseconds. It is 0 when there is no progress or
             * after a reset.
             */
            private long progressMs;
            private long totalMs;
            /**
             * Percent progress after dividing by ProgressScale.factor. For example, 37.5 means
             * 37.5 percent.
             */
            private double progressPercent;
            private static boolean inWatchlist;
            /**
             * Re-read only when the show is in the watchlist and has no stored progress. The mark
             * handlers also set it directly.
             */
            private boolean watched;
            /**
             * Trailer entries, each read for a name and a key. Null when parsing failed.
             */
            private static JSONArray trailers;
            private static VideoDetails videoDetails;
            /**
             * Set to true just before playVideo starts the player. The launcher reads it through
             * isLinkLaunched.
             */
            private static boolean linkLaunched;

            public TvMenuFragment(VideoItem item, long listId, int season, int episode) {
                video = item;
                TvActionActivity.TvLauncherFragment.TvMenuFragment.listId = listId;
                this.season = season;
                this.episode = episode;

                // Uses whatever details the static field still holds from an earlier menu. If none
                // are set, the exception is swallowed, and onCreateView parses again once fresh
                // details are loaded.
                try {
                    trailers = new JSONArray(videoDetails.getTrailersJson());
                } catch (Exception e) {
                }
            }

            /**
             * The fields are reset by hand because a reload re-reads progress only while the show
             * is in the watchlist. After removal, the old values would otherwise remain and keep
             * showing resume items.
             */
            private void onWatchlistRemoveConfirmed(DialogInterface dialog, int which) {
                WatchDataRefresher.removeFromWatchlist(video.tmdbId, "tv");

                progressMs = 0;
                progressPercent = 0;
                watched = false;
                inWatchlist = false;
                buildMenu(true);

                notifyWatchlistChanged();
            }

            /**
             * Handler for the negative button. It does nothing, because the dialog closes by
             * itself on a button press.
             */
            private static void onCancelClicked(DialogInterface dialog, int which) {
            }

            /**
             * which is the tapped row. Rows are built in JSON order, so it picks the same entry
             * whose key is played.
             */
            private void onTrailerSelected(DialogInterface dialog, int which) {
                try {
                    JSONObject t = trailers.getJSONObject(which);
                    Utils.playTrailer(t.getString("key"), getActivity());
                } catch (JSONException e) {
                    Toast.makeText(getActivity(), "Video Unavailable", Toast.LENGTH_SHORT).show();
                }
            }

            /**
             * Entry point for the worker thread started in onViewCreated. It does the full reload.
             */
            private void reloadMenuAsync() {
                buildMenu(true);
            }

            /**
             * Change listener for the add-to-list picker. val is the chosen entry value, a list id
             * as text; for example, "42" becomes 42L. Returning false stops the ListPreference
             * from storing the choice. Any exception, such as a parse failure, shows a generic
             * toast.
             */
            private boolean onListSelected(Preference preference, Object val) {
                try {
                    long selectedItem = Long.parseLong(((String) val));
                    if (TraktHelper.addToTraktList(selectedItem, video.tmdbId, video.videoType)) {
                        Toast.makeText(requireActivity(), "Added to list", Toast.LENGTH_SHORT).show();
                        // Resetting listId to 0 hides remove-from-list on the redraw that follows.
                        listId = 0;
                        buildMenu(false);
                        notifyWatchlistChanged();
                    } else
                        Toast.makeText(requireActivity(), "Problem adding to list at Trakt", Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {
                    Toast.makeText(requireActivity(), "Problem adding to list", Toast.LENGTH_LONG).show();
                }

                return false;
            }

            /**
             * Finds the library row for the show, season and episode in seasonEpisode, then starts
             * LinkResolveActivity for it. The progress extras are added only when positive, so a
             * start from 0 leaves them out. totalLength is always sent.
             */
            private void playVideo(long progressMs, long totalMs, double progressPercent) {
                ContentResolver cr = requireActivity().getApplicationContext().getContentResolver();
                Cursor lCursor = cr.query(LibraryContract.EpisodesUri.CONTENT_URI, null, "parent_id = ? AND season_number = ? AND episode_number = ? ", new String[]{video.tmdbId, Integer.toString(seasonEpisode[0]), Integer.toString(seasonEpisode[1])}, null);
                // Only the first matching row is used.
                if (lCursor != null && lCursor.moveToFirst()) {
                    VideoCursorMapper vcm = new VideoCursorMapper();
                    VideoItem episode = (VideoItem) vcm.convert(lCursor);
                    // Closed as soon as the row is mapped. The failure path below closes it in the
                    // other case.
                    lCursor.close();

                    LinkDetails l = new LinkDetails();
                    l.videoType = "tv";
                    l.title = video.title;
                    l.season = Integer.toString(episode.seasonNumber);
                    l.episode = Integer.toString(episode.episodeNumber);
                    l.imdbId = video.externalId;
                    l.runtime = videoDetails.getRuntime();
                    l.year = videoDetails.getYear();

                    Intent intent = new Intent(getActivity(), LinkResolveActivity.class);
                    intent.putExtra("Action", "PlayVideo");
                    intent.putExtra("Video", episode);
                    intent.putExtra("Video-Details", l);
                    intent.putExtra("runtime", videoDetails.getRuntime());
                    intent.putExtra("widePoster", video.backdropUrl);

                    if (progressMs > 0) {
                        intent.putExtra("videoProgress", progressMs);
                        intent.putExtra("videoTotalLength", totalMs);
                    }
                    // Scales the percent back up by ProgressScale.factor and rounds it, undoing
                    // the division done in buildMenu.
                    if (progressPercent > 0)
                        intent.putExtra("scrobblePercent", Math.round(progressPercent * ProgressScale.factor));
                    intent.putExtra("totalLength", totalMs);


                    // Set before starting the player so that onResume rebuilds the menu when the user
                    // comes back.
                    linkLaunched = true;
                    startActivity(intent);
                    return;
                }

                if (lCursor != null)
                    lCursor.close();
                // Reached when the query returns null or finds no row.
                Toast.makeText(getContext(), "Problem loading episode", Toast.LENGTH_SHORT).show();
            }

            /**
             * Sets the item's title, not its summary. Keys with no matching preference are
             * ignored.
             */
            private void setSummary(String key, String summary) {
                Preference pref = findPreference(key);
                if (pref != null)
                    pref.setTitle(summary);
            }

            private void setVisible(String key, boolean isVisible) {
                Preference pref = findPreference(key);
                if (pref != null)
                    pref.setVisible(isVisible);
            }

            /**
             * Tells every observer of the watchlist content URI that the data changed.
             */
            private void notifyWatchlistChanged() {
                WeydGlobals.getAppContext().getContentResolver().notifyChange(WatchContract.WatchListUris.CONTENT_URI, null);
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                try {
                    super.onCreate(savedInstanceState);
                } catch (Exception e) {
                    Toast.makeText(requireActivity(), "Unable to open Action Menu", Toast.LENGTH_SHORT).show();
                    requireActivity().finish();
                }
            }

            /**
             * Reads the static flag, so it reflects a launch from any menu instance.
             */
            public boolean isLinkLaunched() {
                return linkLaunched;
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Loads the show's details as a tv item. Runtime, year and trailers for this menu
                // all come from this object.
                videoDetails = new VideoDetails(requireActivity(), video.tmdbId, "tv", false);
                // The trailers come from these details, so they are read once the details exist.
                try {
                    trailers = new JSONArray(videoDetails.getTrailersJson());
                } catch (Exception e) {
                    trailers = null;
                }

                return super.onCreateView(inflater, container, savedInstanceState);
            }

            @Override
            public void onViewCreated(View view, Bundle savedInstanceState) {
                try {
                    // The watch data is read on a background thread because buildMenu with reload
                    // queries it; buildMenu then fills the menu on the main thread.
                    new Thread(this::reloadMenuAsync).start();
                } catch (Exception e) {
                }
                super.onViewCreated(view, savedInstanceState);

                try {
                    // Appends the runtime in triple-small text when it is positive. If building
                    // that title throws, the bare title is set, and if that also fails the default
                    // title stays.
                    String timeText = "";
                    if (videoDetails.getRuntime() > 0)
                        timeText = " <small><small><small>(" + Utils.formatRuntime(videoDetails.getRuntime()) + ")</small></small></small>";
                    setTitle(Html.fromHtml(video.title + timeText, Html.FROM_HTML_MODE_LEGACY));
                } catch (Exception e1) {
                    try {
                        setTitle(Html.fromHtml(video.title, Html.FROM_HTML_MODE_LEGACY));
                    } catch (Exception e2) {
                    }
                }
            }

            @Override
            public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                // Inflates every possible item. buildMenu then decides which ones are visible.
                setPreferencesFromResource(R.xml.tv_action_menu, rootKey);
            }

            @Override
            public boolean onPreferenceTreeClick(Preference preference) {
                String key = preference.getKey();

                // Branches that do not return early fall through to return true, which marks the
                // click as handled.
                if (key.equals(getString(R.string.action_key_add_watchlist))) {
                    WatchDataRefresher.addToWatchlist(video.tmdbId, "tv");
                    inWatchlist = true;
                    buildMenu(false);
                    notifyWatchlistChanged();

                } else if (key.equals(getString(R.string.action_key_add_favorites))) {
                    WatchDataRefresher.addToFavorites(video.tmdbId, "tv");
                    // Adding to favorites also sets inWatchlist, so the redraw swaps to the remove
                    // item just as adding to the watchlist does.
                    inWatchlist = true;
                    buildMenu(false);
                    notifyWatchlistChanged();

                } else if (key.equals(getString(R.string.action_key_remove_watchlist))) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                    dialogBuilder.setTitle("Remove from Watchlist");
                    dialogBuilder.setMessage("Are you sure you want to remove from watchlist?\n\nThis will remove all history.");
                    // The removal runs only after Yes is pressed.
                    dialogBuilder.setPositiveButton("Yes", this::onWatchlistRemoveConfirmed);
                    dialogBuilder.setNegativeButton("Cancel", TvMenuFragment::onCancelClicked);

                    dialogBuilder.create().show();

                } else if (key.equals(getString(R.string.action_key_random))) {
                    // find random episode
                    VideoItem epVideo = WatchDataRefresher.getRandomEpisode(video.tmdbId);

                    // play episode
                    if (epVideo != null) {
                        // Random play starts with zero progress and adds isRandomPlay. Unlike
                        // playVideo, it does not set linkLaunched, so returning from it does not
                        // rebuild the menu.
                        LinkDetails l = new LinkDetails();
                        l.videoType = "tv";
                        l.title = video.title;
                        l.season = Integer.toString(epVideo.seasonNumber);
                        l.episode = Integer.toString(epVideo.episodeNumber);
                        l.imdbId = video.externalId;
                        l.runtime = videoDetails.getRuntime();

                        Intent intent = new Intent(getActivity(), LinkResolveActivity.class);
                        intent.putExtra("Action", "PlayVideo");
                        intent.putExtra("Video", epVideo);
                        intent.putExtra("Video-Details", l);
                        intent.putExtra("runtime", videoDetails.getRuntime());
                        intent.putExtra("widePoster", video.backdropUrl);
                        intent.putExtra("videoProgress", 0);
                        intent.putExtra("videoTotalLength", 0);
                        intent.putExtra("totalLength", 0);
                        intent.putExtra("isRandomPlay", true);

                        startActivity(intent);
                    } else
                        Toast.makeText(getContext(), "No videos found to play", Toast.LENGTH_SHORT).show();

                } else if (key.equals(getString(R.string.action_key_trailers))) {
                    try {
                        // trailers stays null when onCreateView could not parse the trailer
                        // JSON.
                        if (trailers == null || trailers.length() == 0) {
                            Toast.makeText(getActivity(), "No Trailers Available", Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        // Names are taken in order so that an index picked in the dialog maps back
                        // to the same JSON entry.
                        CharSequence[] items = new CharSequence[trailers.length()];
                        for (int i = 0; i < trailers.length(); i++)
                            items[i] = trailers.getJSONObject(i).getString("name");

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                        dialogBuilder.setTitle("Trailers");
                        dialogBuilder.setItems(items, this::onTrailerSelected);
                        dialogBuilder.create().show();
                    } catch (JSONException e) {
                    }

                } else if (key.equals(getString(R.string.action_key_play_next))) {
                    // play from beginning
                    playVideo(0, totalMs, 0.0);

                } else if (key.equals(getString(R.string.action_key_resume))) {
                    // resume play
                    playVideo(progressMs, totalMs, progressPercent);

                } else if (key.equals(getString(R.string.action_key_restart))) {
                    // play from beginning
                    playVideo(0, totalMs, 0.0);

                } else if (key.equals(getString(R.string.action_key_mark_watched))) {
                    // Local state is reset and the menu reloaded only when the call returns true.
                    // On false, nothing changes.
                    if (WatchDataRefresher.markEpisodeWatched(video.tmdbId, seasonEpisode[0], seasonEpisode[1])) {
                        progressMs = 0;
                        progressPercent = 0;
                        watched = true;

                        buildMenu(true);
                        notifyWatchlistChanged();
                    }

                } else if (key.equals(getString(R.string.action_key_mark_unwatched))) {
                    if (WatchDataRefresher.markEpisodeUnwatched(video.tmdbId, seasonEpisode[0], seasonEpisode[1])) {
                        progressMs = 0;
                        progressPercent = 0;
                        watched = false;

                        buildMenu(true);
                        notifyWatchlistChanged();
                    }

                } else if (key.equals(getString(R.string.action_key_finish_episode))) {
                    // Finishing counts the episode as watched, the same as marking it.
                    if (WatchDataRefresher.finishEpisode(video.tmdbId, seasonEpisode[0], seasonEpisode[1])) {
                        progressMs = 0;
                        progressPercent = 0;
                        watched = true;

                        buildMenu(true);
                        notifyWatchlistChanged();
                    }

                } else if (key.equals(getString(R.string.action_key_reset_progress))) {
                    // Resetting progress uses the same unwatched call as mark unwatched.
                    if (WatchDataRefresher.markEpisodeUnwatched(video.tmdbId, seasonEpisode[0], seasonEpisode[1])) {
                        progressMs = 0;
                        progressPercent = 0;
                        watched = false;

                        buildMenu(true);
                        notifyWatchlistChanged();
                    }

                } else if (key.equals(getString(R.string.action_key_remove_from_list))) {
                    try {
                        // The list must resolve to a user slug before any removal is tried.
                        // Otherwise a generic toast is shown. Exceptions are swallowed without a
                        // message.
                        if (TraktHelper.getUserSlugByTraktId(listId) != null) {
                            if (TraktHelper.removeFromTraktList(listId, video.tmdbId, video.videoType)) {
                                Toast.makeText(requireActivity(), "Removed from list", Toast.LENGTH_SHORT).show();
                                listId = 0;
                                buildMenu(false);
                                notifyWatchlistChanged();
                            } else
                                Toast.makeText(requireActivity(), "Problem removing from list at Trakt", Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(requireActivity(), "Problem removing from list", Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {
                    }
                } else if (key.equals(getString(R.string.action_key_rate))) {
                    // Opens the rating screen with exactly the three extras it reads.
                    Intent intent = new Intent(getActivity(), TraktRatingActionActivity.class);
                    intent.putExtra("TmdbId", video.tmdbId);
                    intent.putExtra("VideoType", video.videoType);
                    intent.putExtra("VideoTitle", video.title);
                    startActivity(intent);

                } else
                    return super.onPreferenceTreeClick(preference);

                return true;
            }

            /**
             * With reload, it reads the episode and its watch data. Without it, it only redraws
             * from the current fields. When called off the main thread, the redraw part reposts
             * itself there with reload false, so the data is read only once.
             */
            public void buildMenu(boolean reload) {
                if (reload) {
                    try {
                        if (season < 0 || episode < 0) {
                            // With no requested episode, the next one is chosen and the watchlist
                            // flag comes in its third slot. Otherwise the flag is looked up
                            // separately. For example, season 2 episode 5 of a watchlisted show
                            // gives {2, 5, 1}.
                            seasonEpisode = WatchDataRefresher.getNextEpisode(video.tmdbId);
                        } else
                            seasonEpisode = new int[]{season, episode, WatchDataRefresher.isShowInWatchlist(video.tmdbId) ? 1 : 0};
                        inWatchlist = seasonEpisode[2] == 1;

                        // Progress is read only for a watchlisted show. Otherwise the fields keep
                        // their previous values.
                        if (inWatchlist) {
                            long[] timeProgress = WatchDataRefresher.getEpisodeProgress(video.tmdbId, seasonEpisode[0], seasonEpisode[1]);
                            progressMs = timeProgress[0];
                            totalMs = timeProgress[1];
                            // Percent progress is stored as an integer scaled by ProgressScale.factor. It
                            // is divided back here, and playVideo multiplies and rounds it on the
                            // way out.
                            progressPercent = (double) timeProgress[2] / ProgressScale.factor;

                            // Watched state is queried only when there is no progress, because an
                            // episode with progress shows reset and finish instead of the mark
                            // items.
                            if (progressMs == 0 && progressPercent == 0)
                                watched = WatchDataRefresher.isEpisodeWatched(video.tmdbId, seasonEpisode[0], seasonEpisode[1]);
                        }
                    } catch (Exception ignored) {
                    }
                }

                try {
                    // Preferences are changed on the main thread only, so a reload on a
                    // background thread hands the rest to it.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        requireActivity().runOnUiThread(() -> buildMenu(false));
                        return;
                    }
                    // With play-next enabled, zero progress shows one play item ending in, for
                    // example, " s2e5". Any progress shows resume and restart instead. Resume
                    // names the time when milliseconds are known and otherwise falls back to the
                    // percent, for example " from 37.5%".
                    if (WeydGlobals.isPlayNextEnabled()) {
                        if (progressMs == 0 && progressPercent == 0) {
                            setVisible(getString(R.string.action_key_play_next), true);
                            String nextText = getString(R.string.action_label_play_next) + " s" + seasonEpisode[0] + "e" + seasonEpisode[1];
                            setSummary(getString(R.string.action_key_play_next), nextText);

                            setVisible(getString(R.string.action_key_resume), false);
                            setVisible(getString(R.string.action_key_restart), false);
                        } else {
                            setVisible(getString(R.string.action_key_play_next), false);
                            setVisible(getString(R.string.action_key_resume), true);
                            String continueText = getString(R.string.action_label_continue) + " s" + seasonEpisode[0] + "e" + seasonEpisode[1];
                            if (progressMs > 0)
                                continueText += " from " + Utils.formatTime(progressMs);
                            else
                                continueText += " from " + progressPercent + "%";
                            setSummary(getString(R.string.action_key_resume), continueText);

                            setVisible(getString(R.string.action_key_restart), true);
                            String nextText = getString(R.string.action_label_restart) + " s" + seasonEpisode[0] + "e" + seasonEpisode[1];
                            setSummary(getString(R.string.action_key_restart), nextText);
                        }
                        setVisible(getString(R.string.action_key_random), true);
                    }

                    if (inWatchlist) {
                        setVisible(getString(R.string.action_key_add_watchlist), false);
                        setVisible(getString(R.string.action_key_add_favorites), false);
                        setVisible(getString(R.string.action_key_remove_watchlist), true);

                        if (progressMs > 0 || progressPercent > 0) {
                            setVisible(getString(R.string.action_key_reset_progress), true);
                            setVisible(getString(R.string.action_key_finish_episode), true);
                            setVisible(getString(R.string.action_key_mark_unwatched), false);
                            setVisible(getString(R.string.action_key_mark_watched), false);
                        } else {
                            setVisible(getString(R.string.action_key_reset_progress), false);
                            setVisible(getString(R.string.action_key_finish_episode), false);

                            if (watched) {
                                setVisible(getString(R.string.action_key_mark_watched), false);
                                setVisible(getString(R.string.action_key_mark_unwatched), true);
                                // The episode-specific label is set only when play-next is off.
                                if (!WeydGlobals.isPlayNextEnabled() && video.videoType.equals("tv"))
                                    setSummary(getString(R.string.action_key_mark_unwatched), "Mark Un-Watched - Season " + seasonEpisode[0] + " Episode " + seasonEpisode[1]);
                            } else {
                                setVisible(getString(R.string.action_key_mark_watched), true);
                                setVisible(getString(R.string.action_key_mark_unwatched), false);
                                if (!WeydGlobals.isPlayNextEnabled() && video.videoType.equals("tv"))
                                    setSummary(getString(R.string.action_key_mark_watched), "Mark Watched - Season " + seasonEpisode[0] + " Episode " + seasonEpisode[1]);
                            }
                        }

                    } else {
                        // Outside the watchlist, every progress and mark item is hidden and both
                        // add items are shown.
                        setVisible(getString(R.string.action_key_remove_watchlist), false);

                        setVisible(getString(R.string.action_key_add_watchlist), true);
                        setVisible(getString(R.string.action_key_add_favorites), true);

                        setVisible(getString(R.string.action_key_reset_progress), false);
                        setVisible(getString(R.string.action_key_finish_episode), false);
                        setVisible(getString(R.string.action_key_mark_unwatched), false);
                        setVisible(getString(R.string.action_key_mark_watched), false);
                    }

                    // List items are touched only when checkOfflineModeReminder and list sync both
                    // return true.
                    if (WeydGlobals.checkOfflineModeReminder() && WeydGlobals.isListSyncEnabled()) {
                        ListPreference pref = ((ListPreference) findPreference(getString(R.string.action_key_add_to_list)));
                        if (pref != null) {
                            Map<String, CharSequence[]> listEntries = TraktHelper.getAvailableListsForShow(video.tmdbId);
                            try {
                                // Expects Entries and Values arrays of matching length. If the map
                                // or Entries is empty, the picker is left as inflated.
                                // setDependency(null) stops its enabled state from following
                                // another preference.
                                if (listEntries.size() > 0 && listEntries.get("Entries").length > 0) {
                                    pref.setEntries(listEntries.get("Entries"));
                                    pref.setEntryValues(listEntries.get("Values"));
                                    pref.setVisible(true);
                                    pref.setDependency(null);
                                    pref.setOnPreferenceChangeListener(this::onListSelected);
                                }
                            } catch (Exception ignored) {
                            }
                        }

                        Preference remove = findPreference(getString(R.string.action_key_remove_from_list));
                        // Shown only when the menu came from a list, meaning listId is above 0.
                        // Adding to or removing from a list resets it to 0.
                        if (remove != null)
                            remove.setVisible(listId > 0);
                    }
                } catch (Exception ignored) {
                }

                try {
                    // The rate item is shown whenever checkOfflineModeReminder returns true.
                    // Nothing here hides it.
                    if (WeydGlobals.checkOfflineModeReminder()) {
                        setVisible(getString(R.string.action_key_rate), true);
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
