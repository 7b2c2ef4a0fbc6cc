/*
 * Searches for playable links for one video. onHandleIntent reads the video and its details from
 * the intent, loads alternate titles from the library provider and scraper definitions from cached
 * JSON, then starts one thread per scraper. Each scraper thread searches the main title, and may
 * also search the alternates, then saves what it finds. Progress is tracked in WeydGlobals under
 * the intent's queue key: a target count is set first, tryIncrementPending limits how many
 * scrapers start, and each finished scraper calls advanceRequest and decrementPending. When Orion
 * is enabled and opted in, one extra request is counted, and the Orion lookup runs either before
 * or after the scrapers, with delays from preferences.
 */
package app.syrevia.playet.data;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import model.LinkDetails;
import model.VideoItem;
import scrapers.OrionScraper;
import scrapers.ScraperTask;

public class LinkResolveService extends IntentService {
    /**
     * Details of the video being searched, passed to every ScraperTask and OrionScraper; its title
     * and tmdbId are rewritten in onHandleIntent before any scraper starts.
     */
    private LinkDetails videoDetails;
    /**
     * Used only when fetchAllAltTitles is false: if the main title finds nothing, the alternate
     * titles are tried in order until one has results.
     */
    private boolean stopOnFirstFound = false;
    /**
     * When true, every alternate title is searched and saved after the main title, and
     * stopOnFirstFound has no effect.
     */
    private boolean fetchAllAltTitles = false;
    /**
     * Alternate titles read from the AltTitles table. The list is raw, so entries are cast to
     * String where they are used.
     */
    private final List altTitles = new ArrayList<>();
    /**
     * Scraper definitions from loadScrapers. Its length sets the request target, and scrapeFrom
     * and scrapeEntry index into it.
     */
    private JSONArray scraperList;
    /**
     * Key of this request in WeydGlobals' counters; every advance, decrement, pending check and
     * Orion lookup uses it.
     */
    private int queueKey;
    /** Set on the instance that onHandleIntent makes for one intent. */
    private boolean ownRun = false;

    public LinkResolveService() {
        super("LinkResolveService");
    }

    /**
     * Returns an empty array when the scraper_config preference is empty, or when scraper.json
     * can't be read or parsed; in those two failure cases a toast is shown.
     */
    private JSONArray loadScrapers() {
        JSONArray scraperJsonArray = new JSONArray();

        if (WeydGlobals.prefs.getString(getApplicationContext().getString(R.string.scraper_config), "").isEmpty())
            return scraperJsonArray;

        //Gets the scraper config
        String scraperConfigJson = "";
        try {
            scraperConfigJson = Utils.readCacheFile("scraper.json");
        } catch (Exception e) {
            Utils.showToast("Unable to read cached scrapers", Toast.LENGTH_SHORT);
            return scraperJsonArray;
        }
        JSONObject scraperConfig;
        try {
            scraperConfig = new JSONObject(scraperConfigJson);
        } catch (Exception e) {
            Utils.showToast("Scraper JSON is missing or corrupt", Toast.LENGTH_SHORT);
            return scraperJsonArray;
        }

        try {
            // Keys "1" to "10" are read in order, each naming an array of cache files. Each
            // non-empty file is parsed and appended. An exception stops loading but keeps the
            // scrapers already added: a corrupt file under key 3 drops that file and everything
            // after it.
            for (int i = 1; i <= 10; i++) {
                if (!scraperConfig.isNull(Integer.toString(i))) {
                    JSONArray scrapeSubConfig = scraperConfig.getJSONArray(Integer.toString(i));
                    for (int j = 0; j < scrapeSubConfig.length(); j++) {
                        //Gets the scraper json list
                        String scraperJson = Utils.readCacheFile(scrapeSubConfig.getString(j));
                        if (!scraperJson.isEmpty()) {
                            JSONObject scraper = new JSONObject(scraperJson);
                            scraperJsonArray.put(scraper);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        return scraperJsonArray;
    }

    /**
     * Runs a normal search and, if the scraper sets needsFallback, a fallback search, applying the
     * same alternate-title policy to both. With fetchAllAltTitles, every alternate is searched and
     * saved. Otherwise main results are saved, or with stopOnFirstFound the alternates are tried
     * until the first that has results. The queue is advanced and decremented once at the end,
     * whether the search succeeded or threw, which frees the slot that scrapeFrom waits on.
     */
    private void runScraper(JSONObject scraper) {
        try {
            ScraperTask scrap = new ScraperTask(getApplicationContext(), queueKey, scraper, videoDetails, null, null);

            scrap.search();
            if (fetchAllAltTitles) {
                if (scrap.hasResults())
                    scrap.saveResults();

                for (int i = 0; i < altTitles.size(); i++) {
                    scrap.setTitle((String) altTitles.get(i));
                    scrap.search();
                    scrap.saveResults();
                }
            } else {
                if (scrap.hasResults()) {
                    scrap.saveResults();
                } else if (stopOnFirstFound) {
                    for (int i = 0; i < altTitles.size(); i++) {
                        scrap.setTitle((String) altTitles.get(i));
                        scrap.search();
                        if (scrap.hasResults()) {
                            scrap.saveResults();
                            break;
                        }
                    }
                }
            }

            if (scrap.needsFallback) {
                // Reset and switched to fallback before searching, so the hasResults checks below
                // refer to the fallback pass.
                scrap.clearResults();
                scrap.enableFallback();
                scrap.searchFallback();

                if (fetchAllAltTitles) {
                    if (scrap.hasResults())
                        scrap.saveResults();

                    for (int i = 0; i < altTitles.size(); i++) {
                        scrap.setTitle((String) altTitles.get(i));
                        scrap.searchFallback();
                        scrap.saveResults();
                    }
                } else {
                    if (scrap.hasResults()) {
                        scrap.saveResults();
                    } else if (stopOnFirstFound) {
                        for (int i = 0; i < altTitles.size(); i++) {
                            scrap.setTitle((String) altTitles.get(i));
                            scrap.searchFallback();
                            if (scrap.hasResults()) {
                                scrap.saveResults();
                                break;
                            }
                        }
                    }
                }

            }
            // Exactly one advance and one decrement per scraper; the catch below repeats them so a
            // throwing scraper still counts toward the target.
            WeydGlobals.advanceRequest(queueKey);
            WeydGlobals.decrementPending(queueKey);
        } catch (Exception e) {
            WeydGlobals.advanceRequest(queueKey);
            WeydGlobals.decrementPending(queueKey);
        }
    }

    /**
     * Delayed task for immediate mode; the wait comes from the executor it is scheduled on, and
     * then every scraper starts from index 0.
     */
    private void restartScrapeAfterDelay() {
        scrapeFrom(0);
    }

    /**
     * Runs after queueCloseDelay seconds. It fetches and saves Orion results only while the queue
     * is still pending, but always counts the Orion request as advanced.
     */
    private void finishQueueAfterDelay() {
        OrionScraper scrap = new OrionScraper(getApplicationContext(), videoDetails, queueKey);
        if (WeydGlobals.isPending(queueKey)) {
            scrap.fetchResults();
            scrap.saveResults();
        }

        WeydGlobals.advanceRequest(queueKey);
    }

    /**
     * Same steps as finishQueueAfterDelay; used when queueCloseDelay is 0, on the common pool with
     * no wait.
     */
    private void finishQueueImmediately() {
        OrionScraper scrap = new OrionScraper(getApplicationContext(), videoDetails, queueKey);
        if (WeydGlobals.isPending(queueKey)) {
            scrap.fetchResults();
            scrap.saveResults();
        }

        WeydGlobals.advanceRequest(queueKey);
    }

    /**
     * Delayed continuation of scrapeFrom when no slot was free; it resumes at the index that could
     * not start.
     */
    private void resumeScrapeAfterDelay(int startIndex) {
        scrapeFrom(startIndex);
    }

    /**
     * If the entry can't be read as a JSON object, the counters are still advanced and
     * decremented, so the request target stays reachable.
     */
    private void scrapeEntry(int index) {
        try {
            JSONObject scraper = scraperList.getJSONObject(index);
            runScraper(scraper);
        } catch (Exception e) {
            WeydGlobals.advanceRequest(queueKey);
            WeydGlobals.decrementPending(queueKey);
        }
    }

    /**
     * Starts scrapers from startIndex, one new thread each, while tryIncrementPending grants a
     * slot. On the first refusal it schedules itself to resume at that index one second later and
     * stops. For example, if the third call is refused, entries 0 and 1 start now and entry 2 is
     * retried after a second.
     */
    private void scrapeFrom(int startIndex) {
        for (int i = startIndex; i < scraperList.length(); i++) {
            if (!WeydGlobals.tryIncrementPending(queueKey)) {
                int finalI = i;
                CompletableFuture.runAsync(() -> resumeScrapeAfterDelay(finalI), WeydGlobals.delayedExecutor(1, TimeUnit.SECONDS));
                break;
            }

            int finalI1 = i;
            new Thread(() -> scrapeEntry(finalI1)).start();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without scraperQueueKey are dropped without touching any counters.
        if (intent == null || !intent.hasExtra("scraperQueueKey"))
            return;
        // Scraper threads and delayed tasks read this run's fields after this method returns, so
        // each intent runs on an instance of its own and a later intent cannot overwrite them.
        if (!ownRun) {
            LinkResolveService run = new LinkResolveService();
            // The copy gets the application context as its base, so getString, getResources and
            // getContentResolver work on it.
            run.attachBaseContext(getApplicationContext());
            run.ownRun = true;
            run.onHandleIntent(intent);
            return;
        }

        VideoItem video = intent.getParcelableExtra("video");
        // Both options come from preferences, with the resource defaults used when unset.
        stopOnFirstFound = WeydGlobals.prefs.getBoolean(getString(R.string.stop_on_first_found), getResources().getBoolean(R.bool.stop_on_first_found_default));
        fetchAllAltTitles = WeydGlobals.prefs.getBoolean(getString(R.string.fetch_all), getResources().getBoolean(R.bool.fetch_all_default));
        queueKey = intent.getIntExtra("scraperQueueKey", 0);

        videoDetails = intent.getParcelableExtra("video-details");
        // A missing details object, title or video type closes the request at once: it is advanced
        // and decremented as if one scraper finished. The toast in finally is shown even if those
        // calls throw.
        if (videoDetails != null && videoDetails.title != null) {
            if (video == null || video.videoType == null) {
                try {
                    WeydGlobals.advanceRequest(queueKey);
                    WeydGlobals.decrementPending(queueKey);
                } catch (Exception ignored) {
                } finally {
                    Utils.showToast("Unknown error starting scraper", Toast.LENGTH_SHORT);
                }
            } else {
                // Normalized before any scraper reads it: "Café+" becomes "Cafeplus".
                videoDetails.title = videoDetails.title.replace("é", "e");
                videoDetails.title = videoDetails.title.replace("+", "plus");
                // The results are discarded. For Premiumize, the call reloads the cached hoster
                // list when it is missing or expired, so later checks find it loaded.
                if (WeydGlobals.isRealDebridEnabled())
                    RealDebridHelper.isValidHoster("test.local");
                if (WeydGlobals.isPremiumizeEnabled())
                    PremiumizeHelper.isValidHoster("test.local");
                if (WeydGlobals.isAlldebridEnabled())
                    AlldebridHelper.isHosterSupported("test.local");

                // Movies use their own tmdbId; any other type takes video.parentId.
                if (video.videoType.equals("movie"))
                    videoDetails.tmdbId = video.tmdbId;
                else
                    videoDetails.tmdbId = video.parentId;

                // Built after tmdbId is chosen, so the key carries the final id.
                videoDetails.videoKey = VideoDetails.buildKey(videoDetails.videoType, videoDetails.tmdbId);

                Cursor cursor = null;
                try {
                    // Alternate titles for this type and id are appended in cursor order; a failed
                    // query is ignored and leaves the list unchanged.
                    cursor = getContentResolver().query(LibraryContract.AltTitles.CONTENT_URI, null,
                            "altvideoType = ?  AND altTmdbId = ? ",
                            new String[]{videoDetails.videoType, videoDetails.tmdbId}, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            while (!cursor.isAfterLast()) {
                                altTitles.add(cursor.getString(cursor.getColumnIndex("altTitle")));
                                cursor.moveToNext();
                            }
                        }

                        if (!cursor.isClosed())
                            cursor.close();
                    }
                } catch (Exception ignored) {
                }

                scraperList = loadScrapers();

                // Plain scraper path when Orion is disabled or not opted in. The target is the
                // scraper count; a count of zero completes the request at once, and scrapeFrom(0)
                // then starts nothing.
                if (!WeydGlobals.isOrionEnabled() || !WeydGlobals.prefs.getBoolean(getString(R.string.orion_opt), getResources().getBoolean(R.bool.orion_opt_default))) {
                    WeydGlobals.setRequestTarget(queueKey, scraperList.length());
                    if (scraperList.length() == 0)
                        WeydGlobals.completeRequest(queueKey);
                    scrapeFrom(0);
                } else {
                    // one extra request for Orion
                    int requestTarget = scraperList.length() + 1;
                    // With 4 scrapers the target is 5, and the Orion lookup accounts for the fifth
                    // advance.
                    WeydGlobals.setRequestTarget(queueKey, requestTarget);

                    boolean isImmediate = WeydGlobals.prefs.getBoolean(getString(R.string.immediate), getResources().getBoolean(R.bool.immediate_default));

                    // Both delays are in seconds, as they are passed with TimeUnit.SECONDS.
                    int queueCloseDelay = WeydGlobals.prefs.getInt(getString(R.string.results_delay), getResources().getInteger(R.integer.results_delay_default));
                    int immediateDelay = WeydGlobals.prefs.getInt(getString(R.string.immediate_delay), getResources().getInteger(R.integer.immediate_delay_default));

                    // no delay when Orion is the only request
                    if (requestTarget == 1)
                        queueCloseDelay = 0;

                    // Immediate mode runs the Orion lookup on this thread first, then starts the
                    // scrapers; with immediateDelay 3 they start 3 seconds later.
                    if (isImmediate) {
                        OrionScraper scrap = new OrionScraper(getApplicationContext(), videoDetails, queueKey);
                        if (WeydGlobals.isPending(queueKey)) {
                            scrap.fetchResults();
                            scrap.saveResults();
                        }

                        // Counted even when the queue was no longer pending and nothing was
                        // fetched.
                        WeydGlobals.advanceRequest(queueKey);

                        // start the scrapers, after the configured delay if any
                        if (immediateDelay > 0) {
                            // The method reference holds this instance, whose fields the delayed
                            // task reads.
                            CompletableFuture.runAsync(this::restartScrapeAfterDelay, WeydGlobals.delayedExecutor(immediateDelay, TimeUnit.SECONDS));
                        } else {
                            scrapeFrom(0);
                        }
                    } else {
                        // start the scrapers, then finish the Orion request
                        scrapeFrom(0);
                        // The Orion lookup waits queueCloseDelay seconds after the scrapers start.
                        // The delay was set to 0 when there are no scrapers, so Orion then runs
                        // without waiting.
                        if (queueCloseDelay > 0) {
                            CompletableFuture.runAsync(this::finishQueueAfterDelay, WeydGlobals.delayedExecutor(queueCloseDelay, TimeUnit.SECONDS));
                        } else {
                            CompletableFuture.runAsync(this::finishQueueImmediately);
                        }
                    }
                }
            }
        } else {
            try {
                WeydGlobals.advanceRequest(queueKey);
                WeydGlobals.decrementPending(queueKey);
            } catch (Exception ignored) {
            } finally {
                Utils.showToast("Unknown error starting scraper", Toast.LENGTH_SHORT);
            }
        }
    }
}
