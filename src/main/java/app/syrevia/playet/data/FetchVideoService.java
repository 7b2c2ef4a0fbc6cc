/*
 * Loads video lists through TmdbDetailsFetcher and bulk-inserts them at VideoContract URIs, with
 * the branch picked by the intent's action. A null intent or action falls back to
 * "GetTVShowsTrakt", which needs no extras. The two "...Trakt" actions clear the list rows of
 * their video type, insert three feeds one after another, then notify observers. The two
 * "GetMore..." actions append one page of a category. "GetSimilar" pages results into RESULTS_URI,
 * notifying after each page.
 */
package app.syrevia.playet.data;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;

import app.syrevia.playet.WeydGlobals;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class FetchVideoService extends IntentService {

    public FetchVideoService() {
        // The string passed to IntentService names its worker thread.
        super("FetchVideoService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        TmdbDetailsFetcher tmdbFetcher = new TmdbDetailsFetcher(getApplicationContext());
        // Used when the intent or its action is null. That is why the TV refresh can run without
        // any extras.
        String taskType = "GetTVShowsTrakt";
        String category = "";
        String videoType = "";
        if (intent != null && intent.getAction() != null) {
            taskType = intent.getAction();
        }
        if (intent != null && intent.hasExtra("tmdbId")) {
            try {
                // The tmdbId extra ends up as the second argument of getSimilar. No other branch
                // reads it.
                category = intent.getStringExtra("tmdbId");
            } catch (Exception ignored) { }
        }
        if (intent != null && intent.hasExtra("videoType")) {
            try {
                videoType = intent.getStringExtra("videoType");
            } catch (Exception ignored) { }
        }
        try {
            int code = -1;
            // An unknown action leaves code at -1, and the second switch then does nothing.
            switch (taskType) {
                case "GetTVShowsTrakt":
                    code = 4;
                    break;
                case "GetMoviesTrakt":
                    code = 2;
                    break;
                case "GetSimilar":
                    code = 3;
                    break;
                case "GetMoreTV":
                    code = 0;
                    break;
                case "GetMoreMovies":
                    code = 1;
                    break;
            }
            switch (code) {
                // This case is reached only through the "GetMoreTV" action, so intent is non-null
                // here. Missing int extras default to 0. A missing NextPage is passed as null.
                case 0:
                    List<ContentValues> fullVideoList = tmdbFetcher
                            .getMoreTvShows(
                                    intent.getStringExtra("Category"),
                                    intent.getIntExtra("CategoryNumber", 0),
                                    intent.getStringExtra("NextPage"),
                                    intent.getIntExtra("CategoryOrder", 0));
                    // An empty page inserts nothing. This branch sends no notifyChange of its own.
                    if (fullVideoList.size() > 0) {
                        ContentValues[] videoArray = new ContentValues[fullVideoList.size()];
                        getApplicationContext().getContentResolver()
                                .bulkInsert(VideoContract.VideoEntry.TV_INSERT_URI,
                                        fullVideoList.toArray(videoArray));
                    }
                    break;
                // The movie counterpart of the branch above, inserting at MOVIE_INSERT_URI.
                case 1:
                    fullVideoList = tmdbFetcher
                            .getMoreMovies(
                                    intent.getStringExtra("Category"),
                                    intent.getIntExtra("CategoryNumber", 0),
                                    intent.getStringExtra("NextPage"),
                                    intent.getIntExtra("CategoryOrder", 0));
                    if (fullVideoList.size() > 0) {
                        ContentValues[] videoArray = new ContentValues[fullVideoList.size()];
                        getApplicationContext().getContentResolver()
                                .bulkInsert(VideoContract.VideoEntry.MOVIE_INSERT_URI,
                                        fullVideoList.toArray(videoArray));
                    }
                    break;
                case 2:
                    //Clear Table
                    WeydGlobals.getAppContext().getContentResolver().
                            delete(VideoContract.VideoEntry.LIST_URI, "video_type = ? ", new String[] { "movie" });
                    // Three feeds are inserted in a fixed order: Trakt, then TMDb, then upcoming.
                    // If any fetch throws, the later feeds and the notify are skipped, while the
                    // rows deleted above stay deleted.
                    fullVideoList = tmdbFetcher.getTraktMovies("movie");
                    if (fullVideoList.size() > 0) {
                        ContentValues[] videoArray = new ContentValues[fullVideoList.size()];
                        getApplicationContext().getContentResolver()
                                .bulkInsert(VideoContract.VideoEntry.MOVIE_INSERT_URI,
                                        fullVideoList.toArray(videoArray));
                    }
                    fullVideoList = tmdbFetcher.getTmdbMovies("movie");
                    if (fullVideoList.size() > 0) {
                        ContentValues[] videoArray = new ContentValues[fullVideoList.size()];
                        getApplicationContext().getContentResolver()
                                .bulkInsert(VideoContract.VideoEntry.MOVIE_INSERT_URI,
                                        fullVideoList.toArray(videoArray));
                    }
                    fullVideoList = tmdbFetcher.getUpcomingMovies("movie");
                    if (fullVideoList.size() > 0) {
                        ContentValues[] upcomingArray = new ContentValues[fullVideoList.size()];
                        getApplicationContext().getContentResolver()
                                .bulkInsert(VideoContract.VideoEntry.MOVIE_INSERT_URI,
                                        fullVideoList.toArray(upcomingArray));
                    }
                    //Bump up list to refresh changes
                    getApplicationContext().getContentResolver()
                            .notifyChange(VideoContract.VideoEntry.MOVIE_NOTIFY_URI, null);
                    break;
                case 3:
                    // endCount goes to getSimilar as its fourth argument, and the loop requests at
                    // most five pages.
                    int startCount = 1;
                    int endCount = 1;
                    // Get up to 5 pages
                    for (int i = startCount; i < 6; i++) {
                        List<ContentValues> similarList = tmdbFetcher.getSimilar(videoType, category, i, endCount);
                        // Break out if we are at end
                        if (similarList.size() <= 0) {
                            // If the first page is empty, retry it once with the other endpoint
                            if (i == 1 && endCount == 1) {
                                // Retries the first page with endCount 2. For example, if page 1
                                // is empty with endCount 1, i becomes 0, the continue raises it
                                // back to 1, and getSimilar runs again with 1 and 2. If that page
                                // is also empty, the loop breaks.
                                i--;
                                endCount = 2;
                                continue;
                            }
                            break;
                        }
                        // Save results
                        ContentValues[] tvArray = new ContentValues[similarList.size()];
                        // Each page is inserted and announced right away, so observers can show
                        // results before later pages arrive.
                        getApplicationContext().getContentResolver().bulkInsert(
                                VideoContract.VideoEntry.RESULTS_URI,
                                similarList.toArray(tvArray)
                        );
                        // Broadcast update
                        WeydGlobals.getAppContext().getContentResolver()
                                .notifyChange(VideoContract.VideoEntry.RESULTS_URI, null);
                        // Stop once the reported total number of pages has been reached
                        try {
                            // total_pages is read from the first row. With total_pages 3, the loop
                            // stops after page 3. If the key is missing, the null result makes the
                            // comparison throw, the catch swallows it, and paging goes on up to
                            // page 5.
                            if (similarList.get(0).getAsInteger("total_pages") <= i) {
                                break;
                            }
                        } catch (Exception ignored) {}
                    }
                    break;
                case 4:
                    //Clear Table
                    WeydGlobals.getAppContext().getContentResolver().
                            delete(VideoContract.VideoEntry.LIST_URI, "video_type = ? ", new String[] { "tv" });
                    // The TV counterpart of the movie refresh: Trakt, TMDb, then airing-today,
                    // notified on TV_NOTIFY_URI.
                    fullVideoList = tmdbFetcher.getTraktTvShows("tv");
                    if (fullVideoList.size() > 0) {
                        ContentValues[] videoArray = new ContentValues[fullVideoList.size()];
                        getApplicationContext().getContentResolver()
                                .bulkInsert(VideoContract.VideoEntry.TV_INSERT_URI,
                                        fullVideoList.toArray(videoArray));
                    }
                    fullVideoList = tmdbFetcher.getTmdbTvShows("tv");
                    if (fullVideoList.size() > 0) {
                        ContentValues[] videoArray = new ContentValues[fullVideoList.size()];
                        getApplicationContext().getContentResolver()
                                .bulkInsert(VideoContract.VideoEntry.TV_INSERT_URI,
                                        fullVideoList.toArray(videoArray));
                    }
                    fullVideoList = tmdbFetcher.getAiringTodayTvShows("tv");
                    if (fullVideoList.size() > 0) {
                        ContentValues[] upcomingArray = new ContentValues[fullVideoList.size()];
                        getApplicationContext().getContentResolver()
                                .bulkInsert(VideoContract.VideoEntry.TV_INSERT_URI,
                                        fullVideoList.toArray(upcomingArray));
                    }
                    //Bump up list to refresh changes
                    getApplicationContext().getContentResolver()
                            .notifyChange(VideoContract.VideoEntry.TV_NOTIFY_URI, null);
                    break;
            }
        } catch (IOException | JSONException ignored) {
            // Only IOException and JSONException are caught here, and any branch that hits one
            // logs this same message.
            Log.e("FetchVideoService", "Error occurred in downloading videos");
        }
    }
}
