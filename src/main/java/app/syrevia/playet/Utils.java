package app.syrevia.playet;

import androidx.annotation.Keep;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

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
        boolean success = false;
        int code = 0;
        String res = "";
        try {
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
            code = conn.getResponseCode();
            success = code >= 200 && code < 300;
            // A failed request's body is in the error stream, which is null when there is none.
            InputStream in = success ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    for (int n; (n = stream.read(chunk)) != -1; ) {
                        buffer.write(chunk, 0, n);
                    }
                    res = buffer.toString("UTF-8");
                }
            }
            conn.disconnect();
        } catch (Exception e) {
            res = String.valueOf(e.getMessage());
        }
        try {
            return new JSONObject().put("success", success).put("code", code).put("res", res).toString();
        } catch (Exception e) {
            return "{\"success\":false,\"code\":0,\"res\":\"\"}";
        }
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
}
