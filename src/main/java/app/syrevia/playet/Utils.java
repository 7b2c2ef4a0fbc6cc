/*
 * Static helpers used across the app, in three groups. All network traffic goes through the
 * private request method. nativeRequest wraps it in a JSON envelope, httpGet, httpPost and
 * httpPostRawWithHeaders reshape that envelope, and downloadFile streams the body to disk; the
 * subtitle, scraper and backup downloads build on downloadFile. A preference backup goes through
 * mapToJson, then jsonToMap, then restorePreferences. The remaining helpers handle formatting,
 * bitmaps, intents and release-name parsing, and they read the application context and preferences
 * from WeydGlobals.
 */
package app.syrevia.playet;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.preference.PreferenceManager;

import app.syrevia.playet.data.LibraryContract;
import app.syrevia.playet.data.TmdbDetailsFetcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.LinkDetails;
import model.VideoItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers.
 */
public class Utils {

    /**
     * Perform an HTTP request for the native library.
     * @param method HTTP method
     * @param url Request URL
     * @param headersJson Request headers as a JSON object of strings, or null
     * @param body Request body, or null or empty for none
     * @return JSON {"success": status is 2xx, "code": status, "res": reply body}
     */
    @Keep
    public static String nativeRequest(String method, String url, String headersJson, String body) {
        // request streams the reply into this buffer, and the buffer is decoded as UTF-8 only once
        // request has returned a status.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // code stays 0 when request throws, so any exception (a bad URL, a timeout, malformed
        // headers JSON) reports success false and code 0.
        int code = 0;
        String res;
        try {
            code = request(method, url, headersJson, body, buffer);
            res = buffer.toString("UTF-8");
        } catch (Exception e) {
            // On failure res carries the exception message instead of a body; String.valueOf turns
            // a null message into the text "null".
            res = String.valueOf(e.getMessage());
        }
        try {
            // Example: a 404 whose body is "not found" yields
            // {"success":false,"code":404,"res":"not found"}. The fixed fallback below is reached
            // only when building this JSON fails.
            return new JSONObject().put("success", code >= 200 && code < 300).put("code", code).put("res", res).toString();
        } catch (Exception e) {
            return "{\"success\":false,\"code\":0,\"res\":\"\"}";
        }
    }

    /**
     * The one HTTP path of the app: every request, Java or native, goes through here.
     * @param sink Receives the reply body (the error body for a failed request)
     * @return HTTP status
     */
    private static int request(String method, String url, String headersJson, String body, OutputStream sink) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        // Connecting is bounded to 15 s and each read to 30 s; a timeout reaches the caller as an
        // exception.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // Each key of the headers object becomes one request header. Text that is not a JSON
        // object throws JSONException, and every public caller turns that into a failure.
        if (headersJson != null && !headersJson.isEmpty()) {
            JSONObject headers = new JSONObject(headersJson);
            for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                String key = keys.next();
                conn.setRequestProperty(key, headers.getString(key));
            }
        }
        // Only a non-empty body switches the connection to output, so GET callers pass null. The
        // body is sent as UTF-8 and its stream is closed before the response is read.
        if (body != null && !body.isEmpty()) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and blocks until the status line arrives.
        int code = conn.getResponseCode();
        // A failed request's body is in the error stream, which is null when there is none.
        InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] chunk = new byte[8192];
                // The reply is copied in 8 KB chunks, so it never sits whole in memory when the
                // sink is a file.
                for (int n; (n = stream.read(chunk)) != -1; ) {
                    sink.write(chunk, 0, n);
                }
            }
        }
        conn.disconnect();
        // Non-2xx statuses are returned too; each caller decides what counts as success.
        return code;
    }

    /**
     * Fetch a URL with GET.
     * @param url Request URL
     * @return JSON {"success": status is 2xx, "res": reply body, trimmed}
     */
    public static String httpGet(String url) {
        try {
            // Reuses nativeRequest and keeps only success and the trimmed body, dropping the
            // status. Any parse error collapses to the fixed failure object.
            JSONObject res = new JSONObject(nativeRequest("GET", url, null, null));
            return new JSONObject().put("success", res.getBoolean("success")).put("res", res.getString("res").trim()).toString();
        } catch (Exception e) {
            return "{\"success\":false,\"res\":\"\"}";
        }
    }

    /**
     * POST a JSON body.
     * @return JSON {"success": status is 2xx, "code": status, "res": reply body}
     */
    public static String httpPost(String url, String jsonBody) {
        return nativeRequest("POST", url, "{\"Content-Type\":\"application/json\"}", jsonBody);
    }

    /**
     * POST a body with the given headers (a JSON object of strings).
     * @return JSON {"success": status is 2xx, "code" and "return_code": status, "res": reply body}
     */
    public static String httpPostRawWithHeaders(String url, String body, String headersJson) {
        String reply = nativeRequest("POST", url, headersJson, body);
        try {
            JSONObject res = new JSONObject(reply);
            // return_code duplicates code for callers that read that field. A reply that cannot be
            // parsed is passed on unchanged.
            return res.put("return_code", res.getInt("code")).toString();
        } catch (Exception e) {
            return reply;
        }
    }

    /**
     * Download a URL with GET into a file.
     * @return true when the status was 2xx; a failed download leaves no file
     */
    public static boolean downloadFile(String url, String headersJson, File file) {
        int code = 0;
        // The parent folder is created first because callers pass paths in subfolders such as
        // subtitles/ and backups/.
        file.getParentFile().mkdirs();
        // Opening the stream creates or truncates the file, so an existing copy is lost as soon as
        // a download starts. An exception leaves code at 0.
        try (OutputStream out = new FileOutputStream(file)) {
            code = request("GET", url, headersJson, null, out);
        } catch (Exception ignored) {
        }
        if (code >= 200 && code < 300) {
            return true;
        }
        // A non-2xx reply has already written its error body into the file, so the file is removed
        // and the error body is not mistaken for a download.
        file.delete();
        return false;
    }

    /**
     * Download an Addic7ed subtitle into the cache folder the FileProvider serves.
     * @param index The subtitle's place in the result list, which names the file
     * @return The SRT file, or null when the download failed
     */
    public static File fetchSubtitleFile(String url, int index) {
        // The index keeps the files of one result list apart: index 3 writes
        // subtitles/addic7ed-3.srt. A later download with the same index overwrites it.
        File file = new File(WeydGlobals.getAppContext().getCacheDir(), "subtitles/addic7ed-" + index + ".srt");
        // Addic7ed serves its files only to requests that come from its own pages.
        return downloadFile(url, "{\"Referer\":\"https://www.addic7ed.com/\"}", file) ? file : null;
    }

    /**
     * Read a file from the app's cache folder.
     * @throws Exception when the file cannot be read
     */
    public static String readCacheFile(String name) throws Exception {
        // name is relative to the cache folder and may include subfolders, as the scraper's files
        // do.
        return new String(Files.readAllBytes(new File(WeydGlobals.getAppContext().getCacheDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Download the scraper script into the cache folder: scraper.json from the URL and every file
     * it names (resolved against the URL), which LinkResolveService loads. The URL is then kept
     * under scraper_config. scraper.json is replaced only when every file arrived.
     * @return Whether the whole script was downloaded
     */
    public static boolean updateScraperScript(String url) {
        File cache = WeydGlobals.getAppContext().getCacheDir();
        // The config is first downloaded under a .part name, so the scraper.json that is read
        // never holds a config whose files are still missing.
        File script = new File(cache, "scraper.json.part");
        try {
            if (!downloadFile(url, null, script)) return false;
            JSONObject config = new JSONObject(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
            // Each key of the config holds an array of relative file names; the key names
            // themselves are not used here.
            for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                JSONArray files = config.getJSONArray(keys.next());
                for (int i = 0; i < files.length(); i++) {
                    // Each name resolves against the config URL the way a relative link does, so
                    // files sit beside scraper.json on the server. Each is stored under the same
                    // relative name in the cache. The first failure stops the update and leaves
                    // the .part file behind.
                    if (!downloadFile(new URL(new URL(url), files.getString(i)).toString(), null, new File(cache, files.getString(i)))) return false;
                }
            }
            // The live config is replaced only after every file has arrived, and the URL is stored
            // only after that; apply writes the preference asynchronously.
            Files.move(script.toPath(), new File(cache, "scraper.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
            WeydGlobals.prefs.edit().putString(WeydGlobals.getAppContext().getString(R.string.scraper_config), url).apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Keep a Trakt profile backup in the app's files folder (backups/trakt_profiles.json), each
     * entry stamped with the "backup_date" (yyyy-MM-dd HH:mm, New York time) and "backup_device"
     * that the restore screen shows.
     * @param json JSON array of profile entries
     * @return Whether the backup was written
     */
    public static boolean saveBackup(String json) {
        try {
            // Input that is not a JSON array, or an entry that is not an object, throws and
            // returns false before anything is written.
            JSONArray backup = new JSONArray(json);
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            date.setTimeZone(TimeZone.getTimeZone("America/New_York"));
            for (int i = 0; i < backup.length(); i++) {
                // Stamps are written in place, so any backup_date or backup_device already in an
                // entry is overwritten.
                backup.getJSONObject(i).put("backup_date", date.format(new Date())).put("backup_device", WeydGlobals.getDeviceModel());
            }
            File file = new File(WeydGlobals.getAppContext().getFilesDir(), "backups/trakt_profiles.json");
            file.getParentFile().mkdirs();
            // Files.write replaces the previous backup, so only the latest set of profiles is
            // kept.
            Files.write(file.toPath(), backup.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Show a toast from any thread: it is posted to the main thread.
     * @param length Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static void showToast(String message, int length) {
        // A toast needs a Looper thread. Posting to the main looper lets worker threads call this,
        // and the toast appears once the main thread gets to the post.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(WeydGlobals.getAppContext(), message, length).show());
    }

    /**
     * Download a settings backup into the cache folder.
     * @return The file, or null when the download failed
     */
    public static File downloadBackup(String url) {
        // The cache path is always the same, so each download overwrites the previous restore
        // file.
        File file = new File(WeydGlobals.getAppContext().getCacheDir(), "backups/restore.json");
        return downloadFile(url, null, file) ? file : null;
    }

    /**
     * Upload a settings backup: the file's JSON is POSTed to the URL.
     * @return Whether the status was 2xx
     */
    public static boolean uploadBackup(File file, String url) {
        try {
            // A file that cannot be read, or a reply that is not the expected JSON, counts as a
            // failed upload.
            return new JSONObject(httpPost(url, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))).getBoolean("success");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Preference values as JSON; a string set becomes an array.
     */
    public static JSONObject mapToJson(Map<String, ?> map) {
        return new JSONObject(map);
    }

    /**
     * The reverse of mapToJson: arrays become string sets, decimals floats.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // JSON parsing gives numbers as Integer, Long or Double, so whole numbers come back as
            // Integer or Long and decimals as Double.
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                Set<String> set = new HashSet<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    set.add(((JSONArray) value).getString(i));
                }
                value = set;
            } else if (value instanceof Double) {
                // Preferences hold decimals as float, so a Double is narrowed; restorePreferences
                // then writes it with putFloat.
                value = ((Double) value).floatValue();
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * The item a card opens the details screen with: the card's own item given the logo of its
     * title as the library holds it ("" and 0 when the title is not stored yet).
     */
    public static VideoItem toDetailsVideo(Context context, VideoItem video) {
        // These fields are reset first, so a title that is not in the library ends with "" and 0
        // rather than the card's old values.
        video.logoUrl = "";
        video.logoUpdated = 0;
        // Type "tv" selects the TV-shows table and any other type the movies table; rows are
        // matched on video_id against tmdbId.
        try (Cursor c = context.getContentResolver().query(video.videoType.equals("tv")
                        ? LibraryContract.EpisodesUri.TV_SHOWS_URI
                        : LibraryContract.EpisodesUri.MOVIES_URI,
                new String[]{"logoUrl", "logoUpdated"}, "video_id = ?", new String[]{video.tmdbId}, null)) {
            // Only the first matching row is used.
            if (c.moveToFirst()) {
                video.logoUrl = c.getString(0);
                video.logoUpdated = c.getLong(1);
            }
        }
        // The same object is changed and returned, so the caller's card item changes too.
        return video;
    }

    /**
     * Write preference values back, each with the type of its value.
     * @param overwrite false keeps the values already set
     */
    @SuppressWarnings("unchecked")
    public static void restorePreferences(Map<String, ?> map, boolean overwrite) {
        SharedPreferences.Editor editor = WeydGlobals.prefs.edit();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // With overwrite false, a key that already exists in preferences is skipped, whatever
            // type it is stored with.
            if (!overwrite && WeydGlobals.prefs.contains(key)) {
                continue;
            }
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Collection) {
                // A collection is copied into a new set and stored as a string set; its elements
                // are cast as strings.
                editor.putStringSet(key, new HashSet<>((Collection<String>) value));
            } else {
                // Any other value, including null, is stored as its String.valueOf text.
                editor.putString(key, String.valueOf(value));
            }
        }
        // commit writes synchronously, so the values are saved by the time this returns.
        editor.commit();
    }

    /**
     * A playback position as H:MM:SS, or M:SS under an hour.
     * @param ms Position in milliseconds
     */
    public static String formatTime(long ms) {
        // Example: 3725000 ms is 3725 s, which is at least 3600, so it formats as 1:02:05; 65000
        // ms gives 1:05. Milliseconds below a whole second are dropped.
        long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** A runtime in minutes as "1h 45m", or "45m" under an hour. */
    public static String formatRuntime(int minutes) {
        // Example: exactly 60 minutes gives "1h 0m", because the minute part is always printed.
        return minutes >= 60 ? minutes / 60 + "h " + minutes % 60 + "m" : minutes + "m";
    }

    /** A yyyy-MM-dd date as "Jan 5, 2024"; text that does not parse comes back as given. */
    public static String formatDate(String date) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Any failure to parse, including null input, returns the input unchanged.
            return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(in.parse(date));
        } catch (Exception e) {
            return date;
        }
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    public static void sleep(long ms) {
        // An interrupt ends the wait early, and the exception is swallowed.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** Plays a YouTube trailer by its video key, in the YouTube app or else the browser. */
    public static void playTrailer(String key, Context context) {
        try {
            // The vnd.youtube scheme opens the YouTube app when one handles it. When no app
            // handles it, startActivity throws ActivityNotFoundException and the web watch page
            // opens instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + key)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/watch?v=" + key)));
        }
    }

    /** The bitmap cut to the bounds of its non-transparent pixels (logos come with wide margins). */
    public static Bitmap trimBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // All pixels are read into one int array of w × h entries, so memory grows with the image
        // size.
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        // The bounds start inverted so the first visible pixel sets them; right still at -1
        // afterwards means no pixel had non-zero alpha.
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The top 8 bits of an ARGB int hold alpha, and any non-zero alpha counts as
                // visible.
                if ((px[y * w + x] >>> 24) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // Example: in a 10×10 image whose only visible pixels are at (2,3) and (5,7), the crop
        // starts at (2,3) and is 4 wide and 5 tall. A fully transparent image is returned
        // unchanged.
        return right < 0 ? bitmap : Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }

    /**
     * A loaded image made fit for a view: cut to its visible pixels and always a bitmap of its own,
     * since the loader takes its bitmaps back into its pool.
     */
    public static Bitmap prepareBitmap(Bitmap bitmap) {
        Bitmap trimmed = trimBitmap(bitmap);
        // trimBitmap returns the same object for a fully transparent image, and
        // Bitmap.createBitmap can return its source when the crop covers the whole image. In both
        // cases an immutable copy is made, so the view gets a bitmap separate from the loaded one.
        return trimmed != bitmap ? trimmed : bitmap.copy(bitmap.getConfig(), false);
    }

    /** The star colour of a 0-10 score: green from 7, yellow from 5, red below, gold when unreadable. */
    public static String ratingColorHex(String rating) {
        try {
            double r = Double.parseDouble(rating);
            // Example: "6.8" is below 7 but at least 5, so it gets the middle colour. Null or
            // non-numeric text throws and lands in the catch.
            return r >= 7 ? "#21D07A" : r >= 5 ? "#D2D531" : "#DB2360";
        } catch (Exception e) {
            return "#FFD700";
        }
    }

    /**
     * Start-up work of the splash screen: the settings' default values are written before anything
     * (the scraper check of the home screen) reads them.
     */
    public static void runStartupTasks() {
        // With readAgain false the library applies the XML defaults only once, and it never
        // overwrites values already set.
        PreferenceManager.setDefaultValues(WeydGlobals.getAppContext(), R.xml.weyd_settings, false);
    }

    /**
     * Whether an app (an external player) is installed.
     */
    public static boolean isPackageInstalled(String packageName) {
        try {
            // getPackageInfo throws when the package is not found, which is how absence is
            // detected.
            WeydGlobals.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether a file name (or, with isUrl, a URL's path) ends in a video file extension.
     */
    public static boolean isVideoFormat(String name, boolean isUrl) {
        // For URLs only the path is tested, so a query string does not hide the extension. The
        // whole lowercased path must match, so /v/clip.MP4 matches but clip.mp4.txt does not.
        String path = isUrl ? Uri.parse(name).getPath() : name;
        return path != null && path.toLowerCase(Locale.US)
                .matches(".*\\.(mkv|mp4|m4v|avi|mov|wmv|webm|flv|mpg|mpeg|ts|m2ts|vob|3gp)");
    }

    /**
     * What a release file name tells of its video: "Show.Name.S01E02.720p.mkv" gives videoType "tv",
     * title "Show Name", season "1" and episode "2"; "Movie.Name.2020.1080p.mkv" gives "movie",
     * "Movie Name" and year "2020". The title is the name (without extension) when neither
     * pattern matches. traktId, the id a debrid link is scrobbled under, is the TMDb id of the
     * first TMDb search result of that type (and year, when known); it stays empty when none is
     * found. The search runs on the calling thread.
     */
    public static LinkDetails parseVideoDetails(String name) {
        LinkDetails details = new LinkDetails();
        // A final extension of 2 to 4 letters or digits, such as .mkv, is stripped before
        // matching.
        String base = name.replaceFirst("\\.[A-Za-z0-9]{2,4}$", "");
        // In the episode pattern, the lazy title group stops at the first SxxEyy, and separators
        // before it are dropped. Example: "Show.Name.S01E02.720p" gives title "Show.Name", season
        // "01" and episode "02".
        Matcher m = Pattern.compile("(?i)^(.*?)[ ._-]*S(\\d{1,2})[ ._-]?E(\\d{1,3})").matcher(base);
        // The year must be 19xx or 20xx and not followed by another digit, so a longer number such
        // as 20201 is not taken as a year.
        Matcher y = Pattern.compile("^(.*?)[ ._(\\[-]*((?:19|20)\\d{2})(?!\\d)").matcher(base);
        if (m.find()) {
            details.videoType = "tv";
            details.title = m.group(1);
            // parseInt followed by toString drops leading zeros, so "01" becomes "1".
            details.season = Integer.toString(Integer.parseInt(m.group(2)));
            details.episode = Integer.toString(Integer.parseInt(m.group(3)));
        } else if (y.find() && !y.group(1).isEmpty()) {
            details.videoType = "movie";
            details.title = y.group(1);
            details.year = y.group(2);
        } else {
            details.videoType = "movie";
            details.title = base;
        }
        // Dots and underscores become spaces; hyphens are kept.
        details.title = details.title.replaceAll("[._]", " ").trim();
        try {
            // Errors during the search, such as no network, are swallowed and leave traktId at its
            // default.
            for (ContentValues v : new TmdbDetailsFetcher(WeydGlobals.getAppContext()).search(details.title, "1")) {
                if (v.getAsString("video_type").equals(details.videoType)
                        && (details.year == null || v.getAsString("release_date").startsWith(details.year))) {
                    details.traktId = v.getAsString("video_id");
                    break;
                }
            }
        } catch (Exception ignored) {}
        return details;
    }
}
