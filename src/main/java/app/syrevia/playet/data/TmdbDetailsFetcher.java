package app.syrevia.playet.data;

import android.content.ContentValues;
import android.content.Context;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads title details from the TMDB API v3 into the tv and movie tables, and for shows their
 * seasons and episodes. An id that fails to load is skipped.
 */
public class TmdbDetailsFetcher {
    private static final String API = "https://api.themoviedb.org/3/";
    private static final String IMAGES = "https://image.tmdb.org/t/p/";
    private final Context context;
    private final String apiKey;

    public TmdbDetailsFetcher(Context context) {
        this.context = context;
        this.apiKey = context.getString(R.string.tmdb_api_key);
    }

    /** Details only (the calendar needs no episodes). type is "tv" or "movie". */
    public void cacheDetails(List<String> tmdbIds, String type) {
        store(tmdbIds, type, false);
    }

    /** Details, and for shows every season and episode. type is "tv" or "movie". */
    public void fetchDetails(List<String> tmdbIds, String type) {
        store(tmdbIds, type, true);
    }

    /** Reloads the seasons and episodes of one show. */
    void fetchEpisodes(String tvId) throws Exception {
        storeSeasons(tvId, get("tv/" + tvId, ""));
    }

    private JSONObject get(String path, String params) throws Exception {
        JSONObject reply = new JSONObject(Utils.httpGet(API + path + "?api_key=" + apiKey + "&language=en-US" + params));
        if (!reply.getBoolean("success")) {
            throw new IOException("TMDb " + path + " failed");
        }
        return new JSONObject(reply.getString("res"));
    }

    private static String image(JSONObject o, String key, String size) {
        String path = o.optString(key, "");
        return path.isEmpty() || path.equals("null") ? "" : IMAGES + size + path;
    }

    private void store(List<String> tmdbIds, String type, boolean withEpisodes) {
        boolean tv = type.equals("tv");
        for (String id : new LinkedHashSet<>(tmdbIds)) {
            try {
                JSONObject d = get(type + "/" + id, tv ? "&append_to_response=external_ids,content_ratings" : "&append_to_response=release_dates");
                ContentValues v = new ContentValues();
                v.put("video_id", id);
                v.put("title", d.optString(tv ? "name" : "title"));
                v.put("description", d.optString("overview"));
                v.put("card_image", image(d, "poster_path", "w342"));
                v.put("background_image", image(d, "backdrop_path", "w1280"));
                String released = d.isNull(tv ? "first_air_date" : "release_date") ? "" : d.optString(tv ? "first_air_date" : "release_date");
                v.put("release_date", released);
                v.put("year", released.length() >= 4 ? released.substring(0, 4) : "");
                JSONArray runTimes = d.optJSONArray("episode_run_time");
                v.put("runtime", tv ? (runTimes != null ? runTimes.optInt(0) : 0) : d.optInt("runtime"));
                v.put("rating", d.optDouble("vote_average", 0));
                v.put("status", d.optString("status"));
                List<String> genres = new ArrayList<>();
                JSONArray g = d.optJSONArray("genres");
                for (int i = 0; g != null && i < g.length(); i++) {
                    genres.add(g.getJSONObject(i).optString("name"));
                }
                v.put("genre", String.join(", ", genres));
                String certification = "";
                JSONArray ratings = d.optJSONObject(tv ? "content_ratings" : "release_dates") != null
                        ? d.getJSONObject(tv ? "content_ratings" : "release_dates").optJSONArray("results") : null;
                for (int i = 0; ratings != null && i < ratings.length(); i++) {
                    JSONObject r = ratings.getJSONObject(i);
                    if (r.optString("iso_3166_1").equals("US")) {
                        certification = tv ? r.optString("rating")
                                : r.getJSONArray("release_dates").getJSONObject(0).optString("certification");
                    }
                }
                v.put("certification", certification);
                if (tv) {
                    JSONObject ext = d.optJSONObject("external_ids");
                    v.put("imdb_id", ext != null ? ext.optString("imdb_id") : "");
                    v.put("total_seasons", d.optInt("number_of_seasons"));
                    v.put("total_episodes_aired", d.optInt("number_of_episodes"));
                } else {
                    v.put("imdb_id", d.optString("imdb_id"));
                }
                context.getContentResolver().insert(tv ? LibraryContract.EpisodesUri.TV_SHOWS_URI : LibraryContract.EpisodesUri.MOVIES_URI, v);
                if (tv && withEpisodes) {
                    storeSeasons(id, d);
                }
                // A new row starts with no counts; they come from the local watch history.
                if (tv) {
                    WatchDataRefresher.refreshShow(id);
                } else {
                    WatchDataRefresher.refreshMovie(id);
                }
            } catch (Exception ignored) {}
        }
    }

    /** Writes the seasons listed in a show's details and the episodes of each season. */
    private void storeSeasons(String tvId, JSONObject show) throws Exception {
        JSONArray seasons = show.getJSONArray("seasons");
        List<ContentValues> seasonRows = new ArrayList<>();
        List<ContentValues> episodeRows = new ArrayList<>();
        for (int i = 0; i < seasons.length(); i++) {
            JSONObject s = seasons.getJSONObject(i);
            int number = s.getInt("season_number");
            ContentValues v = new ContentValues();
            v.put("parent_id", tvId);
            v.put("season_number", number);
            v.put("title", s.optString("name"));
            v.put("description", s.optString("overview"));
            v.put("card_image", image(s, "poster_path", "w342"));
            v.put("air_date", s.optString("air_date"));
            v.put("total_episodes_aired", s.optInt("episode_count"));
            seasonRows.add(v);
            JSONArray episodes = get("tv/" + tvId + "/season/" + number, "").getJSONArray("episodes");
            for (int j = 0; j < episodes.length(); j++) {
                JSONObject e = episodes.getJSONObject(j);
                ContentValues ev = new ContentValues();
                ev.put("video_id", e.optString("id"));
                ev.put("parent_id", tvId);
                ev.put("season_number", number);
                ev.put("episode_number", e.getInt("episode_number"));
                ev.put("title", e.optString("name"));
                ev.put("description", e.optString("overview"));
                ev.put("card_image", image(e, "still_path", "w300"));
                String airDate = e.optString("air_date", "");
                ev.put("air_date", airDate.equals("null") ? "" : airDate);
                ev.put("runtime", e.optInt("runtime"));
                episodeRows.add(ev);
            }
        }
        context.getContentResolver().bulkInsert(LibraryContract.EpisodesUri.SEASONS_URI, seasonRows.toArray(new ContentValues[0]));
        context.getContentResolver().bulkInsert(LibraryContract.EpisodesUri.EPISODES_URI, episodeRows.toArray(new ContentValues[0]));
    }
}
