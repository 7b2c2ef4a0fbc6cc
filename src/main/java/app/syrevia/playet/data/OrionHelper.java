/*
 * Orion account handling. Authorization, token and logout come from native methods in the "weyd"
 * library, while the saved API key, the enabled flag and the "orion-auth" entry live in
 * WeydGlobals.prefs. getAccountStatus picks credentials from prefs, posts a user retrieve request
 * to the Orion API and formats the reply as multi-line text. clearOrionSettings disables Orion,
 * removes both credential kinds and signs out natively.
 */
package app.syrevia.playet.data;

import android.content.SharedPreferences;

import androidx.annotation.Keep;

import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class OrionHelper {
    static {
        System.loadLibrary("weyd");
    }

    public static String getAppApiKey() {
        // Fixed application key, sent as keyapp together with the saved user key.
        return "YOUR_ORION_APP_KEY";
    }

    /**
     * Returns "" when the OrionAPIKey preference is absent or prefs can't be read.
     */
    public static String getSavedApiKey() {
        String orionNewApiKey = "";
        try {
            orionNewApiKey = WeydGlobals.prefs.getString("OrionAPIKey", "");
        } catch (Exception e) {

        }

        return orionNewApiKey;
    }

    @Keep
    public static native int pollAuthorization();

    @Keep
    public static native boolean saveOrionAuth(String authData);

    @Keep
    public static native String getToken();

    @Keep
    public static native String authorizeUser();

    @Keep
    private static native void logoutNew();

    /**
     * Disables Orion first, then removes the saved API key. If an auth entry exists, it signs out
     * natively and then removes that entry.
     */
    public static void clearOrionSettings() {
        SharedPreferences.Editor editor = WeydGlobals.prefs.edit();

        editor.putBoolean("OrionEnabled", false);
        editor.apply();

        if (WeydGlobals.prefs.contains("OrionAPIKey")) {
            try {
                editor.remove("OrionAPIKey");
                editor.apply();
            } catch (Exception e) {

            }
        }

        if (WeydGlobals.prefs.contains("orion-auth")) {
            logoutNew();

            editor.remove("orion-auth");
            editor.apply();
        }
    }

    /**
     * Always returns a display string and never throws; every failure maps to a short message. A
     * saved API key is preferred over the auth entry, and with neither present no request is made.
     * On success the text is the email, "Type:" with the plan name, "Expires:" with the date or
     * Never, then optional usage lines.
     */
    public static String getAccountStatus() {
        String status;
        String planText;
        String usageText;
        String expiresText;

        try {
            JSONObject mainJson = new JSONObject();
            mainJson.put("mode", "user");
            mainJson.put("action", "retrieve");

            if (WeydGlobals.prefs.contains("OrionAPIKey")) {
                mainJson.put("keyapp", OrionHelper.getAppApiKey());
                mainJson.put("keyuser", getSavedApiKey());
            } else if (WeydGlobals.prefs.contains("orion-auth")) {
                mainJson.put("token", OrionHelper.getToken());
            } else {
                return "Error getting account status";
            }

            // Two layers: the outer object carries a success flag, and "res" holds the API's JSON
            // as a string, which is parsed again below.
            JSONObject jsonResp = new JSONObject(Utils.httpPost("https://api.orionoid.com", mainJson.toString()));

            if (!jsonResp.getBoolean("success"))
                return "Failed to connect";

            jsonResp = new JSONObject(jsonResp.getString("res"));

            // When the API itself reports failure, its own message is returned.
            if (!jsonResp.getJSONObject("result").getString("status").equals("success"))
                return jsonResp.getJSONObject("result").getString("message");

            status = jsonResp.getJSONObject("data").getString("email");
            planText = "";
            // Each optional part is read in its own try, so a missing plan gives an empty Type and
            // the rest still shows.
            try {
                planText = jsonResp.getJSONObject("data").getJSONObject("subscription").getJSONObject("package").getString("name");
            } catch (Exception ignored) {
            }

            long plantime = 0;
            try {
                plantime = jsonResp.getJSONObject("data").getJSONObject("subscription").getJSONObject("time").getLong("expiration");
                // Expiration arrives in seconds and is scaled to milliseconds for the formatter; a
                // missing value stays 0 and is shown as Never.
                plantime = plantime * 1000;
            } catch (Exception ignored) {
            }

            usageText = "";
            try {
                // The usage block appears only if all six counts can be read; one missing value
                // drops the whole block. Each line reads "name - used/limit".
                int streamsm = jsonResp.getJSONObject("data").getJSONObject("requests").getJSONObject("streams").getJSONObject("daily").getInt("limit");
                int streamsu = jsonResp.getJSONObject("data").getJSONObject("requests").getJSONObject("streams").getJSONObject("daily").getInt("used");
                int hashesm = jsonResp.getJSONObject("data").getJSONObject("requests").getJSONObject("hashes").getJSONObject("daily").getInt("limit");
                int hashesu = jsonResp.getJSONObject("data").getJSONObject("requests").getJSONObject("hashes").getJSONObject("daily").getInt("used");
                int containersm = jsonResp.getJSONObject("data").getJSONObject("requests").getJSONObject("containers").getJSONObject("daily").getInt("limit");

                usageText = "\n\nStreams - " + streamsu + "/" + streamsm +
                        "\nHashes - " + hashesu + "/" + hashesm +
                        "\nContainers - " + jsonResp.getJSONObject("data").getJSONObject("requests").getJSONObject("containers").getJSONObject("daily").getInt("used") + "/" + containersm;
            } catch (Exception ignored) {
            }

            expiresText = "Unknown";
            try {
                if (plantime == 0) {
                    expiresText = "Never";
                } else {
                    // SimpleDateFormat with only a pattern uses the device's default locale and
                    // time zone.
                    DateFormat df = new SimpleDateFormat("MM-dd-yyyy");
                    expiresText = df.format(plantime);
                }
            } catch (Exception ignored) {
            }

            String result = status + "\nType: " + planText + "\nExpires: " + expiresText + usageText;
            return result;
        } catch (Exception e) {
            return "Error getting account status";
        }
    }
}
