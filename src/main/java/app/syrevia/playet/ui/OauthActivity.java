/*
 * Runs a device-code sign-in for the service named by `action`, shows the URL and code in a
 * dialog, and polls until the sign-in finishes, fails or times out. onStart takes `action` from
 * the intent and starts runAuthFlow on a background thread. There, showAuthDialog asks the
 * matching helper, or requestAuthSession for "torbox", "offcloud" and "easydebrid", for a code and
 * timing values, then shows the dialog on the UI thread. onResume schedules pollRunnable on
 * `handler`, and each run reschedules itself while the result is pending. For the three
 * requestAuthSession services, checkAuthorization decrypts the returned key with an RSA key from
 * the native library and saves it through the service helper.
 */
package app.syrevia.playet.ui;

import com.nimbusds.jose.JOSEException;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.Toast;

import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.data.AlldebridHelper;
import app.syrevia.playet.data.EasyDebridHelper;
import app.syrevia.playet.data.OffcloudHelper;
import app.syrevia.playet.data.OrionHelper;
import app.syrevia.playet.data.PremiumizeHelper;
import app.syrevia.playet.data.RealDebridHelper;
import app.syrevia.playet.data.TorboxHelper;
import app.syrevia.playet.data.TraktHelper;

import com.google.firebase.messaging.FirebaseMessaging;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.text.ParseException;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

/**
 * Polls return 1 when authorized, 0 while still pending and -1 on failure, and every caller here
 * branches on those three values.
 */
public class OauthActivity extends Activity {
  /**
   * Cleared only by the dialog buttons; once false, a pending pollRunnable returns at once and
   * does not reschedule itself.
   */
  private boolean polling = true;
  /**
   * Counts completed polls; it is incremented only when a poll finishes without throwing.
   */
  private int pollCount = 1;
  /**
   * Delay between polls, in milliseconds. showAuthDialog may replace it with the server's refresh
   * interval, for example 5 seconds gives 5000.
   */
  private long pollIntervalMs = 5000;
  /**
   * Time allowed from startedAt before the code counts as expired, five minutes (300000 ms) unless
   * showAuthDialog sets the server's expiry.
   */
  private long timeoutMs = 5 * 60 * 1000;
  /**
   * Set by showAuthDialog before the service request; polls compare startedAt + timeoutMs with the
   * current time.
   */
  private long startedAt;
  /**
   * Service key that selects the branch in showAuthDialog, pollRunnable, requestAuthSession and
   * checkAuthorization; it is saved across recreation.
   */
  private String action = "";
  /**
   * Makes sure the Cancel button is switched to focusable only once, on the first poll that finds
   * the dialog.
   */
  private boolean focusSet = false;
  /**
   * True once the auth flow has been started, so a restarted or recreated activity neither starts
   * a second flow and ignores onStart, and onResume knows to resume polling.
   */
  private boolean dialogBuilt = false;
  private AlertDialog dialog;
  /**
   * Created on the thread that builds the activity, so posted polls run on that thread's looper.
   */
  private final Handler handler = new Handler();

  /**
   * Parsed "res" object from a successful requestAuthSession; checkAuthorization reads code,
   * service_id and refresh_token from it.
   */
  private JSONObject serviceData = null;
  /**
   * The id and secret sent with every check; null until a session request succeeds, and reset to
   * null when the server rejects a check.
   */
  private JSONObject clientCredentials = null;

  /**
   * One polling step: it asks the right service whether the user has approved the code, then
   * either closes the activity or schedules itself again after pollIntervalMs.
   */
  private final Runnable pollRunnable = new Runnable() {
    @Override
    public void run() {
      // Stops a callback already in the handler queue after the user pressed Cancel or OK.
      if (!polling) {
        return;
      }
      // presentDialog leaves Cancel unfocusable, so it cannot take focus until the first poll
      // after the dialog appears; if the dialog is not yet built, the exception is swallowed and
      // the next poll tries again.
      if (pollCount >= 1 && !focusSet) {
        try {
          Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
          negativeButton.setFocusable(true);
          focusSet = true;
        } catch (Exception ignored) {
        }
      }
      // Any exception, from network or parsing, skips the result handling and reschedules the poll
      // as if the answer were pending.
      try {
        int result = 0;
        switch (action) {
          case "real-debrid":
            result = RealDebridHelper.pollAuthorization();
            break;
          case "premiumize":
            result = PremiumizeHelper.pollAuthorization();
            break;
          case "alldebrid":
            result = AlldebridHelper.pollAuthorization();
            break;
          case "torbox":
          case "offcloud":
          case "easydebrid":
            // These three services share one server-side check, so their session state lives in
            // serviceData and clientCredentials and not in a helper.
            result = checkAuthorization();
            break;
          case "orion":
            result = OrionHelper.pollAuthorization();
            break;
          case "trakt":
            result = TraktHelper.pollAuthorization();
            break;
          case "weyd":
            result = WeydGlobals.pollAuthorization();
            // On success the messaging token is requested; the listener only returns, so the
            // result is not used here.
            if (result == 1) {
              try {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                  if (!task.isSuccessful()) {
                    return;
                  }
                });
              } catch (Exception ignored) {
              }
            }
            break;
          default:
            goBack();
        }

        // Authorized: the dialog is closed and the activity leaves without scheduling another
        // poll.
        if (result == 1) {
          try { dialog.dismiss(); } catch (Exception ignored) {}
          goBack();
        } else if (result == 0) {
          // With startedAt 1000 and timeoutMs 300000, a poll at 250000 reschedules, while one at
          // 302000 shows the expiry toast and leaves.
          if (startedAt + timeoutMs > System.currentTimeMillis()) {
            handler.postDelayed(pollRunnable, pollIntervalMs);
          } else {
            Utils.showToast("Code expired. Try again", Toast.LENGTH_LONG);
            try { dialog.dismiss(); } catch (Exception ignored) {}
            goBack();
          }
        } else if (result == -1) {
          Utils.showToast("Error authenticating. Try again", Toast.LENGTH_LONG);
          try { dialog.dismiss(); } catch (Exception ignored) {}
          goBack();
        }
        pollCount++;
      } catch (Exception e) {
        // After the timeout, an exception ends polling silently and leaves the dialog open.
        if (startedAt + timeoutMs > System.currentTimeMillis()) {
          handler.postDelayed(pollRunnable, pollIntervalMs);
        }
      }
    }
  };

  static {
    // Must load before any getNative call, because the static native methods are bound from this
    // library.
    System.loadLibrary("weyd");
  }

  /**
   * The five static strings are Base64 text. getNative1 holds a JWK key, getNative2 an object with
   * id and secret, and getNative3 to getNative5 objects whose id becomes service_id.
   */
  private static native String getNative1();
  private static native String getNative2();
  private static native String getNative3();
  private static native String getNative4();
  private static native String getNative5();

  /**
   * Reverses server-side encryption of auth_data: the Base64 text is decoded, then decrypted with
   * RSA-OAEP using SHA-256, and the bytes are read as a string.
   */
  private String decrypt(String encryptedData) throws JOSEException, InvalidKeyException, NoSuchAlgorithmException, ParseException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    PrivateKey privateKey = loadPrivateKey();
    // The padding scheme must match the one used when the data was encrypted; otherwise doFinal
    // throws BadPaddingException.
    Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
    cipher.init(Cipher.DECRYPT_MODE, privateKey);
    byte[] decryptedData = cipher.doFinal(Base64.getDecoder().decode(encryptedData));
    return new String(decryptedData);
  }

  /**
   * Opens a code session for the services that use requestAuthSession and stores the reply for
   * polling. It returns false on a false success flag or on any exception, so callers only need
   * the boolean.
   */
  private boolean requestAuthSession() {
    try {
      JSONObject requestBody = new JSONObject();
      // This local hides the field of the same name and is copied into the field only on success,
      // so a failed request leaves the earlier fields unchanged.
      JSONObject clientCredentials = new JSONObject(new String(Base64.getDecoder().decode(getNative2())));
      requestBody.put("client_id", clientCredentials.getString("id"));
      requestBody.put("client_secret", clientCredentials.getString("secret"));
      // Asks the server to return auth_data encrypted, which is why checkAuthorization must call
      // decrypt.
      requestBody.put("encrypt_data", true);

      // Add service_id from the service's native credentials
      switch (action) {
        case "torbox":
          JSONObject tbCredentials = new JSONObject(new String(Base64.getDecoder().decode(getNative3())));
          requestBody.put("service_id", tbCredentials.getString("id"));
          break;
        case "offcloud":
          JSONObject ocCredentials = new JSONObject(new String(Base64.getDecoder().decode(getNative4())));
          requestBody.put("service_id", ocCredentials.getString("id"));
          break;
        case "easydebrid":
          JSONObject edCredentials = new JSONObject(new String(Base64.getDecoder().decode(getNative5())));
          requestBody.put("service_id", edCredentials.getString("id"));
          break;
      }

      // This call runs on the background thread started in onStart, not on the UI thread.
      String response = Utils.httpPostRawWithHeaders("https://devauth.app/api/getCode", requestBody.toString(), "{\"Content-Type\":\"application/json\"}");
      JSONObject jsonResponse = new JSONObject(response);

      // getBoolean throws if "success" is missing, and the catch below turns that into false.
      if (jsonResponse.getBoolean("success")) {
        this.serviceData = new JSONObject(jsonResponse.getString("res"));
        // Both fields are set together only after the response has parsed, so checkAuthorization
        // sees either both or neither.
        this.clientCredentials = clientCredentials;
        return true;
      } else {
        return false;
      }
    } catch (Exception e){
      return false;
    }
  }

  // Private key parsed from the Base64 string supplied by the native library
  private PrivateKey loadPrivateKey() throws JOSEException, ParseException {
    // The native string is Base64 text whose decoded form is parsed by JWK into a key
    // holder.
    byte[] decodedKeyBytes = Base64.getDecoder().decode(getNative1());
    String decodedKeyString = new String(decodedKeyBytes);
    // The cast assumes the parsed JWK is an RSA key; another key type throws ClassCastException,
    // which is not caught here.
    RSAKey privateKeyHolder = (RSAKey) JWK.parse(decodedKeyString);
    return privateKeyHolder.toPrivateKey();
  }

  /**
   * Wraps showAuthDialog so an unexpected exception on the background thread ends the flow quietly
   * instead of failing the future.
   */
  private void runAuthFlow() {
    try {
      showAuthDialog();
    } catch (Exception ignored) {
    }
  }

  /**
   * Must run on the UI thread; it keeps the shown dialog in `dialog` so the poll and buttons can
   * dismiss it later.
   */
  private void presentDialog(AlertDialog.Builder builder){
    dialog = builder.show();
    // Cancel starts unfocusable; pollRunnable makes it focusable on its first run.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setFocusable(false);
  }

  /**
   * One poll for the requestAuthSession services. The 429 return code counts as pending, an
   * approved session yields the decrypted key, and other failures yield -1.
   */
  private int checkAuthorization() {
    try {
      // Without a successful session there is nothing to check, so the poll fails right away.
      if (clientCredentials == null || serviceData == null) return -1;

      JSONObject requestBody = new JSONObject();
      requestBody.put("client_id", clientCredentials.getString("id"));
      requestBody.put("client_secret", clientCredentials.getString("secret"));
      requestBody.put("service_id", serviceData.getString("service_id"));
      requestBody.put("refresh_token", serviceData.getString("refresh_token"));

      String response = Utils.httpPostRawWithHeaders("https://devauth.app/api/checkCode", requestBody.toString(), "{\"Content-Type\":\"application/json\"}");
      JSONObject jsonResponse = new JSONObject(response);
      // A 429 return code is read before "success", so a throttled check just waits for the next
      // interval.
      if (jsonResponse.getInt("return_code") == 429) {
        return 0;
      }
      if (jsonResponse.getBoolean("success")) {
        // "res" arrives as a JSON string inside the reply and has to be parsed a second time.
        JSONObject res = new JSONObject(jsonResponse.getString("res"));
        if (res.getBoolean("success")) {
          JSONObject data = res.getJSONObject("data");
          // False means the user has not finished yet, so 0 keeps polling.
          boolean authProcessed = data.getBoolean("auth_processed");

          if (authProcessed) {
            // Decrypt auth_data with the RSA private key
            String encryptedAuthData = data.getString("auth_data");
            // A key or padding error here lands in the outer catch and returns -1, which ends
            // polling with an error toast.
            String decryptedAuthData = decrypt(encryptedAuthData);

            JSONObject storedData = new JSONObject(decryptedAuthData);
            // The saved value has the form {"raw_api":true,"api_key_raw":"<key>"}, built the same
            // way for all three services.
            JSONObject wrapper = new JSONObject();
            wrapper.put("raw_api", true);
            wrapper.put("api_key_raw", storedData.getString("api_key"));

            switch (action) {
              case "torbox":
                TorboxHelper.saveTbAuth(wrapper.toString());
                break;
              case "offcloud":
                OffcloudHelper.saveOcAuth(wrapper.toString());
                break;
              case "easydebrid":
                EasyDebridHelper.saveEdAuth(wrapper.toString());
                break;
            }

            // Returns 1 even when action matches none of the three cases and nothing was saved.
            return 1;
          } else {
            return 0;
          }
        } else {
          // The server rejected the session, so both fields are cleared and any later check fails
          // at the null check.
          this.serviceData = null;
          this.clientCredentials = null;
          return -1;
        }
      } else {
        return -1;
      }
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Leaves the activity through the normal back handling; exceptions are swallowed so this can be
   * called from any branch.
   */
  private void goBack() {
    try {
      onBackPressed();
    } catch (Exception ignored) {
    }
  }

  /**
   * Runs on a background thread, so network calls are allowed here, and dialog work is passed to
   * runOnUiThread. Each branch fills code and url, sets timeoutMs and pollIntervalMs, and on any
   * error shows a toast, leaves and returns before a dialog is built.
   */
  private void showAuthDialog(){
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    String code = "";
    String url = "";
    String additional = "";
    // Set before the service request, so time spent on that request counts against timeoutMs.
    startedAt = System.currentTimeMillis();
    switch (action) {
      case "real-debrid":
        builder.setTitle("Authenticate with RD");
        try {
          String res = RealDebridHelper.authorizeUser();
          JSONObject jsonRes = new JSONObject(res);
          code = jsonRes.getString("code");
          // The helper marks an invalid license with this code value, so the branch shows a
          // message dialog and returns before the URL and code message is built.
          if (code.equals("INVALID LICENSE")) {
            builder.setMessage("\nweyd license is not valid for premium features.\n\nCheck subscription and try again.");
            builder.setNegativeButton("OK",
                (dialog, which) -> {
                  // The lambda parameter named dialog hides the field, so the outer instance is
                  // named explicitly.
                  try { OauthActivity.this.dialog.dismiss(); } catch (Exception e) {}
                  polling = false;
                  goBack();
                });
            // The license dialog is shown directly and not stored in `dialog`.
            runOnUiThread(builder::show);
            return;
          }
          url = jsonRes.getString("url");
          // Server values are in seconds: expires_seconds 600 gives timeoutMs 600000.
          timeoutMs = jsonRes.getLong("expires_seconds") * 1000;
          pollIntervalMs = jsonRes.getLong("refresh_interval_seconds") * 1000;
        } catch (Exception ignored) {
          Utils.showToast("Error authenticating with RD", Toast.LENGTH_LONG);
          goBack();
          return;
        }
        break;
      case "offcloud":
        builder.setTitle("Authenticate with OC");
        try {
          // These services check the license locally before opening a session.
          if (!WeydGlobals.isLicenseValid()) {
            builder.setMessage("\nweyd license is not valid for premium features.\n\nCheck subscription and try again.");
            builder.setNegativeButton("OK",
                (dialog, which) -> {
                  try { OauthActivity.this.dialog.dismiss(); } catch (Exception e) {}
                  polling = false;
                  goBack();
                });
            runOnUiThread(builder::show);
            return;
          }

          if (!requestAuthSession()) {
            Utils.showToast("Error authenticating with OC", Toast.LENGTH_LONG);
            goBack();
            return;
          }

          // After requestAuthSession returns true, serviceData is non-null; a missing key throws
          // and lands in the catch below.
          code = this.serviceData.getString("code");
          url = this.serviceData.getString("auth_url");
          // The direct URL is appended after the code line in the final message.
          additional = "\n\nOr go directly to URL: " + this.serviceData.getString("direct_url");

          // Use default timeout and poll interval
          timeoutMs = 5 * 60 * 1000;
          pollIntervalMs = 5000;
        } catch (Exception ignored) {
          Utils.showToast("Error authenticating with OC", Toast.LENGTH_LONG);
          goBack();
          return;
        }
        break;
      case "torbox":
        builder.setTitle("Authenticate with Torbox");
        try {
          if (!WeydGlobals.isLicenseValid()) {
            builder.setMessage("\nweyd license is not valid for premium features.\n\nCheck subscription and try again.");
            builder.setNegativeButton("OK",
                (dialog, which) -> {
                  try { OauthActivity.this.dialog.dismiss(); } catch (Exception e) {}
                  polling = false;
                  goBack();
                });
            runOnUiThread(builder::show);
            return;
          }

          if (!requestAuthSession()) {
            Utils.showToast("Error authenticating with TB", Toast.LENGTH_LONG);
            goBack();
            return;
          }

          code = this.serviceData.getString("code");
          url = this.serviceData.getString("auth_url");
          additional = "\n\nOr go directly to URL: " + this.serviceData.getString("direct_url");

          // Use default timeout and poll interval
          timeoutMs = 5 * 60 * 1000;
          pollIntervalMs = 5000;
        } catch (Exception ignored) {
          Utils.showToast("Error authenticating with TB", Toast.LENGTH_LONG);
          goBack();
          return;
        }
        break;
      case "easydebrid":
        builder.setTitle("Authenticate with ED");
        try {
          if (!WeydGlobals.isLicenseValid()) {
            builder.setMessage("\nweyd license is not valid for premium features.\n\nCheck subscription and try again.");
            builder.setNegativeButton("OK",
                (dialog, which) -> {
                  try { OauthActivity.this.dialog.dismiss(); } catch (Exception e) {}
                  polling = false;
                  goBack();
                });
            runOnUiThread(builder::show);
            return;
          }

          if (!requestAuthSession()) {
            Utils.showToast("Error authenticating with ED", Toast.LENGTH_LONG);
            goBack();
            return;
          }

          code = this.serviceData.getString("code");
          url = this.serviceData.getString("auth_url");
          additional = "\n\nOr go directly to URL: " + this.serviceData.getString("direct_url");

          // Use default timeout and poll interval
          timeoutMs = 5 * 60 * 1000;
          pollIntervalMs = 5000;
        } catch (Exception ignored) {
          Utils.showToast("Error authenticating with ED", Toast.LENGTH_LONG);
          goBack();
          return;
        }
        break;
      case "premiumize":
        builder.setTitle("Authenticate with PM");
        try {
          String res = PremiumizeHelper.authorizeUser();
          JSONObject jsonRes = new JSONObject(res);
          code = jsonRes.getString("code");
          if (code.equals("INVALID LICENSE")) {
            builder.setMessage("\nweyd license is not valid for premium features.\n\nCheck subscription and try again.");
            builder.setNegativeButton("OK",
                (dialog, which) -> {
                  try { OauthActivity.this.dialog.dismiss(); } catch (Exception e) {}
                  polling = false;
                  goBack();
                });
            runOnUiThread(builder::show);
            return;
          }
          url = jsonRes.getString("url");
          timeoutMs = jsonRes.getLong("expires_seconds") * 1000;
          pollIntervalMs = jsonRes.getLong("refresh_interval_seconds") * 1000;
        } catch (Exception ignored) {
          Utils.showToast("Error authenticating with PM", Toast.LENGTH_LONG);
          goBack();
          return;
        }
        break;
      case "alldebrid":
        builder.setTitle("Authenticate with AD");
        try {
          String res = AlldebridHelper.authorizeUser();
          JSONObject jsonRes = new JSONObject(res);
          code = jsonRes.getString("code");
          if (code.equals("INVALID LICENSE")) {
            builder.setMessage("\nweyd license is not valid for premium features.\n\nCheck subscription and try again.");
            builder.setNegativeButton("OK",
                (dialog, which) -> {
                  try { OauthActivity.this.dialog.dismiss(); } catch (Exception e) {}
                  polling = false;
                  goBack();
                });
            runOnUiThread(builder::show);
            return;
          }
          url = jsonRes.getString("url");
          timeoutMs = jsonRes.getLong("expires_seconds") * 1000;
          // The expiry comes from the server, but the interval stays fixed at 5000 ms.
          pollIntervalMs = 5000;
        } catch (Exception ignored) {
          Utils.showToast("Error authenticating with AD", Toast.LENGTH_LONG);
          goBack();
          return;
        }
        break;
      case "orion":
        builder.setTitle("Authenticate with Orion");
        try {
          String res = OrionHelper.authorizeUser();
          JSONObject jsonRes = new JSONObject(res);
          code = jsonRes.getString("code");
          if (code.equals("INVALID LICENSE")) {
            builder.setMessage("\nweyd license is not valid for premium features.\n\nCheck subscription and try again.");
            builder.setNegativeButton("OK",
                (dialog, which) -> {
                  try { OauthActivity.this.dialog.dismiss(); } catch (Exception e) {}
                  polling = false;
                  goBack();
                });
            runOnUiThread(builder::show);
            return;
          }
          url = jsonRes.getString("url");
          additional = "\n\nOr go directly to URL: " + jsonRes.getString("direct");
          // The timeout stays fixed at five minutes, while the interval comes from the server.
          timeoutMs = 5 * 60 * 1000;
          pollIntervalMs = jsonRes.getLong("refresh_interval_seconds") * 1000;
        } catch (Exception ignored) {
          Utils.showToast("Error authenticating with Orion", Toast.LENGTH_LONG);
          goBack();
          return;
        }
        break;
      case "trakt":
        builder.setTitle("Authenticate with Trakt");
        try {
          String res = TraktHelper.authorizeUser();
          JSONObject jsonRes = new JSONObject(res);
          code = jsonRes.getString("code");
          if (code.equals("INVALID LICENSE")) {
            builder.setMessage("\nweyd license is not valid for premium features.\n\nCheck subscription and try again.");
            builder.setNegativeButton("OK",
                (dialog, which) -> {
                  try { OauthActivity.this.dialog.dismiss(); } catch (Exception e) {}
                  polling = false;
                  goBack();
                });
            runOnUiThread(builder::show);
            return;
          }
          url = jsonRes.getString("url");
          timeoutMs = jsonRes.getLong("expires_seconds") * 1000;
          pollIntervalMs = jsonRes.getLong("refresh_interval_seconds") * 1000;
        } catch (Exception ignored) {
          Utils.showToast("Error authenticating with Trakt", Toast.LENGTH_LONG);
          goBack();
          return;
        }
        break;
      case "weyd":
        builder.setTitle("Authenticate Device to nyll");
        try {
          // This branch has no license check and no INVALID LICENSE code test.
          String res = WeydGlobals.authorizeDevice();
          JSONObject jsonRes = new JSONObject(res);
          code = jsonRes.getString("code");
          url = jsonRes.getString("url");
          timeoutMs = jsonRes.getLong("expires_seconds") * 1000;
          pollIntervalMs = jsonRes.getLong("refresh_interval_seconds") * 1000;
        } catch (Exception ignored) {
          Utils.showToast("Error authenticating with nyll", Toast.LENGTH_LONG);
          goBack();
          return;
        }
        break;
      default:
        goBack();
    }
    // Only branches that fall through reach this point, so the license dialogs keep their own
    // message.
    builder.setMessage("Go to URL: " + url + "\n\nEnter code: " + code + additional);
    builder.setNegativeButton("Cancel",
        (dialog, which) -> {
          try {
            // Same explicit outer reference, because the lambda parameter named dialog hides the
            // field.
            OauthActivity.this.dialog.dismiss();
          } catch (Exception ignored) {
          }
          // Set before goBack so a poll already queued returns at once.
          polling = false;
          goBack();
        });
    // Building the dialog must happen on the UI thread, because this method runs on a background
    // thread.
    runOnUiThread(() -> presentDialog(builder));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A restored action is not empty, so onStart keeps it, and a restored dialogBuilt of true
    // stops onStart from asking the server for a new code.
    if (savedInstanceState != null) {
      try {
        action = savedInstanceState.getString("action");
        dialogBuilt = savedInstanceState.getBoolean("saveDialogBuilt");
        WeydGlobals.setTraktProfileUrl(savedInstanceState.getString("savedTraktProfileUrl"));
      } catch (Exception ignored) {
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    try {
      // Stops polling while the activity is not in the foreground; onResume schedules it again.
      handler.removeCallbacks(pollRunnable);
    } catch (Exception ignored) {
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The first poll runs one interval after resume, because onStart has just set dialogBuilt to
    // true.
    if (dialogBuilt) {
      handler.postDelayed(pollRunnable, pollIntervalMs);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    savedInstanceState.putString("action", action);
    savedInstanceState.putBoolean("saveDialogBuilt", dialogBuilt);
    // Saved alongside the auth state so onCreate can restore it with WeydGlobals.setTraktProfileUrl
    // after recreation.
    savedInstanceState.putString("savedTraktProfileUrl", WeydGlobals.getTraktProfileUrl());
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The intent action is used only when none was restored, so a recreated activity keeps its
    // saved service.
    if (action.isEmpty() && getIntent().getAction() != null) {
      action = getIntent().getAction();
    }
    if (!dialogBuilt) {
      // The flow runs on the common pool, keeping network calls off the UI thread.
      CompletableFuture.runAsync(this::runAuthFlow);
      // Set right after submitting, before the flow finishes, so a later onStart does not start it
      // a second time.
      dialogBuilt = true;
    }
  }
}
