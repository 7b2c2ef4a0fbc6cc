/*
 * Queries the images endpoint through TmdbDetailsFetcher for a "tv" or "movie" id and turns the
 * first logo entry into a w500 image URL.
 */
package logo;

import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.data.TmdbDetailsFetcher;

import org.json.JSONArray;

/**
 * Finds the title logo (a transparent image of the title's name) of a show or movie on TMDb,
 * preferring an English one.
 */
public class LogoFetcher {

    public String getTvLogoUrl(String tmdbId) {
        return logo("tv", tmdbId);
    }

    public String getMovieLogoUrl(String tmdbId) {
        return logo("movie", tmdbId);
    }

    /** @return The logo's image URL, "" when the title has none or the lookup fails */
    private static String logo(String type, String tmdbId) {
        try {
            // The language filter requests English and language-less images; the first entry of
            // the returned logos is taken.
            JSONArray logos = new TmdbDetailsFetcher(WeydGlobals.getAppContext())
                    .fetch(type + "/" + tmdbId + "/images", "&include_image_language=en,null").getJSONArray("logos");
            return logos.length() == 0 ? "" : TmdbDetailsFetcher.imageUrl(logos.getJSONObject(0), "file_path", "w500");
        } catch (Exception e) {
            // Any failure, whether in the fetch, the JSON or a missing logos array, gives ""
            // instead of an exception.
            return "";
        }
    }
}
