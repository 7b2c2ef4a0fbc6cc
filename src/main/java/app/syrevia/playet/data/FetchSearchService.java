/*
 * Runs a TMDb search through TmdbDetailsFetcher and stores the result rows at VideoContract's
 * RESULTS_URI, then notifies observers of that URI. Page 1 clears earlier results through the
 * provider's "searchClear" call. With GetAll set, pages 1 to 5 are fetched in turn until one comes
 * back empty. Otherwise only the page named by NextPage is fetched.
 */
package app.syrevia.playet.data;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class FetchSearchService extends IntentService {

    public FetchSearchService() {
        // The string passed to IntentService names its worker thread.
        super("FetchSearchService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        TmdbDetailsFetcher tmdbFetcher = new TmdbDetailsFetcher(getApplicationContext());
        boolean getAll = false;
        if (intent != null) {
            // GetAll defaults to false, which fetches a single page.
            getAll = intent.getBooleanExtra("GetAll", false);
        }
        if (intent != null && intent.hasExtra("QueryString")) {
            String queryString = intent.getStringExtra("QueryString");
            // A missing NextPage extra counts as page 1, so the request starts a fresh search.
            int page = intent.getIntExtra("NextPage", 1);
            try {
                //Clear table for new search
                if (page == 1) {
                    // The clear depends only on NextPage, so a GetAll request with NextPage above
                    // 1 appends to the existing results.
                    getApplicationContext().getContentResolver()
                            .call(VideoContract.VideoEntry.RESULTS_URI,
                                    "searchClear", null, null);
                }
                if (getAll) {
                    // Get up to 5 pages
                    for (int i = 1; i < 6; i++) {
                        List<ContentValues> searchList = tmdbFetcher.search(queryString, Integer.toString(i));
                        // Break out if we are at end
                        if (searchList.size() == 0) {
                            // An empty page ends the loop, and later page numbers are not
                            // requested.
                            break;
                        }
                        // Save results
                        ContentValues[] tvArray = new ContentValues[searchList.size()];
                        getApplicationContext().getContentResolver().bulkInsert(
                                VideoContract.VideoEntry.RESULTS_URI,
                                searchList.toArray(tvArray)
                        );
                    }
                } else {
                    // An empty result here still reaches bulkInsert as a zero-length array.
                    List<ContentValues> searchList = tmdbFetcher.search(queryString, Integer.toString(page));
                    // Save results
                    ContentValues[] tvArray = new ContentValues[searchList.size()];
                    getApplicationContext().getContentResolver().bulkInsert(
                            VideoContract.VideoEntry.RESULTS_URI,
                            searchList.toArray(tvArray)
                    );
                }
                // Broadcast update
                getApplicationContext().getContentResolver()
                        .notifyChange(VideoContract.VideoEntry.RESULTS_URI, null);
            } catch (IOException | JSONException ignored) {
                // An exception skips the notifyChange call, but pages inserted before the failure
                // stay stored.
                Log.e("FetchSearchService", "Error occurred in downloading videos");
            }
        }
    }
}
