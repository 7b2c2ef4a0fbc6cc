package app.syrevia.playet;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.Keep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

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
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int code = 0;
        String res;
        try {
            code = request(method, url, headersJson, body, buffer);
            res = buffer.toString("UTF-8");
        } catch (Exception e) {
            res = String.valueOf(e.getMessage());
        }
        try {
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
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        if (headersJson != null && !headersJson.isEmpty()) {
            JSONObject headers = new JSONObject(headersJson);
            for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                String key = keys.next();
                conn.setRequestProperty(key, headers.getString(key));
            }
        }
        if (body != null && !body.isEmpty()) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        // A failed request's body is in the error stream, which is null when there is none.
        InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] chunk = new byte[8192];
                for (int n; (n = stream.read(chunk)) != -1; ) {
                    sink.write(chunk, 0, n);
                }
            }
        }
        conn.disconnect();
        return code;
    }

    /**
     * Fetch a URL with GET.
     * @param url Request URL
     * @return JSON {"success": status is 2xx, "res": reply body, trimmed}
     */
    public static String httpGet(String url) {
        try {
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
     * @return JSON {"success": status is 2xx, "code": status, "res": reply body}
     */
    public static String httpPostRawWithHeaders(String url, String body, String headersJson) {
        return nativeRequest("POST", url, headersJson, body);
    }

    /**
     * Download a URL with GET into a file.
     * @return true when the status was 2xx; a failed download leaves no file
     */
    public static boolean downloadFile(String url, String headersJson, File file) {
        int code = 0;
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            code = request("GET", url, headersJson, null, out);
        } catch (Exception ignored) {
        }
        if (code >= 200 && code < 300) {
            return true;
        }
        file.delete();
        return false;
    }

    /**
     * Download an Addic7ed subtitle into the cache folder the FileProvider serves.
     * @param index The subtitle's place in the result list, which names the file
     * @return The SRT file, or null when the download failed
     */
    public static File fetchSubtitleFile(String url, int index) {
        File file = new File(WeydGlobals.getAppContext().getCacheDir(), "subtitles/addic7ed-" + index + ".srt");
        // Addic7ed serves its files only to requests that come from its own pages.
        return downloadFile(url, "{\"Referer\":\"https://www.addic7ed.com/\"}", file) ? file : null;
    }

    /**
     * Read a file from the app's cache folder.
     * @throws Exception when the file cannot be read
     */
    public static String readCacheFile(String name) throws Exception {
        return new String(Files.readAllBytes(new File(WeydGlobals.getAppContext().getCacheDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Show a toast from any thread: it is posted to the main thread.
     * @param length Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static void showToast(String message, int length) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(WeydGlobals.getAppContext(), message, length).show());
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
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                Set<String> set = new HashSet<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    set.add(((JSONArray) value).getString(i));
                }
                value = set;
            } else if (value instanceof Double) {
                value = ((Double) value).floatValue();
            }
            map.put(key, value);
        }
        return map;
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
                editor.putStringSet(key, new HashSet<>((Collection<String>) value));
            } else {
                editor.putString(key, String.valueOf(value));
            }
        }
        editor.commit();
    }
}
