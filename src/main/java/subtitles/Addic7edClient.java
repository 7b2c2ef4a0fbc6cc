/*
 * Fetches one Addic7ed page for the video and walks it at two levels. The page is cut into blocks
 * at each "Version" heading, and each block is cut into sections at each language label. Every
 * English section with an updated or original download link gives one Addic7edSubtitle. For a
 * movie, the search page is used as it is when it already shows versions; otherwise its first
 * movie link is followed. Every fetch goes through get, so any network or parse failure returns
 * null rather than an empty list.
 */
package subtitles;

import android.text.Html;

import app.syrevia.playet.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.Addic7edSubtitle;
import model.LinkDetails;

import org.json.JSONObject;

/**
 * Finds English subtitles for a video on Addic7ed. An episode is read from its page
 * (/serie/Show_Name/season/episode/1, 1 being English); a movie through the site search, which
 * leads to its page. Each English, downloadable subtitle of each "Version" block on the page is a
 * result; Utils.fetchSubtitleFile downloads the one picked.
 */
public class Addic7edClient {
    private static final String SITE = "https://www.addic7ed.com";
    private static final Pattern VERSION = Pattern.compile("Version ([^<,]+)");
    /**
     * Skips whitespace after the label, so the captured name starts at its first visible
     * character.
     */
    private static final Pattern LANGUAGE = Pattern.compile("class=\"language\">\\s*([^<\\s][^<]*)");
    private static final Pattern DOWNLOAD = Pattern.compile("href=\"(/(?:updated|original)/[^\"]+)\"");
    private static final Pattern TITLE = Pattern.compile("class=\"titulo\">\\s*([^<]+)");
    private static final Pattern MOVIE = Pattern.compile("href=\"/?(movie/\\d+)\"");

    private final LinkDetails details;

    public Addic7edClient(LinkDetails details) {
        this.details = details;
    }

    /**
     * Blocks on the network, so it runs off the main thread.
     * @return the subtitles found (empty when there are none), or null when the site could not be read
     */
    public ArrayList<Addic7edSubtitle> search() {
        try {
            String page;
            if ("movie".equals(details.videoType)) {
                // A null year searches by title alone.
                String query = details.title + (details.year != null ? " " + details.year : "");
                page = get(SITE + "/search.php?search=" + URLEncoder.encode(query, "UTF-8") + "&Submit=Search");
                Matcher movie = MOVIE.matcher(page);
                // A search that already shows Version blocks is kept. Only a page without them is
                // followed to its first movie link, and if there is none, that page is parsed as
                // it is.
                if (!VERSION.matcher(page).find() && movie.find()) {
                    page = get(SITE + "/" + movie.group(1));
                }
            } else {
                // Spaces become underscores before encoding. Season and episode are parsed as
                // integers, so "03" and "3" give the same path, and a non-numeric value throws and
                // the method returns null.
                page = get(SITE + "/serie/" + URLEncoder.encode(details.title.replace(' ', '_'), "UTF-8") + "/"
                        + Integer.parseInt(details.season) + "/" + Integer.parseInt(details.episode) + "/1");
            }
            Matcher title = TITLE.matcher(page);
            // The page heading, decoded from HTML, names the results; without a heading the
            // details' title is used.
            String name = title.find() ? Html.fromHtml(title.group(1), Html.FROM_HTML_MODE_LEGACY).toString().trim() : details.title;
            ArrayList<Addic7edSubtitle> results = new ArrayList<>();
            Matcher version = VERSION.matcher(page);
            boolean more = version.find();
            while (more) {
                int start = version.end();
                String versionName = "Version " + version.group(1).trim();
                // find runs before the substring so that version.start() already points at the
                // next heading. A block therefore ends there, or at the end of the page.
                more = version.find();
                String block = page.substring(start, more ? version.start() : page.length());
                Matcher language = LANGUAGE.matcher(block);
                boolean moreLanguages = language.find();
                while (moreLanguages) {
                    String languageName = language.group(1).trim();
                    int from = language.end();
                    // In the same way, a language's section ends where the next language label
                    // starts, so a download link is matched only within its own language.
                    moreLanguages = language.find();
                    Matcher download = DOWNLOAD.matcher(block.substring(from, moreLanguages ? language.start() : block.length()));
                    // Only the first download link of a section is taken, and any label starting
                    // with "English" passes the check.
                    if (languageName.startsWith("English") && download.find()) {
                        Addic7edSubtitle subtitle = new Addic7edSubtitle();
                        subtitle.url = SITE + download.group(1);
                        subtitle.name = name;
                        subtitle.version = versionName;
                        subtitle.title = versionName;
                        subtitle.summary = name + " - " + languageName;
                        results.add(subtitle);
                    }
                }
            }
            return results;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unwraps the HTTP helper's reply. It returns the body stored under res and throws when the
     * success flag is false.
     */
    private static String get(String url) throws Exception {
        JSONObject reply = new JSONObject(Utils.httpGet(url));
        if (!reply.getBoolean("success")) {
            throw new Exception("HTTP request failed: " + url);
        }
        return reply.getString("res");
    }
}
