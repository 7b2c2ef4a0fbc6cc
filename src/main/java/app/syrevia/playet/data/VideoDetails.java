/*
 * Gathers what the details screen needs in one blocking constructor. A worker thread either loads
 * a person and their credits, or refreshes a title from TMDb and then reads runtime, IMDb id,
 * certification and year back from the stored tv or movie row. The results stay in fields read
 * through getters. Because the constructor joins the thread, those getters see the finished
 * values. Any failure is swallowed, leaving the defaults: empty strings, 0 or null.
 */
package app.syrevia.playet.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.ActorDetails;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The details loader. For type "tv" or "movie" it stores the title's row (and a show's seasons and
 * episodes), its cast, its alternative titles and keeps its trailers; for "ActorTv" or
 * "ActorMovie" it loads a person and stores the person's shows and movies as result rows (category
 * 1 the cast credits of that kind, 2 of the other kind, 3 crew; the person's id in
 * dvd_release_date). Everything comes from TMDb through TmdbDetailsFetcher and is loaded on a
 * worker thread while the constructor waits.
 */
public class VideoDetails {
    private final Context context;
    private int runtime;
    private String imdbId = "";
    private String certification = "";
    private String year = "";
    /**
     * Set only when loadTitle gets through its video loop, so it stays null for cachedOnly and
     * person loads.
     */
    private String trailersJson;
    /**
     * Assigned last in loadPerson, after the credit rows are written.
     */
    private ActorDetails actorDetails;

    /**
     * @param cachedOnly True reads only the stored row of a title, with no network
     */
    public VideoDetails(Context context, String id, String type, boolean cachedOnly) {
        this.context = context;
        // The caller still blocks until join returns; only the thread that does the work differs.
        Thread loader = new Thread(() -> {
            try {
                if (type.startsWith("Actor")) {
                    // Any type starting with "Actor" loads a person, and only "ActorTv" counts as
                    // TV.
                    loadPerson(id, type.equals("ActorTv"));
                    return;
                }
                // With cachedOnly nothing is fetched, but the stored row is still read; a title
                // that was never stored keeps the defaults.
                if (!cachedOnly) {
                    loadTitle(id, type);
                }
                // Runs after loadTitle, so it reads the row that fetchDetails just wrote. If
                // loadTitle throws, this read is skipped as well.
                readStored(id, type);
            } catch (Exception ignored) {}
        });
        loader.start();
        try {
            // If the waiting thread is interrupted, the constructor returns while the loader may
            // still run, and the getters can return defaults or partial values.
            loader.join();
        } catch (InterruptedException ignored) {}
    }

    /** The key of one title among all titles, e.g. "movie:603". */
    public static String buildKey(String type, String tmdbId) {
        return type + ":" + tmdbId;
    }

    private void loadTitle(String id, String type) throws Exception {
        boolean tv = type.equals("tv");
        TmdbDetailsFetcher fetcher = new TmdbDetailsFetcher(context);
        // fetchDetails writes the details row, seasons and episodes; the request below fetches the
        // parts that fetchDetails does not append.
        fetcher.fetchDetails(Collections.singletonList(id), type);
        JSONObject d = fetcher.fetch(type + "/" + id, "&append_to_response=videos,alternative_titles,"
                + (tv ? "aggregate_credits" : "credits"));
        JSONArray trailers = new JSONArray();
        // videos is required; a reply without it throws before the cast and alternative titles are
        // handled.
        JSONArray videos = d.getJSONObject("videos").getJSONArray("results");
        for (int i = 0; i < videos.length(); i++) {
            JSONObject v = videos.getJSONObject(i);
            // Keeps only YouTube videos, each reduced to its name and key.
            if (v.optString("site").equals("YouTube")) {
                trailers.put(new JSONObject().put("name", v.optString("name")).put("key", v.optString("key")));
            }
        }
        trailersJson = trailers.toString();
        ContentResolver cr = context.getContentResolver();
        // Shows order their cast by episode count (read descending), movies by billing order.
        JSONArray cast = d.getJSONObject(tv ? "aggregate_credits" : "credits").getJSONArray("cast");
        List<ContentValues> rows = new ArrayList<>();
        for (int i = 0; i < cast.length(); i++) {
            JSONObject c = cast.getJSONObject(i);
            JSONArray roles = c.optJSONArray("roles");
            ContentValues v = new ContentValues();
            v.put("actor_id", c.getString("id"));
            v.put("name", c.optString("name"));
            // Show credits list roles, and the first role's character is used: roles [{character:
            // A}, {character: B}] gives A. Movie credits carry character directly.
            v.put("character", roles != null && roles.length() > 0 ? roles.getJSONObject(0).optString("character") : c.optString("character"));
            v.put("profile_image", TmdbDetailsFetcher.imageUrl(c, "profile_path", "w185"));
            v.put("videoTmdbId", id);
            v.put("characterVideoType", type);
            v.put("sortOrder", tv ? c.optInt("total_episode_count") : c.optInt("order"));
            rows.add(v);
        }
        // Deletes the title's earlier cast rows of this type before the insert, so a reload
        // replaces them instead of adding a second set.
        cr.delete(ActorsContract.ActorEntry.CONTENT_URI, "videoTmdbId = ? AND characterVideoType = ?", new String[]{id, type});
        cr.bulkInsert(ActorsContract.ActorEntry.CONTENT_URI, rows.toArray(new ContentValues[0]));
        JSONObject alt = d.getJSONObject("alternative_titles");
        // Show alternative titles come under "results" and movie ones under "titles"; a missing
        // array adds no rows.
        JSONArray titles = alt.optJSONArray(tv ? "results" : "titles");
        List<ContentValues> altRows = new ArrayList<>();
        for (int i = 0; titles != null && i < titles.length(); i++) {
            ContentValues v = new ContentValues();
            v.put("altvideoType", type);
            v.put("altTmdbId", id);
            v.put("altTitle", titles.getJSONObject(i).optString("title"));
            altRows.add(v);
        }
        // An empty list still goes through bulkInsert, which inserts nothing and only notifies.
        cr.bulkInsert(LibraryContract.AltTitles.CONTENT_URI, altRows.toArray(new ContentValues[0]));
    }

    private void readStored(String id, String type) {
        // Matched on video_id, reading only the four columns the getters return.
        try (Cursor c = context.getContentResolver().query(type.equals("tv") ? LibraryContract.EpisodesUri.TV_SHOWS_URI
                : LibraryContract.EpisodesUri.MOVIES_URI, new String[]{"runtime", "imdb_id", "certification", "year"},
                "video_id = ?", new String[]{id}, null)) {
            // Columns are read by index in projection order. With no row, all four defaults stay.
            if (c != null && c.moveToFirst()) {
                runtime = c.getInt(0);
                imdbId = c.isNull(1) ? "" : c.getString(1);
                certification = c.isNull(2) ? "" : c.getString(2);
                year = c.isNull(3) ? "" : c.getString(3);
            }
        }
    }

    private void loadPerson(String id, boolean tv) throws Exception {
        JSONObject p = new TmdbDetailsFetcher(context).fetch("person/" + id, "&append_to_response=tv_credits,movie_credits");
        ActorDetails a = new ActorDetails();
        a.id = id;
        a.name = p.optString("name");
        a.overview = p.optString("biography");
        // isNull covers both missing and JSON null values, which optString would render as "null".
        a.profilePath = p.isNull("profile_path") ? "" : p.optString("profile_path");
        // rating and country are reused for the birth text and birthplace, and extra is set only
        // when a death date exists.
        a.rating = p.isNull("birthday") ? "" : "Born " + p.optString("birthday");
        a.country = p.isNull("place_of_birth") ? "" : p.optString("place_of_birth");
        if (!p.isNull("deathday")) {
            a.extra = "Died " + p.optString("deathday");
        }
        // The credits of the kind the screen was opened from come first, then the other kind,
        // then the crew jobs of both.
        List<ContentValues> rows = new ArrayList<>();
        // Both credit blocks and their cast and crew arrays are required; any missing one throws
        // before a row is written.
        JSONObject shows = p.getJSONObject("tv_credits"), movies = p.getJSONObject("movie_credits");
        addCredits(rows, (tv ? shows : movies).getJSONArray("cast"), id, tv, 1, tv ? "TV Shows" : "Movies");
        addCredits(rows, (tv ? movies : shows).getJSONArray("cast"), id, !tv, 2, tv ? "Movies" : "TV Shows");
        // Crew from both kinds share category 3. Each call dedupes only within its own list, so
        // one title can appear under cast and crew.
        addCredits(rows, shows.getJSONArray("crew"), id, true, 3, "Crew");
        addCredits(rows, movies.getJSONArray("crew"), id, false, 3, "Crew");
        ContentResolver cr = context.getContentResolver();
        // category_no > 0 clears all of this person's earlier credit rows but spares similar-title
        // rows (category -4) that could hold the same id in dvd_release_date.
        cr.delete(LibraryContract.ActorVideos.CONTENT_URI, "category_no > 0 AND dvd_release_date = ?", new String[]{id});
        cr.bulkInsert(LibraryContract.ActorVideos.CONTENT_URI, rows.toArray(new ContentValues[0]));
        actorDetails = a;
    }

    private static void addCredits(List<ContentValues> rows, JSONArray list, String personId, boolean tv, int categoryNo, String category) throws Exception {
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            // A crew member may hold several jobs on one title; it is listed once.
            if (seen.contains(o.getString("id"))) {
                continue;
            }
            seen.add(o.getString("id"));
            // A null date becomes "" instead of the "null" that card's optString would store. The
            // date then overrides card's release_date and is also copied into vod_release_date.
            String date = o.isNull(tv ? "first_air_date" : "release_date") ? "" : o.optString(tv ? "first_air_date" : "release_date");
            // card reads title and release_date for "movie", and name and first_air_date for "tv",
            // matching the date key chosen above.
            ContentValues v = TmdbDetailsFetcher.card(o, tv ? "tv" : "movie");
            v.put("release_date", date);
            v.put("category", category);
            v.put("category_no", categoryNo);
            v.put("dvd_release_date", personId);
            v.put("vod_release_date", date);
            rows.add(v);
        }
    }

    /** Runtime in minutes (a show's average episode length), 0 when unknown. */
    public int getRuntime() {
        return runtime;
    }

    public String getImdbId() {
        return imdbId;
    }

    public String getCertification() {
        return certification;
    }

    public String getYear() {
        return year;
    }

    /** The YouTube videos of the title as a JSON array of {name, key}, null when not loaded. */
    public String getTrailersJson() {
        return trailersJson;
    }

    /** The person, null when the load failed. */
    public ActorDetails getActorDetails() {
        return actorDetails;
    }
}
