/*
 * Fetches title, season, episode, list and search data from TMDb, and list pages from Trakt,
 * turning each reply into ContentValues rows. Every HTTP reply is a wrapper with a success flag
 * and the body as a string in res; get unwraps it and throws IOException when success is false.
 * store writes details through the content resolver to the tv or movie tables, then has
 * WatchDataRefresher recompute that row's counts. storeSeasons writes seasons and episodes in two
 * bulk inserts. The list, search and similar methods only return rows for the caller to write,
 * except that getSimilar clears the old rows first.
 */
package app.syrevia.playet.data;

import android.content.ContentValues;
import android.content.Context;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads title details from the TMDB API v3 into the tv and movie tables, and for shows their
 * seasons and episodes. An id that fails to load is skipped.
 */
public class TmdbDetailsFetcher {
    private static final String API = "https://api.themoviedb.org/3/";
    private static final String IMAGES = "https://image.tmdb.org/t/p/";
    private static final String TRAKT = "https://api.trakt.tv/";
    private final Context context;
    /**
     * Read from resources once per instance and appended to every TMDb URL. Trakt requests send
     * their client id in headers instead.
     */
    private final String apiKey;

    public TmdbDetailsFetcher(Context context) {
        this.context = context;
        this.apiKey = context.getString(R.string.tmdb_api_key);
    }

    /** Details only (the calendar needs no episodes). type is "tv" or "movie". */
    public void cacheDetails(List<String> tmdbIds, String type) {
        // Shares store with fetchDetails. The flag only gates storeSeasons, so shows still get
        // their details row and the watch refresh.
        store(tmdbIds, type, false);
    }

    /** Details, and for shows every season and episode. type is "tv" or "movie". */
    public void fetchDetails(List<String> tmdbIds, String type) {
        store(tmdbIds, type, true);
    }

    /** Reloads the seasons and episodes of one show. */
    void fetchEpisodes(String tvId) throws Exception {
        // Passes the plain show reply, with no append_to_response, because storeSeasons only needs
        // its seasons array. Unlike store, any failure here reaches the caller.
        storeSeasons(tvId, get("tv/" + tvId, ""));
    }

    /**
     * One page of a TMDb search for shows, movies and people, as rows of the search results
     * (people have video_type "actor").
     * @return The rows, none past the last page
     */
    public List<ContentValues> search(String query, String page) throws IOException, org.json.JSONException {
        // The query is URL-encoded as UTF-8. page is inserted as given.
        JSONObject reply = new JSONObject(Utils.httpGet(API + "search/multi?api_key=" + apiKey + "&language=en-US&page="
                + page + "&query=" + URLEncoder.encode(query, "UTF-8")));
        if (!reply.getBoolean("success")) {
            throw new IOException("TMDb search failed");
        }
        // res holds the TMDb body as a JSON string, so it is parsed a second time.
        JSONObject d = new JSONObject(reply.getString("res"));
        JSONArray results = d.getJSONArray("results");
        List<ContentValues> rows = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            JSONObject o = results.getJSONObject(i);
            // media_type is required. Each result becomes a tv, movie or actor row.
            String type = o.getString("media_type");
            boolean person = type.equals("person");
            // card reads "name" for every type except "movie", so people get their name. Their
            // card_image from poster_path is then overwritten with the profile image.
            ContentValues v = card(o, person ? "actor" : type);
            if (person) {
                v.put("card_image", image(o, "profile_path", "w342"));
            }
            // Every row repeats the page number and the total page count, so a reader of any row
            // can tell whether another page exists.
            v.put("page_no", d.getInt("page"));
            v.put("total_pages", d.getInt("total_pages"));
            rows.add(v);
        }
        return rows;
    }

    private JSONObject get(String path, String params) throws Exception {
        // params are appended raw after the language, so each one must start with '&'.
        JSONObject reply = new JSONObject(Utils.httpGet(API + path + "?api_key=" + apiKey + "&language=en-US" + params));
        if (!reply.getBoolean("success")) {
            throw new IOException("TMDb " + path + " failed");
        }
        return new JSONObject(reply.getString("res"));
    }

    /** One TMDb API reply: path under the API root, params as "&key=value". */
    public JSONObject fetch(String path, String params) throws Exception {
        return get(path, params);
    }

    /** The full image URL of a path field of o, "" when it has none. */
    public static String imageUrl(JSONObject o, String key, String size) {
        return image(o, key, size);
    }

    /**
     * One page of the titles like a show or movie, as result rows tagged category_no -4 with the
     * title's id in dvd_release_date (the details screen's similar row). endCount 1 asks TMDb for
     * recommendations, 2 for similar titles. Page 1 first drops the title's earlier rows.
     */
    public List<ContentValues> getSimilar(String videoType, String tmdbId, int page, int endCount) {
        List<ContentValues> rows = new ArrayList<>();
        try {
            // Any endCount other than 1 uses the similar endpoint.
            JSONObject d = get(videoType + "/" + tmdbId + (endCount == 1 ? "/recommendations" : "/similar"), "&page=" + page);
            // Runs only after the page-1 request succeeded, so a failed request leaves the earlier
            // rows in place. Later pages only append.
            if (page == 1) {
                context.getContentResolver().delete(VideoContract.VideoEntry.RESULTS_URI,
                        "category_no = ? AND video_type = ? AND dvd_release_date = ?", new String[]{"-4", videoType, tmdbId});
            }
            JSONArray results = d.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                ContentValues v = card(results.getJSONObject(i), videoType);
                v.put("category", endCount == 1 ? "Recommended" : "Similar");
                v.put("category_no", -4);
                v.put("page_no", page);
                v.put("total_pages", d.getInt("total_pages"));
                // The parent title's id goes in dvd_release_date, which the page-1 delete above
                // and PlayetProvider's searchClear both key on.
                v.put("dvd_release_date", tmdbId);
                rows.add(v);
            }
        } catch (Exception ignored) {}
        return rows;
    }

    /**
     * The home lists of each video type, in row order (list n is written as category_no n): Trakt
     * trending and popular, TMDb popular and top rated, then upcoming movies or shows airing today.
     */
    private static final String[][] MOVIE_LISTS = {{"trakt/trending", "Trending on Trakt"},
            {"trakt/popular", "Popular on Trakt"}, {"popular", "Popular"}, {"top_rated", "Top Rated"}, {"upcoming", "Upcoming"}};
    /**
     * TV shares the first four entries with movies and differs only in list 5. Index n - 1 of
     * either array is list n.
     */
    private static final String[][] TV_LISTS = {MOVIE_LISTS[0], MOVIE_LISTS[1], MOVIE_LISTS[2], MOVIE_LISTS[3],
            {"airing_today", "Airing Today"}};

    public List<ContentValues> getTraktMovies(String type) throws IOException, JSONException {
        // Lists 1 and 2, the two Trakt lists, loaded in one call.
        return lists(type, 1, 2);
    }

    public List<ContentValues> getTmdbMovies(String type) throws IOException, JSONException {
        // Lists 3 and 4: TMDb popular and top rated.
        return lists(type, 3, 4);
    }

    public List<ContentValues> getUpcomingMovies(String type) throws IOException, JSONException {
        return lists(type, 5, 5);
    }

    /**
     * Uses the same list numbers as the movie getters; only the type argument picks the array, so
     * these differ from them only by the type the caller passes.
     */
    public List<ContentValues> getTraktTvShows(String type) throws IOException, JSONException {
        return lists(type, 1, 2);
    }

    public List<ContentValues> getTmdbTvShows(String type) throws IOException, JSONException {
        return lists(type, 3, 4);
    }

    public List<ContentValues> getAiringTodayTvShows(String type) throws IOException, JSONException {
        return lists(type, 5, 5);
    }

    /** Page nextPage of home list number categoryNumber, as rows of the row category at place categoryOrder. */
    public List<ContentValues> getMoreTvShows(String category, int categoryNumber, String nextPage, int categoryOrder) throws IOException, JSONException {
        // categoryNumber picks the list source, while categoryOrder is written as category_no, so
        // a list can appear at a row other than its own number.
        return listPage("tv", categoryNumber, category, categoryOrder, nextPage);
    }

    public List<ContentValues> getMoreMovies(String category, int categoryNumber, String nextPage, int categoryOrder) throws IOException, JSONException {
        return listPage("movie", categoryNumber, category, categoryOrder, nextPage);
    }

    /** The first pages of home lists from to to. A list that fails to load throws. */
    private List<ContentValues> lists(String type, int from, int to) throws IOException, JSONException {
        List<ContentValues> rows = new ArrayList<>();
        for (int n = from; n <= to; n++) {
            // Each list's number becomes its category_no and its array label becomes its category.
            // For example, lists(type, 3, 4) loads "Popular" as 3 and "Top Rated" as 4, always
            // from page "1". Any type other than "movie" reads TV_LISTS.
            rows.addAll(listPage(type, n, (type.equals("movie") ? MOVIE_LISTS : TV_LISTS)[n - 1][1], n, "1"));
        }
        return rows;
    }

    /**
     * One page of a home list as rows of the list table. Trakt lists give ids only, so each title's
     * card comes from its TMDb details; a title without them is skipped.
     */
    private List<ContentValues> listPage(String type, int list, String category, int categoryNo, String page) throws IOException, JSONException {
        // list is 1-based; a value outside 1 to 5 throws ArrayIndexOutOfBoundsException.
        String source = (type.equals("movie") ? MOVIE_LISTS : TV_LISTS)[list - 1][0];
        boolean trakt = source.startsWith("trakt/"), movie = type.equals("movie");
        // Trakt paths drop the 6-character "trakt/" prefix, so movie "trakt/trending" becomes
        // movies/trending. Trakt calls go through Utils.nativeRequest with the API headers as a
        // JSON string, and TMDb calls go through httpGet with the key in the query.
        JSONObject reply = new JSONObject(trakt
                ? Utils.nativeRequest("GET", TRAKT + (movie ? "movies/" : "shows/") + source.substring(6) + "?limit=20&page=" + page,
                        new JSONObject().put("Content-Type", "application/json").put("trakt-api-version", "2")
                                .put("trakt-api-key", context.getString(R.string.trakt_client_id)).toString(), null)
                : Utils.httpGet(API + type + "/" + source + "?api_key=" + apiKey + "&language=en-US&page=" + page));
        if (!reply.getBoolean("success")) {
            throw new IOException("List " + source + " failed");
        }
        // page must be an integer string. A non-numeric value throws NumberFormatException only
        // after the request has been made.
        int pageNo = Integer.parseInt(page), totalPages;
        JSONArray items;
        if (trakt) {
            items = new JSONArray(reply.getString("res"));
            // Trakt bodies give no page count, so a full page of 20 implies one more page. For
            // example, page 3 with 20 items gives a total of 4, and page 3 with 7 items gives 3.
            totalPages = items.length() < 20 ? pageNo : pageNo + 1;
        } else {
            JSONObject d = new JSONObject(reply.getString("res"));
            items = d.getJSONArray("results");
            totalPages = d.getInt("total_pages");
        }
        List<ContentValues> rows = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            if (trakt) {
                // Trending entries wrap the title; popular ones are the title.
                JSONObject title = o.optJSONObject(movie ? "movie" : "show");
                try {
                    // Each Trakt entry costs one TMDb details request, whose reply then feeds card
                    // like a list result. A missing tmdb id or a failed load skips just that
                    // title.
                    o = get(type + "/" + (title != null ? title : o).getJSONObject("ids").getLong("tmdb"), "");
                } catch (Exception e) {
                    continue;
                }
            }
            // For TMDb lists, a result without an id makes card throw, which aborts the whole
            // page.
            ContentValues v = card(o, type);
            v.put("category", category);
            v.put("category_no", categoryNo);
            v.put("page_no", pageNo);
            v.put("total_pages", totalPages);
            rows.add(v);
        }
        return rows;
    }

    /**
     * A title of a TMDb reply as a card row: id, type, title, overview, poster, backdrop, release
     * date and rating. A movie ("movie") reads its title and release date, any other type a
     * show's name and first air date.
     */
    public static ContentValues card(JSONObject o, String type) throws JSONException {
        boolean movie = type.equals("movie");
        ContentValues v = new ContentValues();
        // getString makes id mandatory, and the JSONException goes to the caller.
        v.put("video_id", o.getString("id"));
        v.put("video_type", type);
        v.put("title", o.optString(movie ? "title" : "name"));
        v.put("description", o.optString("overview"));
        v.put("card_image", image(o, "poster_path", "w342"));
        v.put("background_image", image(o, "backdrop_path", "w1280"));
        v.put("release_date", o.optString(movie ? "release_date" : "first_air_date"));
        // A missing vote_average stores 0.
        v.put("rating", o.optDouble("vote_average", 0));
        return v;
    }

    private static String image(JSONObject o, String key, String size) {
        // optString turns a JSON null into "null", hence the extra check. Empty and null paths
        // both give "" instead of a broken URL. For example, "/abc.jpg" at w342 becomes IMAGES +
        // "w342/abc.jpg".
        String path = o.optString(key, "");
        return path.isEmpty() || path.equals("null") ? "" : IMAGES + size + path;
    }

    private void store(List<String> tmdbIds, String type, boolean withEpisodes) {
        boolean tv = type.equals("tv");
        // LinkedHashSet drops duplicate ids but keeps their order, so each title is fetched once.
        for (String id : new LinkedHashSet<>(tmdbIds)) {
            try {
                // Shows append external_ids and content_ratings for the IMDb id and rating; movies
                // append release_dates for the certification.
                JSONObject d = get(type + "/" + id, tv ? "&append_to_response=external_ids,content_ratings" : "&append_to_response=release_dates");
                ContentValues v = new ContentValues();
                v.put("video_id", id);
                v.put("title", d.optString(tv ? "name" : "title"));
                v.put("description", d.optString("overview"));
                v.put("card_image", image(d, "poster_path", "w342"));
                v.put("background_image", image(d, "backdrop_path", "w1280"));
                // isNull covers both a missing key and a JSON null, which optString would turn
                // into "null".
                String released = d.isNull(tv ? "first_air_date" : "release_date") ? "" : d.optString(tv ? "first_air_date" : "release_date");
                v.put("release_date", released);
                // year is the first four characters; for example, "2019-05-24" gives "2019".
                // Shorter values give "".
                v.put("year", released.length() >= 4 ? released.substring(0, 4) : "");
                JSONArray runTimes = d.optJSONArray("episode_run_time");
                // A show's runtime is the first entry of episode_run_time, or 0 when the array is
                // missing or empty.
                v.put("runtime", tv ? (runTimes != null ? runTimes.optInt(0) : 0) : d.optInt("runtime"));
                v.put("rating", d.optDouble("vote_average", 0));
                v.put("status", d.optString("status"));
                List<String> genres = new ArrayList<>();
                JSONArray g = d.optJSONArray("genres");
                for (int i = 0; g != null && i < g.length(); i++) {
                    genres.add(g.getJSONObject(i).optString("name"));
                }
                // Joins genre names with ", ", for example "Drama, Crime", or stores "" when there
                // are none.
                v.put("genre", String.join(", ", genres));
                String certification = "";
                JSONArray ratings = d.optJSONObject(tv ? "content_ratings" : "release_dates") != null
                        ? d.getJSONObject(tv ? "content_ratings" : "release_dates").optJSONArray("results") : null;
                // The loop does not stop at a match, so the last US entry wins. A movie's
                // certification comes from the first release date of that entry; an empty
                // release_dates array there throws and skips the whole title.
                for (int i = 0; ratings != null && i < ratings.length(); i++) {
                    JSONObject r = ratings.getJSONObject(i);
                    if (r.optString("iso_3166_1").equals("US")) {
                        // Shows take the US entry's rating string directly.
                        certification = tv ? r.optString("rating")
                                : r.getJSONArray("release_dates").getJSONObject(0).optString("certification");
                    }
                }
                v.put("certification", certification);
                if (tv) {
                    JSONObject ext = d.optJSONObject("external_ids");
                    // Without external_ids a show stores "" as its IMDb id.
                    v.put("imdb_id", ext != null ? ext.optString("imdb_id") : "");
                    v.put("total_seasons", d.optInt("number_of_seasons"));
                    v.put("total_episodes_aired", d.optInt("number_of_episodes"));
                } else {
                    v.put("imdb_id", d.optString("imdb_id"));
                }
                // The details row is written before the seasons, so a failure in storeSeasons
                // still leaves it stored but skips the WatchDataRefresher call below.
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
        // getJSONArray makes seasons required; without it, nothing is written.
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
            // Makes one extra request per listed season. Any failure aborts before either bulk
            // insert, so none of this show's seasons or episodes is written.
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
                // A JSON null air date reads as "null" here and is stored as "".
                ev.put("air_date", airDate.equals("null") ? "" : airDate);
                ev.put("runtime", e.optInt("runtime"));
                episodeRows.add(ev);
            }
        }
        // Seasons go in before episodes. These are plain inserts, so no existing rows are removed
        // here.
        context.getContentResolver().bulkInsert(LibraryContract.EpisodesUri.SEASONS_URI, seasonRows.toArray(new ContentValues[0]));
        context.getContentResolver().bulkInsert(LibraryContract.EpisodesUri.EPISODES_URI, episodeRows.toArray(new ContentValues[0]));
    }
}
