/*
 * Builds one Orion stream-retrieve request for the title in details, posts it, and turns each
 * returned stream into a links-table row through ScraperTask.link. The rows stay in a list until
 * saveResults hands them to ScraperTask.save. fetchResults blocks on the network and must run
 * before saveResults. The rows carry the same queueKey as the scraper script's links, so save
 * drops a hash or URL already seen for that request by any source.
 */
package scrapers;

import android.content.ContentValues;
import android.content.Context;

import app.syrevia.playet.Utils;
import app.syrevia.playet.data.OrionHelper;

import java.util.ArrayList;
import java.util.List;

import model.LinkDetails;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds links for one title on Orion (api.orionoid.com, stream retrieve by TMDb and IMDb id) with
 * the account's token, and saves them with the scrapers' links.
 */
public class OrionScraper {
    private final Context context;
    private final LinkDetails details;
    private final int queueKey;
    private final List<ContentValues> results = new ArrayList<>();

    public OrionScraper(Context context, LinkDetails details, int queueKey) {
        this.context = context;
        this.details = details;
        this.queueKey = queueKey;
    }

    /** Orion's video quality as the app names it: 4K, 1080p, 720p, SD or Unknown (screeners and cams). */
    private static String quality(String q) {
        // hd4k gives 4K, and hd1080 gives 1080p because substring drops the "hd". Any other value
        // gives Unknown, including the empty string that optString returns when quality is
        // missing.
        if (q.matches("hd[2-8]k")) return "4K";
        if (q.equals("hd1080") || q.equals("hd720")) return q.substring(2) + "p";
        return q.equals("sd") ? "SD" : "Unknown";
    }

    /** Fetches the streams; on any failure there are none. */
    public void fetchResults() {
        try {
            boolean movie = "movie".equals(details.videoType);
            JSONObject request = new JSONObject().put("mode", "stream").put("action", "retrieve")
                    .put("token", OrionHelper.getToken()).put("type", movie ? "movie" : "show")
                    .put("idtmdb", details.tmdbId).put("limitcount", 50).put("streamtype", "torrent,hoster");
            if (details.imdbId != null && !details.imdbId.isEmpty()) request.put("idimdb", details.imdbId);
            // A show is asked for one episode, while a movie sends no season or episode.
            if (!movie) request.put("numberseason", details.season).put("numberepisode", details.episode);
            JSONObject reply = new JSONObject(Utils.httpPost("https://api.orionoid.com", request.toString()));
            // The HTTP helper's reply carries the response body as a string under res, and the
            // streams list sits under data inside that body.
            JSONArray streams = new JSONObject(reply.getString("res")).getJSONObject("data").getJSONArray("streams");
            for (int i = 0; i < streams.length(); i++) {
                JSONObject s = streams.getJSONObject(i), file = s.getJSONObject("file");
                boolean torrent = s.getJSONObject("stream").getString("type").equals("torrent");
                // Size is bytes scaled to hundredths of a MB: 1073741824 × 100 / 1024 / 1024 gives
                // 102400. A torrent's lower-cased hash makes link build a magnet URL. A malformed
                // stream throws and ends the loop, and the streams added before it are kept.
                results.add(ScraperTask.link(queueKey, details.videoKey, file.getString("name"), "Orion",
                        quality(s.getJSONObject("video").optString("quality")), file.optLong("size") * 100 / 1024 / 1024,
                        torrent ? file.getString("hash").toLowerCase() : "", s.getJSONArray("links").getString(0)));
            }
        } catch (Exception ignored) {
        }
    }

    public void saveResults() {
        ScraperTask.save(context, queueKey, results);
    }
}
