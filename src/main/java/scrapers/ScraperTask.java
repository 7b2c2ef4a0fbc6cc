/*
 * Fills a scraper config's search URL with the title, fetches the page, and turns each match of
 * the results pattern into a links-table row, kept in results until saveResults. The calls go in
 * order: search, then enableFallback and searchFallback when needsFallback is set. found stays set
 * across searches, so once any search has found links, no fallback is asked for. The static save,
 * link and quality are shared with OrionScraper. save is synchronized, so parallel scrapers of one
 * request check and mark seen links one at a time.
 */
package scrapers;

import android.content.ContentValues;
import android.content.Context;
import android.text.Html;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.data.LinkContract;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.LinkDetails;

import org.json.JSONObject;

/**
 * Runs one scraper of the scraper script for one title. A scraper config is
 * {"name": source shown with its links,
 *  "search": {"movie": URL, "tv": URL}, "fallback": {"movie": URL, "tv": URL} (optional),
 *  "results": a regular expression matched over the page, one match per link, with the named
 *             groups name, size ("1.4 GB" or bytes) and hash (a torrent) or url (a direct link)}.
 * URLs take {title}, {year}, {season}, {episode} (two digits) and {imdb}. The fallback search
 * runs when no search of the title found anything.
 */
public class ScraperTask {
    /**
     * Matches a leading number, with optional commas, and an optional unit such as KB, MiB or GB,
     * ignoring case.
     */
    private static final Pattern SIZE = Pattern.compile("([\\d.,]+)\\s*([KMGT]?i?B)?", Pattern.CASE_INSENSITIVE);
    private final Context context;
    private final int queueKey;
    private final JSONObject config;
    private final LinkDetails details;
    private String title;
    private final String year;
    /**
     * When set, search reads the fallback URLs instead of the search URLs.
     */
    private boolean fallback = false;
    /**
     * Becomes true once any search of this task has found a link, and never goes back to false.
     */
    private boolean found = false;
    private final List<ContentValues> results = new ArrayList<>();

    /** Set after a search when the config has a fallback and no search has found anything. */
    public boolean needsFallback = false;

    /**
     * @param title The title to search, or null for the details' title
     * @param year The year to search, or null for the details' year
     */
    public ScraperTask(Context context, int queueKey, JSONObject config, LinkDetails details, String title, String year) {
        this.context = context;
        this.queueKey = queueKey;
        this.config = config;
        this.details = details;
        this.title = title != null ? title : details.title;
        this.year = year != null ? year : details.year;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void enableFallback() {
        fallback = true;
    }

    /**
     * Does nothing until enableFallback has been called.
     */
    public void searchFallback() {
        if (fallback) search();
    }

    /** Searches the title; the links found replace the previous ones. */
    public void search() {
        // Clearing first means a search that finds nothing, or fails, leaves none of the previous
        // search's links.
        results.clear();
        JSONObject urls = config.optJSONObject(fallback ? "fallback" : "search");
        String type = "movie".equals(details.videoType) ? "movie" : "tv";
        // No request is made when the type has no URL, or when the request is no longer pending,
        // for example after stop on first found closed it.
        if (urls != null && !urls.optString(type).isEmpty() && WeydGlobals.isPending(queueKey)) {
            try {
                // Every placeholder value is URL-encoded, and a null value becomes empty. Season
                // and episode are padded, so 3 gives 03 while 12 stays 12.
                JSONObject page = new JSONObject(Utils.httpGet(urls.getString(type)
                        .replace("{title}", encode(title)).replace("{year}", encode(year))
                        .replace("{season}", encode(twoDigits(details.season))).replace("{episode}", encode(twoDigits(details.episode)))
                        .replace("{imdb}", encode(details.imdbId))));
                Matcher m = Pattern.compile(config.getString("results")).matcher(page.getString("res"));
                // A pattern with a hash group yields torrents; otherwise its matches are read
                // through the url group.
                boolean torrent = config.getString("results").contains("?<hash>");
                // An unsuccessful fetch yields no links. A named group that the pattern lacks
                // throws and ends the loop, and the links added before it are kept.
                while (page.getBoolean("success") && m.find()) {
                    // HTML entities in the name are decoded before quality is read from it.
                    String name = Html.fromHtml(m.group("name"), Html.FROM_HTML_MODE_LEGACY).toString().trim();
                    results.add(link(queueKey, details.videoKey, name, config.optString("name"), quality(name), size(m.group("size")),
                            torrent ? m.group("hash").toLowerCase(Locale.ROOT) : "", torrent ? "" : Html.fromHtml(m.group("url"), Html.FROM_HTML_MODE_LEGACY).toString()));
                }
            } catch (Exception ignored) {
            }
        }
        found |= !results.isEmpty();
        JSONObject fallbackUrls = config.optJSONObject("fallback");
        // Recomputed after every search, fallback searches included.
        needsFallback = fallbackUrls != null && !fallbackUrls.optString(type).isEmpty() && !found;
    }

    public boolean hasResults() {
        return !results.isEmpty();
    }

    public void clearResults() {
        results.clear();
    }

    /** Saves the links not yet saved for this request, while the request is still pending. */
    public void saveResults() {
        save(context, queueKey, results);
    }

    /**
     * Inserts the links of a request that it has not seen yet, unless it is no longer pending.
     * With "stop on first found", the first links saved close the request.
     */
    static synchronized void save(Context context, int queueKey, List<ContentValues> links) {
        // A link is kept only while the request is pending and markValueSeen returns false for its
        // id. The id is the hash for a torrent (linkType 1) and the URL otherwise.
        List<ContentValues> fresh = new ArrayList<>();
        for (ContentValues v : links) {
            String id = v.getAsInteger("linkType") == 1 ? v.getAsString("hash") : v.getAsString("url");
            if (WeydGlobals.isPending(queueKey) && !WeydGlobals.markValueSeen(queueKey, id)) fresh.add(v);
        }
        // With nothing fresh there is no insert, and the request is not completed.
        if (fresh.isEmpty()) return;
        context.getContentResolver().bulkInsert(LinkContract.Links.CONTENT_URI, fresh.toArray(new ContentValues[0]));
        // With the setting on, any batch that contains a fresh link completes the request.
        if (WeydGlobals.prefs.getBoolean(context.getString(R.string.stop_on_first_found), context.getResources().getBoolean(R.bool.stop_on_first_found_default)))
            WeydGlobals.completeRequest(queueKey);
    }

    /** One row of the links table; a link with a hash is a torrent. */
    static ContentValues link(int queueKey, String videoKey, String name, String source, String quality, long size, String hash, String url) {
        ContentValues v = new ContentValues();
        v.put("queueKey", queueKey);
        v.put("videoKey", videoKey);
        v.put("fileName", name);
        v.put("source", source);
        v.put("quality", quality);
        v.put("size", size);
        // linkType 1 marks a torrent and 2 a direct link. A torrent's url is built from its hash,
        // so the url passed in is ignored.
        v.put("linkType", hash.isEmpty() ? 2 : 1);
        v.put("hash", hash);
        v.put("url", hash.isEmpty() ? url : "magnet:?xt=urn:btih:" + hash);
        return v;
    }

    /** The quality named in a release name: 4K, 1080p, 720p, SD or Unknown. */
    static String quality(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        // The checks run from best to worst, so a name with both 2160p and 1080p gives 4K. \b
        // needs a non-word character, so "Movie.2019.1080p.WEB" gives 1080p but "Movie_1080p"
        // gives Unknown.
        if (n.matches(".*\\b(2160p|4k|uhd)\\b.*")) return "4K";
        if (n.matches(".*\\b1080[pi]\\b.*")) return "1080p";
        if (n.matches(".*\\b720p\\b.*")) return "720p";
        if (n.matches(".*\\b(480p|576p|360p|dvdrip|sdtv)\\b.*")) return "SD";
        return "Unknown";
    }

    /** A size such as "1.4 GB", "700 MiB" or a byte count, in hundredths of a MB. */
    private static long size(String text) {
        Matcher m = SIZE.matcher(text == null ? "" : text.trim());
        // Text that does not begin with a digit, or null, gives 0.
        if (!m.lookingAt()) return 0;
        double n = Double.parseDouble(m.group(1).replace(",", ""));
        String unit = m.group(2) == null ? "B" : m.group(2).toUpperCase(Locale.ROOT);
        int power = "BKMGT".indexOf(unit.charAt(0));
        // "1.4 GB" has power 3: 1.4 × 1024³ / 1024 / 1024 × 100 = 143360. "700 MiB" gives 70000.
        // "2048" has no unit and counts as bytes, giving 0.195, which the cast truncates to 0.
        return (long) (n * Math.pow(1024, power) / 1024 / 1024 * 100);
    }

    private static String twoDigits(String n) {
        // Pads only one-character values, so "7" becomes "07"; null and longer values pass through
        // unchanged.
        return n == null || n.length() != 1 ? n : "0" + n;
    }

    /**
     * Null becomes empty, so a missing imdb id or year leaves its placeholder blank.
     */
    private static String encode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
