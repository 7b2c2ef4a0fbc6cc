package app.syrevia.playet;

import android.content.Intent;
import android.content.SharedPreferences;

import app.syrevia.playet.data.AlldebridHelper;
import app.syrevia.playet.data.EasyDebridHelper;
import app.syrevia.playet.data.OffcloudHelper;
import app.syrevia.playet.data.OrionHelper;
import app.syrevia.playet.data.PremiumizeHelper;
import app.syrevia.playet.data.RealDebridHelper;
import app.syrevia.playet.data.TorboxHelper;
import app.syrevia.playet.data.TraktHelper;
import app.syrevia.playet.ui.NotificationActivity;
import app.syrevia.playet.ui.SettingsFragment;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeydMsgService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            JSONObject license = new JSONObject(WeydGlobals.getLicense(false));
            if (license.has("lifetime") && license.getBoolean("lifetime")) {
                boolean isUserNotification = false;
                // 1 = long notification, 0 = short
                int notificationLength = 0;
                if (remoteMessage.getData().containsKey("UserNotification"))
                    isUserNotification = Objects.equals(remoteMessage.getData().get("UserNotification"), "1");

                if (remoteMessage.getData().containsKey("UserNotificationLength")
                        && Objects.equals(remoteMessage.getData().get("UserNotificationLength"), "LONG"))
                    notificationLength = 1;

                if (remoteMessage.getData().containsKey("forceUploadSettings")) {
                    try {
                        WeydGlobals.refreshLicenseAsync();
                    } catch (Exception ignored) {
                    }
                }


                if (remoteMessage.getData().containsKey("RDAuth")) {
                    try {
                        if (RealDebridHelper.saveRdAuth(remoteMessage.getData().get("RDAuth"))) {
                            if (isUserNotification)
                                Utils.showToast("Real-Debrid Authorized", notificationLength);
                        } else {
                            if (isUserNotification)
                                Utils.showToast("Error saving Real-Debrid Authorization", notificationLength);
                        }
                    } catch (Exception ex) {
                        if (isUserNotification)
                            Utils.showToast("Error saving Real-Debrid Authorization", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("RDLogout")) {
                    try {
                        RealDebridHelper.logout();
                        if (isUserNotification)
                            Utils.showToast("Real-Debrid Logged Out", notificationLength);
                    } catch (Exception ex) {
                        if (isUserNotification)
                            Utils.showToast("Error logging out of Real-Debrid", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("PMAuth")) {
                    try {
                        if (PremiumizeHelper.savePmAuth(remoteMessage.getData().get("PMAuth"))) {
                            if (isUserNotification)
                                Utils.showToast("Premiumize Authorized", notificationLength);
                        } else {
                            if (isUserNotification)
                                Utils.showToast("Error saving Premiumize Authorization", notificationLength);
                        }
                    } catch (Exception ignored) {
                        if (isUserNotification)
                            Utils.showToast("Error saving Premiumize Authorization", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("PMLogout")) {
                    try {
                        PremiumizeHelper.logout();
                        if (isUserNotification)
                            Utils.showToast("Premiumize Logged Out", notificationLength);
                    } catch (Exception ignored) {
                        if (isUserNotification)
                            Utils.showToast("Error logging out of Premiumize", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("ADAuth")) {
                    try {
                        if (AlldebridHelper.saveAdAuth(remoteMessage.getData().get("ADAuth"))) {
                            if (isUserNotification)
                                Utils.showToast("Alldebrid Authorized", notificationLength);
                        } else {
                            if (isUserNotification)
                                Utils.showToast("Error saving Alldebrid Authorization", notificationLength);
                        }
                    } catch (Exception ignored) {
                        if (isUserNotification)
                            Utils.showToast("Error saving Alldebrid Authorization", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("ADLogout")) {
                    try {
                        AlldebridHelper.logout();
                        if (isUserNotification)
                            Utils.showToast("Alldebrid Logged Out", notificationLength);
                    } catch (Exception ignored) {
                        if (isUserNotification)
                            Utils.showToast("Error logging out of Alldebrid", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("TBAuth")) {
                    try {
                        if (TorboxHelper.saveTbAuth(remoteMessage.getData().get("TBAuth"))) {
                            if (isUserNotification)
                                Utils.showToast("Torbox Authorized", notificationLength);
                        } else {
                            if (isUserNotification)
                                Utils.showToast("Error saving Torbox Authorization", notificationLength);
                        }
                    } catch (Exception ignored) {
                        if (isUserNotification)
                            Utils.showToast("Error saving Torbox Authorization", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("TBLogout")) {
                    try {
                        TorboxHelper.logout();
                        if (isUserNotification)
                            Utils.showToast("Torbox Logged Out", notificationLength);
                    } catch (Exception ignored) {
                        if (isUserNotification)
                            Utils.showToast("Error logging out of Torbox", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("EDAuth")) {
                    try {
                        if (EasyDebridHelper.saveEdAuth(remoteMessage.getData().get("EDAuth"))) {
                            if (isUserNotification)
                                Utils.showToast("EasyDebrid Authorized", notificationLength);
                        } else {
                            if (isUserNotification)
                                Utils.showToast("Error saving EasyDebrid Authorization", notificationLength);
                        }
                    } catch (Exception ignored) {
                        if (isUserNotification)
                            Utils.showToast("Error saving EasyDebrid Authorization", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("EDLogout")) {
                    try {
                        EasyDebridHelper.logout();
                        if (isUserNotification)
                            Utils.showToast("EasyDebrid Logged Out", notificationLength);
                    } catch (Exception ignored) {
                        if (isUserNotification)
                            Utils.showToast("Error logging out of EasyDebrid", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("OCAuth")) {
                    try {
                        if (OffcloudHelper.saveOcAuth(remoteMessage.getData().get("OCAuth"))) {
                            if (isUserNotification)
                                Utils.showToast("OffCloud Authorized", notificationLength);
                        } else {
                            if (isUserNotification)
                                Utils.showToast("Error saving OffCloud Authorization", notificationLength);
                        }
                    } catch (Exception ignored) {
                        if (isUserNotification)
                            Utils.showToast("Error saving OffCloud Authorization", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("OCLogout")) {
                    try {
                        OffcloudHelper.logout();
                        if (isUserNotification)
                            Utils.showToast("OffCloud Logged Out", notificationLength);
                    } catch (Exception ignored) {
                        if (isUserNotification)
                            Utils.showToast("Error logging out of OffCloud", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("OrionAuth")) {
                    try {
                        if (OrionHelper.saveOrionAuth(remoteMessage.getData().get("OrionAuth"))) {
                            if (isUserNotification)
                                Utils.showToast("Orion Authorized", notificationLength);
                        } else {
                            if (isUserNotification)
                                Utils.showToast("Error saving Orion Authorization", notificationLength);
                        }
                    } catch (Exception ignored) {
                        if (isUserNotification)
                            Utils.showToast("Error saving Orion Authorization", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("OrionLogout")) {
                    try {
                        OrionHelper.clearOrionSettings();
                        if (isUserNotification)
                            Utils.showToast("Orion Logged Out", notificationLength);
                    } catch (Exception ignored) {
                        if (isUserNotification)
                            Utils.showToast("Error logging out of Orion", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("TraktAuth")) {
                    boolean isPrimaryAccount = false;
                    String uuid = null;
                    String savedTraktAuth = WeydGlobals.prefs.getString("trakt-auth", "");
                    boolean traktCheck = WeydGlobals.checkOfflineModeReminder();
                    if (remoteMessage.getData().containsKey("TraktAuthPrimary"))
                        isPrimaryAccount = Objects.equals(remoteMessage.getData().get("TraktAuthPrimary"), "1");
                    try {
                        String auth = remoteMessage.getData().get("TraktAuth");
                        try {
                            String user = TraktHelper.getUser();
                            JSONObject reader = new JSONObject(user);
                            uuid = reader.getString("uuid");
                            String username = reader.getString("username");
                            String profileUrl = reader.getString("profileurl");
                            WeydGlobals.setTraktProfileUrl(reader.getString("profileurl"));
                            try {
                                if (!uuid.isEmpty())
                                    TraktHelper.saveTraktUser(uuid, username, profileUrl, null);
                            } catch (Exception ignored) {
                            }
                        } catch (Exception ignored) {
                            uuid = null;
                        }


                        if (TraktHelper.saveTraktAuth(auth)) {
                            String user = TraktHelper.getUser();
                            JSONObject reader = new JSONObject(user);
                            String newUuid = reader.getString("uuid");
                            String username = reader.getString("username");
                            String profileUrl = reader.getString("profileurl");
                            WeydGlobals.setTraktProfileUrl(reader.getString("profileurl"));
                            TraktHelper.saveTraktUser(newUuid, username, profileUrl, null);
                            if (isPrimaryAccount) {
                                if (!Objects.equals(uuid, newUuid)) {
                                    TraktHelper.restoreAccount(newUuid);
                                }
                            } else {
                                TraktHelper.restoreAccount(uuid);
                            }
                            if (isUserNotification)
                                Utils.showToast("Trakt Profile Added", notificationLength);
                        } else {
                            if (isUserNotification)
                                Utils.showToast("Error adding Trakt Profile", notificationLength);
                        }
                    } catch (Exception ex) {
                        WeydGlobals.setIsTraktEnabled(traktCheck);
                        if (!savedTraktAuth.isEmpty()) {
                            SharedPreferences.Editor editor = WeydGlobals.prefs.edit();
                            editor.putString("trakt-auth", savedTraktAuth);
                            editor.apply();
                        }
                        if (isUserNotification)
                            Utils.showToast("Error saving Trakt Profile", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("TraktLogout")) {
                    try {
                        TraktHelper.clearAccount();
                        WeydGlobals.setTraktCode("");
                        WeydGlobals.setTraktAuth("{}");
                        WeydGlobals.setIsTraktEnabled(false);
                        if (isUserNotification)
                            Utils.showToast("Trakt Logged Out", notificationLength);
                    } catch (Exception ignored) {
                        if (isUserNotification)
                            Utils.showToast("Error logging out of Trakt", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("RefreshScraper")) {
                    try {
                        String scraperUrl = WeydGlobals.prefs.getString(WeydGlobals.getAppContext().getString(R.string.scraper_url), "");
                        if (scraperUrl.startsWith("http://")) scraperUrl = scraperUrl.replace("http://", "https://");
                        if (!scraperUrl.startsWith("https://")) scraperUrl = "https://" + scraperUrl;
                        Utils.updateScraperScript(scraperUrl);
                        if (Utils.updateScraperScript(scraperUrl)) {
                            if (isUserNotification)
                                Utils.showToast("Scraper script updated", notificationLength);
                        } else {
                            if (isUserNotification)
                                Utils.showToast("Could not get Scraper script from " + scraperUrl, notificationLength);
                        }
                    } catch (Exception ex) {
                        if (isUserNotification)
                            Utils.showToast("Error Updating Scraper", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("CloudRestore")) {
                    try {
                        File file = Utils.downloadBackup(remoteMessage.getData().get("CloudRestore"));
                        if (file == null)
                            throw new Exception("No backup downloaded");
                        if (SettingsFragment.restoreSettings(file)) {
                            if (isUserNotification)
                                Utils.showToast("Settings restored", notificationLength);
                        } else {
                            if (isUserNotification)
                                Utils.showToast("Error restoring settings", notificationLength);
                        }
                        file.delete();
                    } catch (Exception ignored) {
                        if (isUserNotification)
                            Utils.showToast("Error restoring settings", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("CloudBackup")) {
                    try {
                        String url = remoteMessage.getData().get("CloudBackup");
                        File folder = new File(WeydGlobals.getAppContext().getFilesDir() + "/backups");
                        if (!folder.exists()) {
                            folder.mkdir();
                            folder = new File(WeydGlobals.getAppContext().getFilesDir() + "/backups");
                        }
                        String fileName = SettingsFragment.backupSettings(folder);
                        File file = new File(folder + "/" + fileName);
                        if (Utils.uploadBackup(file, url)) {
                            if (isUserNotification)
                                Utils.showToast("Settings backed up to cloud", notificationLength);
                        } else {
                            if (isUserNotification)
                                Utils.showToast("Save to cloud failed", notificationLength);
                        }
                        file.delete();
                    } catch (Exception ignored) {
                        if (isUserNotification)
                            Utils.showToast("Save to cloud failed", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("CheckForUpdate")) {
                    try {
                        if (!WeydGlobals.checkLicense(true, true)) {
                            if (isUserNotification)
                                Utils.showToast("No update required", notificationLength);
                        }
                    } catch (Exception ignored) {
                        if (isUserNotification)
                            Utils.showToast("Error Checking for Update", notificationLength);
                    }
                }

                if (remoteMessage.getData().containsKey("PauseApp")) {
                    try {
                        Intent intent = new Intent(WeydGlobals.getAppContext(), NotificationActivity.class);
                        intent.putExtra(NotificationActivity.EXTRA_DISPLAY_MESSAGE, "This device has been locked by the subscription owner");
                        intent.putExtra(NotificationActivity.EXTRA_DISMISSIBLE, false);
                        intent.putExtra(NotificationActivity.EXTRA_FULL_SCREEN, true);
                        WeydGlobals.getAppContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception ignored) {
                    }
                }

                if (remoteMessage.getData().containsKey("RestoreApp")) {
                    try {
                        Intent mStartActivity = getApplicationContext().getPackageManager().getLeanbackLaunchIntentForPackage(getApplicationContext().getPackageName());
                        if (mStartActivity != null) {
                            mStartActivity = Intent.makeRestartActivityTask(mStartActivity.getComponent());
                            getApplicationContext().startActivity(mStartActivity);
                            Runtime.getRuntime().exit(0);
                        }
                    } catch (Exception ignored) {
                    }
                }

                if (remoteMessage.getData().containsKey("DisplayMessage")) {
                    //full screen
                    //dismissible
                    //message
                    try {
                        Intent intent = new Intent(WeydGlobals.getAppContext(), NotificationActivity.class);
                        intent.putExtra(NotificationActivity.EXTRA_DISPLAY_MESSAGE, remoteMessage.getData().get("DisplayMessage"));
                        if (remoteMessage.getData().containsKey("DisplayMessageDismissible"))
                            intent.putExtra(NotificationActivity.EXTRA_DISMISSIBLE, Objects.equals(remoteMessage.getData().get("DisplayMessageDismissible"), "1"));
                        else
                            intent.putExtra(NotificationActivity.EXTRA_DISMISSIBLE, true);
                        if (remoteMessage.getData().containsKey("DisplayMessageFullScreen"))
                            intent.putExtra(NotificationActivity.EXTRA_FULL_SCREEN, Objects.equals(remoteMessage.getData().get("DisplayMessageFullScreen"), "1"));
                        else
                            intent.putExtra(NotificationActivity.EXTRA_FULL_SCREEN, false);
                        if (remoteMessage.getData().containsKey("DisplayMessageTitle"))
                            intent.putExtra(NotificationActivity.EXTRA_DISPLAY_TITLE, remoteMessage.getData().get("DisplayMessageTitle"));
                        WeydGlobals.getAppContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception ignored) {
                    }
                }

                if (remoteMessage.getData().containsKey("AppSettings")) {
                    try {
                        String settingsJson = remoteMessage.getData().get("AppSettings");
                        if (applySettingsJson(settingsJson)) {
                            WeydGlobals.refreshLicenseAsync();
                            if (isUserNotification)
                                Utils.showToast("Settings updated", notificationLength);
                        } else {
                            if (isUserNotification)
                                Utils.showToast("Settings not updated", notificationLength);
                        }
                    } catch (Exception ignored) {
                        if (isUserNotification)
                            Utils.showToast("Error updating settings", notificationLength);
                    }
                }
            }


            if (remoteMessage.getData().containsKey("AdminDisplayMessage")) {
                Intent intent = new Intent(WeydGlobals.getAppContext(), NotificationActivity.class);
                intent.putExtra(NotificationActivity.EXTRA_DISPLAY_MESSAGE, remoteMessage.getData().get("AdminDisplayMessage"));
                if (remoteMessage.getData().containsKey("AdminDisplayMessageDismissible"))
                    intent.putExtra(NotificationActivity.EXTRA_DISMISSIBLE, Objects.equals(remoteMessage.getData().get("AdminDisplayMessageDismissible"), "1"));
                else
                    intent.putExtra(NotificationActivity.EXTRA_DISMISSIBLE, true);
                if (remoteMessage.getData().containsKey("AdminDisplayMessageFullScreen"))
                    intent.putExtra(NotificationActivity.EXTRA_FULL_SCREEN, Objects.equals(remoteMessage.getData().get("AdminDisplayMessageFullScreen"), "1"));
                else
                    intent.putExtra(NotificationActivity.EXTRA_FULL_SCREEN, false);
                if (remoteMessage.getData().containsKey("AdminDisplayMessageTitle"))
                    intent.putExtra(NotificationActivity.EXTRA_DISPLAY_TITLE, remoteMessage.getData().get("AdminDisplayMessageTitle"));
                WeydGlobals.getAppContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }


        } catch (Exception ignored) {
        }
    }

    private boolean applySettingsJson(String json) {
        try {
            JSONObject reader = new JSONObject(json);
            Iterator<String> keys = reader.keys();
            boolean result = true;
            SharedPreferences.Editor editor = WeydGlobals.prefs.edit();
            while (keys.hasNext()) {
                String key = "";
                try {
                    key = keys.next();
                    if (reader.get(key) instanceof JSONArray) {
                        JSONArray jsonArray = reader.getJSONArray(key);
                        if (jsonArray.length() > 0) {
                            Set<String> values = new HashSet<String>();
                            for (int c = 0; c < jsonArray.length(); c++) {
                                values.add(jsonArray.getString(c));
                            }
                            editor.putStringSet(key, values);
                        } else {
                            editor.putStringSet(key, new HashSet<String>());
                        }

                    } else if (reader.get(key) instanceof String) {
                        editor.putString(key, reader.getString(key));
                        if (key.equals(getString(R.string.scraper_url))) {
                            try {
                                Utils.updateScraperScript(reader.getString(key));
                            } catch (Exception ignored) {
                            }
                            try {
                                Utils.updateScraperScript(reader.getString(key));
                            } catch (Exception ignored) {
                            }
                        }
                    } else if (reader.get(key) instanceof Boolean) {
                        editor.putBoolean(key, reader.getBoolean(key));
                    } else if (reader.get(key) instanceof Integer) {
                        editor.putInt(key, reader.getInt(key));
                    } else if (reader.get(key) instanceof Double) {
                        editor.putFloat(key, (float) reader.getDouble(key));
                    } else if (reader.get(key) instanceof Long) {
                        editor.putLong(key, reader.getLong(key));
                    }
                } catch (
                        Exception e) {
                    result = false;
                }

            }
            editor.apply();
            return result;
        } catch (Exception e) {
            return false;
        }
    }

}
