package app.syrevia.playet;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.annotation.Keep;

import app.syrevia.playet.ui.NotificationActivity;
import app.syrevia.playet.ui.PlaybackFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import version.ContentProviderContract;

import request.RequestState;

import update.AppUpdater;

/**
 * Persistent state for the application.
 */
public class WeydGlobals extends Application {

    /**
     * Application context.
     */
    private static Context appContext;

    /**
     * Preferences.
     */
    public static SharedPreferences prefs;

    /** Screen layout size bits of the device configuration. */
    private static int screenSize;

    /**
     * Movie watch list.
     */
    private static List movieWatchList;

    /**
     * Movie history list.
     */
    private static List movieHistoryList;

    /**
     * TV show watch list.
     */
    private static List tvWatchList;

    /**
     * TV show history list.
     */
    private static List tvHistoryList;

    /**
     * Episode list.
     */
    private static List episodeList;

    /**
     * Last sync date.
     */
    private static Date lastSyncDate;

    /**
     * Last update date.
     */
    private static Date lastUpdateDate;

    /**
     * Last fetch date.
     */
    private static Date lastFetchDate;

    /**
     * Date of last seen item.
     */
    private static Date lastSeenDate;

    /**
     * Last refresh date.
     */
    private static Date lastRefreshDate;

    /**
     * Unix time that license was last checked.
     */
    private static long lastLicenseCheckTime = 0L;

    /**
     * Unix time that last daily check occurred
     */
    private static long lastDailyCheckTime = 0L;

    /**
     * Unix time that last hourly check occurred
     */
    private static long lastHourlyCheckTime = 0L;

    /**
     * Unix time that the license was last refreshed.
     */
    private static long lastLicenseRefreshTime = 0L;

    /**
     * Unix time when the last Trakt offline mode reminder was shown.
     */
    private static long lastReminderTime = 0L;

    /**
     * Map of full country names to country codes.
     */
    private static final Map countryCodes = new HashMap();

    /**
     * Content rating codes.
     */
    private static final Map ratingCodes = new HashMap();

    /** Load the native library. */
    static {

        // Runs at class initialisation, before any native method here can be called. If the
        // library fails to load, UnsatisfiedLinkError is thrown and the class cannot be used.
        System.loadLibrary("weyd");
    }

    //
    // Whether CalendarBuilderService is caching calendar titles' details
    //
    private static boolean calendarCaching = false;

    /**
     * Trakt device code (OAuth).
     */
    private static String traktCode = "";

    /**
     * Real-Debrid device code (OAuth).
     */
    private static String realDebridCode = "";

    /**
     * Premiumize device code (OAuth).
     */
    private static String premiumizeCode = "";

    /**
     * AllDebrid device code (OAuth).
     */
    private static String alldebridCode = "";

    /**
     * Orion device code (OAuth).
     */
    private static String orionCode = "";

    /**
     * Torbox device code (OAuth).
     */
    private static String torboxCode = "";

    /**
     * Off-Cloud device code (OAuth).
     */
    private static String offCloudCode = "";

    /**
     * EasyDebrid device code (OAuth).
     */
    private static String easyDebridCode = "";

    // States for request management
    private static HashMap requestStates;
    // Seen values tracking
    private static HashMap seenValues;

    //
    // Executor for running network actions in background threads
    //
    private static ExecutorService networkExecutor = null;

    // Playback fragment for command signaling
    private static PlaybackFragment playbackFragment = null;

    // Track refresh attempts
    private static int refreshAttempts = 0;

    // Avatar URL of the signed-in Trakt profile
    private static String traktProfileUrl = "";

    /**
     * Scheduled executor for implementing delayed jobs.
     */
    private static final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(10);

    /**
     * The system's public IP address
     */
    private static String publicIp = "";

    /**
     * Unix time the public IP address was fetched.
     */
    private static long publicIpTime = 0L;

    /**
     * Mark that a value has been seen for a key.
     */
    public static boolean markValueSeen(int key, String value) {
        // An unknown key reports the value as already seen, so callers skip values for requests
        // that were removed or never created. The first value for a key returns false and starts
        // its list. A repeat, matched by equals, returns true. The lookup is linear in the number
        // of values already recorded.
        if (!requestStates.containsKey(key)) {
            return true;
        }
        if (!seenValues.containsKey(key)) {
            List list = new ArrayList();
            list.add(value);
            seenValues.put(key, list);
            return false;
        } else {
            List list = (List) seenValues.get(key);
            if (list.contains(value)) {
                return true;
            } else {
                list.add(value);
                seenValues.put(key, list);
                return false;
            }
        }
    }

    /**
     * Whether auto play is enabled
     * @return Whether enabled
     */
    public static boolean isAutoPlayEnabled() {
        return prefs.getBoolean(appContext.getString(R.string.settings_key_auto_play), appContext.getResources().getBoolean(R.bool.settings_default_auto_play));
    }

    /**
     * Whether the action menus offer playing the next episode (the auto play setting)
     * @return Whether enabled
     */
    public static boolean isPlayNextEnabled() {
        return isAutoPlayEnabled();
    }

    /**
     * Whether EasyDebrid is enabled by user
     * @return Whether enabled by user
     */
    public static boolean isEasyDebridEnabled() {
        try {
            new JSONObject(getLicense(false));
        } catch (Exception e) {
        }
        // Requires both the stored license-valid flag and the user toggle, which defaults to off.
        return isLicenseValid() && prefs.getBoolean(getAppContext().getString(R.string.settings_key_easy_debrid_enabled), false);
    }

    /**
     * Run an executor.
     * @param executor Executor instance
     * @param command Command to execute
     */
    private static void runOn(final Executor executor, final Runnable command) {
        executor.execute(command);
    }

    /**
     * Get a delayed executor
     * @param delay Delay to wait
     * @param unit Unit of time
     * @param executor Executor instance
     * @param command Command to execute
     */
    private static void runDelayed(final Executor executor, long delay, TimeUnit unit, final Runnable command) {
        // The scheduler only waits. When the delay ends, the command is handed to the given
        // executor, so long work never holds one of the scheduler's 10 threads.
        WeydGlobals.scheduler.schedule(() -> runOn(executor, command), delay, unit);
    }

    /**
     * Whether the licensed sync feature is enabled.
     * @return If enabled
     */
    public static boolean isLicensedSyncEnabled() {
        // Also requires EasyDebrid to be enabled, not just this feature's own preference.
        return isEasyDebridEnabled() && prefs.getBoolean(appContext.getString(R.string.settings_key_use_licensed_sync), appContext.getResources().getBoolean(R.bool.settings_default_use_licensed_sync));
    }

    /**
     * Delay an action.
     * @param delay Delay to wait
     * @param unit Unit of time
     */
    public static Executor delayedExecutor(long delay, TimeUnit unit) {
        return delayedExecutorWith(delay, unit, ForkJoinPool.commonPool());
    }

    /**
     * Whether the license is valid.
     * @return Whether valid
     */
    public static boolean isLicenseValid() {
        return prefs.getBoolean("license-valid", false);
    }


    /**
     * Gets the public IP address
     */
    private static void fetchPublicIp() {
        try {
            publicIp = WeydGlobals.getIPAddress();
        } catch (Exception e) {
        }
    }

    /**
     * Whether CalendarBuilderService is caching calendar titles' details.
     * @return If caching is in progress
     */
    public static boolean isCalendarCaching() { return calendarCaching; }

    /**
     * Upload settings for lifetime subscriber
     */
    private static void uploadLifetimeSettings() {
        try {
            JSONObject license = new JSONObject(getLicense(false));
            // Only lifetime licenses upload settings. All exceptions, including JSON parse errors,
            // are swallowed.
            if (license.has("lifetime") && license.getBoolean("lifetime")) {
                    uploadSettingsNative();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Whether secondary filtering is disabled
     * @return Whether disabled
     */
    public static boolean isSecondaryFilterOff() {
        return !prefs.getBoolean(appContext.getString(R.string.settings_key_disable_second_filtering), appContext.getResources().getBoolean(R.bool.settings_default_disable_second_filtering));
    }

    /**
     * Check whether subtitle options enabled
     * @return Whether enabled
     */
    public static boolean isSubtitleOptionEnabled() {
        return prefs.getBoolean(appContext.getString(R.string.settings_key_enable_subtitle_options), appContext.getResources().getBoolean(R.bool.settings_default_enable_subtitle_options));
    }

    /**
     * Whether OffCloud is enabled (requires a lifetime license)
     * @return Whether enabled
     */
    public static boolean isOffCloudEnabled() {
        boolean lifetime;
        try {
            JSONObject license = new JSONObject(getLicense(false));
            // Lifetime status requires the license JSON to hold "lifetime" true. A parse failure
            // or missing key counts as not lifetime. The license-valid flag and the user toggle
            // are also required.
            lifetime = license.has("lifetime") && license.getBoolean("lifetime");
        } catch (Exception e) {
            lifetime = false;
        }
        return isLicenseValid() && lifetime && prefs.getBoolean(getAppContext().getString(R.string.settings_key_off_cloud_enabled), false);
    }

    /**
     * Check whether automatic status check is enabled
     * @return Whether enabled
     */
    public static boolean isAutoCheckEnabled() {
        return prefs.getBoolean(appContext.getString(R.string.settings_key_auto_check_status), appContext.getResources().getBoolean(R.bool.settings_default_auto_check_status));
    }

    /**
     * Check whether OffCloud cloud optimization is enabled
     * @return Whether enabled
     */
    public static boolean isCloudOptimizeEnabled() {
        return isOffCloudEnabled() && prefs.getBoolean(appContext.getString(R.string.settings_key_cloud_optimize_search), appContext.getResources().getBoolean(R.bool.settings_default_cloud_optimize_search));
    }

    /**
     * Remove the entry for the given key.
     * @param key The key
     */
    public static void removeRequest(int key) {
        try {
            // Removing an absent key does nothing. The catch also covers maps not yet created in
            // onCreate.
            requestStates.remove(key);
        } catch (Exception ignored) {
        }
        try {
            seenValues.remove(key);
        } catch (Exception ignored) {
        }
    }

    /**
     * Whether Orion is enabled
     * @return Whether enabled
     */
    public static boolean isOrionEnabled() {
        return isLicenseValid() && prefs.getBoolean("OrionEnabled", false);
    }

    /**
     * Reset number of refresh attempts
     */
    public static void resetRefreshAttempts() {
        refreshAttempts = 0;
    }

    /**
     * Whether prefetching is turned off
     * @return Whether disabled
     */
    public static boolean isPrefetchDisabled() {
        return !prefs.getBoolean(appContext.getString(R.string.settings_key_disable_prefetch), appContext.getResources().getBoolean(R.bool.settings_default_disable_prefetch));
    }

    /**
     * Set the movie history list.
     */
    public static void setMovieHistoryList(List movieHistoryList) {
        WeydGlobals.movieHistoryList = movieHistoryList;
    }

    /**
     * Whether Premiumize is enabled
     * @return Whether enabled
     */
    public static boolean isPremiumizeEnabled() {
        return isLicenseValid() && prefs.getBoolean(getAppContext().getString(R.string.settings_key_premiumize_enabled), false);
    }

    /**
     * Set the last item seen date.
     */
    public static void setLastSeenDate(Date lastSeenDate) {
        WeydGlobals.lastSeenDate = lastSeenDate;
    }

    /**
     * Whether caching Premiumize streams is enabled
     * @return Whether cache Premiumize streams
     */
    public static boolean isPremiumizeCacheEnabled() {
        return isPremiumizeEnabled() && prefs.getBoolean(appContext.getString(R.string.settings_key_add_premiumize), appContext.getResources().getBoolean(R.bool.settings_default_add_premiumize));
    }

    /**
     * Set the tv show history list.
     */
    public static void setTvHistoryList(List tvHistoryList) {
        WeydGlobals.tvHistoryList = tvHistoryList;
    }

    /**
     * Check whether inline search was disabled
     * @return Whether enabled
     */
    public static boolean isSearchDisabled() {
        return !prefs.getBoolean(appContext.getString(R.string.settings_key_disable_local_inline_search), appContext.getResources().getBoolean(R.bool.settings_default_disable_local_inline_search));
    }

    /**
     * Whether RealDebrid is enabled by user
     * @return Whether enabled by user
     */
    public static boolean isRealDebridEnabled() {
        return isLicenseValid() && prefs.getBoolean(getAppContext().getString(R.string.settings_key_real_debrid_enabled), false);
    }

    /**
     * Increment the count for a key.
     * @param key The key
     */
    public static void incrementCount(int key) {
        // Unknown keys are ignored here, as they are in incrementAttempts and decrementPending.
        // decrementPending has no lower bound.
        if(requestStates.containsKey(key)) {
            ((RequestState)requestStates.get(key)).count += 1;
        }
    }

    /**
     * Check if RealDebrid caching is enabled
     * @return Whether enabled
     */
    public static boolean isRealDebridCacheEnabled() {
        return isRealDebridEnabled() && prefs.getBoolean(appContext.getString(R.string.settings_key_add_real_debrid), appContext.getResources().getBoolean(R.bool.settings_default_add_real_debrid));
    }


    /**
     * Set whether calendar caching is in progress
     * @param value Whether caching
     */
    public static void setCalendarCaching(boolean value) { calendarCaching = value; }

    /**
     * Check if the specified request is pending.
     * @param key Key to check
     * @return Whether pending
     */
    public static boolean isPending(int key) {
        if(!requestStates.containsKey(key)) {
            return false;
        }
        return ((RequestState)requestStates.get(key)).pending;
    }

    /**
     * Mark that the hourly check was just performed
     */
    public static void markHourlyCheck() {
        lastHourlyCheckTime = System.currentTimeMillis();
    }

    /**
     * Check if the specified request is done.
     * @param key Key to check
     * @return Whether done
     */
    public static boolean isDone(int key) {
        // An unknown key counts as done, and isPending reports it as not pending, so a removed
        // request looks finished.
        if(!requestStates.containsKey(key)) {
            return true;
        }
        return ((RequestState)requestStates.get(key)).done;
    }

    /**
     * Increment the attempts for a key.
     * @param key The key
     */
    public static void incrementAttempts(int key) {
        if(requestStates.containsKey(key)) {
            ((RequestState)requestStates.get(key)).attempts += 1;
        }
    }

    /**
     * Whether logging features are disabled.
     * @return Whether disabled
     */
    public static boolean isLoggingDisabled() {
        // Orion being enabled forces logging off. Otherwise, any non-empty string stored under the
        // key counts as disabled.
        if (isOrionEnabled()) {
            return true;
        }
        return !prefs.getString(appContext.getString(R.string.settings_key_disable_logging), "").isEmpty();
    }

    /**
     * Mark that the daily check was just performed.
     */
    public static void markDailyCheck() { lastDailyCheckTime = System.currentTimeMillis(); }

    /**
     * Whether the option is switched off
     * @return Whether disabled
     */
    public static boolean isOptionDisabled() {
        return !prefs.getBoolean(appContext.getString(R.string.settings_key_option_enabled), appContext.getResources().getBoolean(R.bool.settings_default_option_enabled));
    }

    /**
     * Whether screens play at once (play buttons, an episode click plays) rather than only
     * through the action menus: the optional features switch
     * @return Whether enabled
     */
    public static boolean isPlaybackEnabled() {
        return !isOptionDisabled();
    }

    /**
     * Whether TorBox is enabled by user (requires a lifetime license)
     * @return Whether enabled by user
     */
    public static boolean isTorboxEnabled() {
        boolean lifetime;
        try {
            JSONObject license = new JSONObject(getLicense(false));
            lifetime = license.has("lifetime") && license.getBoolean("lifetime");
        } catch (Exception e) {
            lifetime = false;
        }
        return isLicenseValid() && lifetime && prefs.getBoolean(getAppContext().getString(R.string.settings_key_torbox_enabled), false);
    }

    /**
     * Reset refresh attempts and mark the new episode check
     */
    public static void resetAndMarkEpisodeCheck() {
        refreshAttempts = 0;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last-check-new-episode", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Set the movie watch list.
     */
    public static void setMovieWatchList(List movieWatchList) {
        WeydGlobals.movieWatchList = movieWatchList;
    }

    /**
     * Whether TorBox caching is enabled
     * @return Whether Torbox caching enabled
     */
    public static boolean isTorboxCacheEnabled() {
        return isTorboxEnabled() && prefs.getBoolean(appContext.getString(R.string.settings_key_add_torbox), appContext.getResources().getBoolean(R.bool.settings_default_add_torbox));
    }

    /**
     * Set the last sync date.
     */
    public static void setLastSyncDate(Date lastSyncDate) {
        WeydGlobals.lastSyncDate = lastSyncDate;
    }

    /**
     * Check if hourly check is due.
     */
    public static boolean isHourlyCheckDue() {
        // One hour is 60 × 60 × 1000 = 3,600,000 ms. The in-memory timestamps start at 0 in each
        // process, so the first check after launch is always due.
        return ((lastHourlyCheckTime + (60L * 60 * 1000)) < System.currentTimeMillis());
    }

    /**
     * Set the playback fragment for command signaling.
     * @param pf Playback fragment
     */
    public static void setPlaybackFragment(PlaybackFragment pf) { playbackFragment = pf; }

    /**
     * Check and display Offline Mode notification if necessary
     * @return Should we run offline mode flow
     */
    public static boolean checkOfflineModeReminder() {
        // When both Trakt and reminders are on, this returns false, so shouldSync skips syncing.
        // In that case, forcing offline only restarts the timer, without a toast. Otherwise the
        // toast appears at most once per 5 minutes (5 × 60,000 = 300,000 ms). With reminders off,
        // it returns whether Trakt is enabled. shouldSync calls this first, so the toast side
        // effect runs on every shouldSync call.
        boolean traktEnabled = isTraktEnabled();
        boolean remindersEnabled = prefs.getBoolean(getAppContext().getString(R.string.settings_key_trakt_reminders_enabled), getAppContext().getResources().getBoolean(R.bool.settings_default_trakt_reminders_enabled));
        if (traktEnabled && remindersEnabled) {
            boolean forceOffline = prefs.getBoolean(appContext.getString(R.string.settings_key_force_offline), appContext.getResources().getBoolean(R.bool.settings_default_force_offline));
            if (forceOffline) {
                lastReminderTime = System.currentTimeMillis();
            } else if ((lastReminderTime + 5 * 60000L) < System.currentTimeMillis()) {
                lastReminderTime = System.currentTimeMillis();
                Utils.showToast("REMINDER: You are currently working in Trakt Offline Mode", 1);
            }
            return false;
        } else {
            return traktEnabled;
        }
    }

    /**
     * Set the tv show watch list.
     */
    public static void setTvWatchList(List tvWatchList) {
        WeydGlobals.tvWatchList = tvWatchList;
    }

    /**
     * Whether the Trakt lists and collection are synced ("Sync lists and collection")
     * @return Whether enabled
     */
    public static boolean isListSyncEnabled() {
        return prefs.getBoolean(appContext.getString(R.string.settings_key_disable_sync_toasts), appContext.getResources().getBoolean(R.bool.settings_default_disable_sync_toasts));
    }

    /**
     * Set the last update date.
     */
    public static void setLastUpdateDate(Date lastUpdateDate) {
        WeydGlobals.lastUpdateDate = lastUpdateDate;
    }

    /**
     * Whether Trakt is enabled
     * @return Whether Trakt is enabled
     */
    public static boolean isTraktEnabled() {
        return prefs.getBoolean(getAppContext().getString(R.string.settings_key_trakt_enabled), false);
    }

    /**
     * Set the episode list.
     */
    public static void setEpisodeList(List episodeList) {
        WeydGlobals.episodeList = episodeList;
    }

    /**
     * Whether the library is enabled
     * @return Whether enabled
     */
    public static boolean isLibraryEnabled() {
        return prefs.getBoolean(appContext.getString(R.string.settings_key_enable_library), appContext.getResources().getBoolean(R.bool.settings_default_enable_library));
    }

    /**
     * Set the last fetch date.
     */
    public static void setLastFetchDate(Date lastFetchDate) {
        WeydGlobals.lastFetchDate = lastFetchDate;
    }

    /**
     * Determine if license refresh was due
     * @return Whether renewal due
     */
    public static boolean isLicenseRefreshDue() {
        // 4 × 60 × 60 × 1000 = 14,400,000 ms. The value is held in memory only, so a refresh is
        // due after every process start.
        return lastLicenseRefreshTime + 4 * 60 * 60 * 1000 < System.currentTimeMillis();
    }

    /**
     * Internal Release Set
     * @param channel New Channel
     */
    private static void setReleaseChannel(String channel) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(appContext.getString(R.string.settings_key_channel), channel);
        editor.apply();
    }


    /**
     * Authorize this device.
     */
    @Keep
    public static native String authorizeDevice();

    /**
     * Get the attempts for entry.
     * @return The status for the key
     */
    public static int getAttempts(int key) {
        if(!requestStates.containsKey(key)) {
            return 0;
        }
        return ((RequestState)requestStates.get(key)).attempts;
    }

    /**
     * Update the status from pending to finished.
     * @param key Key to update
     */
    public static void advanceRequest(int key) {
        if(requestStates.containsKey(key)) {
            ((RequestState)requestStates.get(key)).completed += 1;
            // done is set only on the call where completed equals target exactly. Example: with
            // target 3, the third call sets done and clears pending. A fourth call makes completed
            // 4 and changes nothing else. A target set below the current completed count is not
            // reached through this path.
            if (((RequestState)requestStates.get(key)).completed == ((RequestState)requestStates.get(key)).target) {
                ((RequestState)requestStates.get(key)).done = true;
                if(((RequestState)requestStates.get(key)).pending) {
                    ((RequestState)requestStates.get(key)).pending = false;
                }
            }
        }
    }

    /**
     * Check if daily check is due.
     */
    public static boolean isDailyCheckDue() {
        // 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int before it is widened for the long
        // addition.
        return ((lastDailyCheckTime + (24 * 60 * 60 * 1000)) < System.currentTimeMillis());
    }

    /**
     * Set the request target.
     * @param key The key for the target
     * @param target New target
     */
    public static void setRequestTarget(int key, int target) {
        // Creates the entry when the key did not come from createRequest, so the target can be set
        // first.
        if(!requestStates.containsKey(key)) {
            RequestState entry = new RequestState();
            requestStates.put(key, entry);
        }
        ((RequestState)requestStates.get(key)).target = target;
    }

    /**
     * Check if the configured interval has passed since the last episode check.
     * @return Whether the interval has passed
     */
    public static boolean isEpisodeCheckDue() {
        long lastCheck = prefs.getLong("last-check-new-episode", 0L);
        long hours = 8;
        try {
            hours = prefs.getInt(appContext.getString(R.string.settings_key_new_episode_interval), appContext.getResources().getInteger(R.integer.settings_default_new_episode_interval));
        } catch (Exception ignored) {}
        // hours is a long, so the product is computed in long arithmetic. The default of 8 gives
        // 28,800,000 ms. An unreadable interval preference leaves hours at 8. The timestamp is
        // kept in preferences, so the interval carries across restarts.
        return lastCheck + (hours * 60 * 60 * 1000) < System.currentTimeMillis();
    }

    /**
     * Set last check for Trakt movie history check.
     */
    public static void markMovieHistoryCheck() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last-check-trakt-movie-history", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Mark a request complete.
     * @param key The key to update
     */
    public static void completeRequest(int key) {
        if(requestStates.containsKey(key)) {
            ((RequestState)requestStates.get(key)).pending = false;
            ((RequestState)requestStates.get(key)).done = true;
        }
    }

    /**
     * Get the movie watch list.
     * @return Movie watch list
     */
    public static List getMovieWatchList() { return WeydGlobals.movieWatchList; }

    /**
     * Set last check for Trakt movie list check.
     */
    public static void markMovieListCheck() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last-check-trakt-movie-list", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Reset the playback fragment.
     */
    public static void clearPlaybackFragment() { playbackFragment = null; }

    /**
     * Get the last sync date.
     * @return The last sync date
     */
    public static Date getLastSyncDate() {
        return WeydGlobals.lastSyncDate;
    }

    /**
     * Set the avatar URL of the signed-in Trakt profile.
     * @param url Avatar URL, "" for none
     */
    public static void setTraktProfileUrl(String url) { traktProfileUrl = url; }

    public static Executor delayedExecutorWith(long delay, TimeUnit unit, final Executor command) {
        // Each execute call schedules that Runnable after the delay and then runs it on the
        // wrapped executor. Example: CompletableFuture.runAsync(task, delayedExecutor(5,
        // TimeUnit.SECONDS)) runs task on the common pool about five seconds later.
        return (Runnable r) -> runDelayed(command, delay, unit, r);
    }

    /**
     * Get the playback fragment to signal commands.
     * @return The playback fragment
     */
    public static PlaybackFragment getPlaybackFragment() { return playbackFragment; }

    /**
     * Set last check for Trakt tv history check.
     */
    public static void markTvHistoryCheck() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last-check-trakt-tv-history", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Fetch auth from shared prefs.
     * @return The auth for Alldebrid
     */
    @Keep
    private static String getAlldebridAuth() {
        String auth = prefs.getString("alldebrid-auth", "{}");
        return auth;
    }

    /**
     * Get Alldebrid code.
     * @return The Alldebrid code
     */
    @Keep
    public static String getAlldebridCode() {
        return alldebridCode;
    }

    /**
     * Fetch android manufacturer.
     * @return Android manufacturer
     */
    @Keep
    public static String getDeviceManufacturer() {
        // A read failure falls back to "" rather than propagating.
        try {
            return Build.MANUFACTURER;
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Fetch android model.
     * @return Android model
     */
    @Keep
    public static String getDeviceModel() {
        try {
            return Build.MODEL;
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Fetch android version
     * @return Android version
     */
    @Keep
    public static String getDeviceReleaseVersion() {
        try {
            return Build.VERSION.RELEASE;
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Fetch android sdk
     * @return Android SDK
     */
    @Keep
    public static String getDeviceSdkVersion() {
        try {
            return Integer.toString(Build.VERSION.SDK_INT);
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Fetch auth from shared prefs.
     * @return The auth for EasyDebrid
     */
    @Keep
    private static String getEasyDebridAuth() {
        String auth = prefs.getString("easy-debrid-auth", "{}");
        return auth;
    }

    /**
     * Get EasyDebrid code.
     * @return The EasyDebrid code
     */
    @Keep
    public static String getEasyDebridCode() {
        return easyDebridCode;
    }

    /**
     * Get the system's public IP address
     * @return IP address
     */
    @Keep
    public static String getIPAddress() {
        String[] services = new String[]{
                "https://checkip.amazonaws.com/",
                "https://ipv4.icanhazip.com/",
                "https://myexternalip.com/raw",
                "https://ipecho.net/plain",
                "https://www.trackip.net/ip"
        };

        // A fetched address is reused for 8 hours (1000 × 60 × 60 × 8 = 28,800,000 ms). An empty
        // cache always triggers a fetch.
        if (!publicIp.isEmpty() && (publicIpTime + 1000L * 60L * 60L * 8L) >= System.currentTimeMillis()) {
            return publicIp;
        }

        // Services are tried in order. The first reply that parses with "success" true and a "res"
        // matching Patterns.IP_ADDRESS is cached with its time and returned. Any exception moves
        // on to the next service. If all fail, the result is "" and nothing is cached, so the next
        // call retries.
        for(int i = 0; i < services.length; ++i) {
            try {
                JSONObject res = new JSONObject(Utils.httpGet(services[i]));
                if (res.getBoolean("success")) {
                    String ip = res.getString("res");
                    if (Patterns.IP_ADDRESS.matcher(ip).matches()) {
                        publicIp = ip;
                        publicIpTime = System.currentTimeMillis();
                        return publicIp;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    /**
     * Gets the application license information
     * @return Application license information
     */
    @Keep
    public static native String getLicense(final boolean output);

    /**
     * Get license key.
     * @return The license key
     */
    @Keep
    public static String getLicenseKey() {
        return prefs.getString("license-key", "");
    }

    /**
     * Fetch license information from shared prefs.
     * @return The license information
     */
    @Keep
    private static String getLicensePref() {
        return prefs.getString("license-information", "{}");
    }

    /**
     * Fetch auth from shared prefs.
     * @return The auth for OffCloud
     */
    @Keep
    private static String getOffCloudAuth() {
        String auth = prefs.getString("off-cloud-auth", "{}");
        return auth;
    }

    /**
     * Get OffCloud code.
     * @return The OffCloud code
     */
    @Keep
    public static String getOffCloudCode() {
        return offCloudCode;
    }

    /**
     * Fetch auth from shared prefs.
     * @return The auth for Orion
     */
    @Keep
    private static String getOrionAuth() {
        String auth = prefs.getString("orion-auth", "{}");
        return auth;
    }

    /**
     * Get Orion code.
     * @return The Orion code
     */
    @Keep
    public static String getOrionCode() {
        return orionCode;
    }

    /**
     * Fetch auth from shared prefs.
     * @return The auth for Premiumize
     */
    @Keep
    private static String getPremiumizeAuth() {
        String auth = prefs.getString("premiumize-auth", "{}");
        return auth;
    }

    /**
     * Get Premiumize code.
     * @return The Premiumize code
     */
    @Keep
    public static String getPremiumizeCode() {
        return premiumizeCode;
    }

    /**
     * Whether Premiumize stream optimization is used
     * @return Whether stream optimized
     */
    @Keep
    public static boolean getPremiumizeUseStreamOptimized() {
        return prefs.getBoolean(appContext.getString(R.string.settings_key_premiumize_stream_opt), appContext.getResources().getBoolean(R.bool.settings_default_premiumize_stream_opt));
    }

    /**
     * Fetch auth from shared prefs.
     * @return The auth for RealDebrid
     */
    @Keep
    private static String getRealDebridAuth() {
        String auth = prefs.getString("real-debrid-auth", "{}");
        return auth;
    }

    /**
     * Get Real-Debrid code.
     * @return The Real-Debrid code
     */
    @Keep
    public static String getRealDebridCode() {
        return realDebridCode;
    }

    /**
     * Gets the content resolver.
     * @return Content resolver
     */
    @Keep
    public static ContentResolver getResolver() {
        return appContext.getContentResolver();
    }

    /**
     * Gets the android SDK Level
     * @return SDK level
     */
    @Keep
    public static int getSdkLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Fetch auth from shared prefs.
     * @return The auth for Torbox
     */
    @Keep
    private static String getTorboxAuth() {
        String auth = prefs.getString("torbox-auth", "{}");
        return auth;
    }

    /**
     * Get Torbox code.
     * @return The Torbox code
     */
    @Keep
    public static String getTorboxCode() {
        return torboxCode;
    }

    /**
     * Fetch auth from shared prefs.
     * @return The auth for Trakt
     */
    @Keep
    private static String getTraktAuth() {
        String auth = prefs.getString("trakt-auth", "{}");
        return auth;
    }

    /**
     * Get Trakt code.
     * @return The Trakt code
     */
    @Keep
    public static String getTraktCode() {
        return traktCode;
    }

    /**
     * Gets the device GUID
     * @return Device GUID
     */
    @Keep
    public static String getUUID() {
        return prefs.getString("app-guid", "Missing");
    }

    /**
     * Gets the current version name of the app
     */
    @Keep
    public static String getVersion() {
        try {
            PackageManager manager = appContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    appContext.getPackageName(), 0);
            // Example: versionName "1.2.3" gives "v1.2.3". A lookup failure gives "".
            return "v" + info.versionName;
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Fetch auth from shared prefs.
     * @return The auth for Weyd
     */
    @Keep
    private static String getWeydAuth() {
        String auth = prefs.getString("weyd-auth", "{}");
        return auth;
    }

    /**
     * Get the tv show watch list.
     * @return Tv show watch list
     */
    public static List getTvWatchList() { return WeydGlobals.tvWatchList; }

    /**
     * Set last check for Trakt tv list check.
     */
    public static void markTvListCheck() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last-check-trakt-tv-list", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Decrement the active count for a key.
     * @param key The key
     */
    public static void decrementPending(int key) {
        if(!requestStates.containsKey(key)) {
            return;
        }
        ((RequestState) requestStates.get(key)).activeCount--;
    }

    /**
     * Get the last update date.
     * @return The last update date
     */
    public static Date getLastUpdateDate() {
        return WeydGlobals.lastUpdateDate;
    }

    /**
     * Mark that the license was just checked.
     */
    public static void markLicenseCheck() { lastLicenseCheckTime = System.currentTimeMillis(); }

    /**
     * Get the movie history.
     * @return List of movie history items
     */
    public static List getMovieHistoryList() { return WeydGlobals.movieHistoryList; }

    /**
     * Whether debug logging features are enabled
     * @return Whether debug logging enabled
     */
    public static boolean isDebugLogEnabled() {
        return prefs.getBoolean(getAppContext().getString(R.string.settings_key_enable_debug_logging), appContext.getResources().getBoolean(R.bool.settings_default_enable_debug_logging));
    }

    /**
     * Upload lifetime settings in the background
     */
    public static void refreshLicenseAsync() {
        try {
            // Runs on the common pool, so onCreate does not wait for the upload.
            CompletableFuture.runAsync(() -> uploadLifetimeSettings());
        } catch (Exception e) {
        }
    }

    /**
     * Get the date of the last item seen.
     * @return The date
     */
    public static Date getLastSeenDate() {
        return WeydGlobals.lastSeenDate;
    }

    /**
     * Create a new random key.
     * @return A key for a new pending entry
     */
    public static Integer createRequest() {
        RequestState entry = new RequestState();
        // Keys may be any int, including negative values and zero. The loop retries until it finds
        // an unused key, so a key that is still registered is never handed out twice. Each call
        // builds a new Random.
        int key = new Random().nextInt();
        while(requestStates.containsKey(key)) {
            key = new Random().nextInt();
        }
        requestStates.put(key, entry);
        return key;
    }

    /**
     * Gets the application context
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Get the remaining count for a key.
     * @return The remaining count
     */
    public static int getRemaining(int key) {
        if(!requestStates.containsKey(key)) {
            return 0;
        }
        // Example: target 5 with 3 completed leaves 2. The result turns negative once completed
        // passes target.
        return ((RequestState)requestStates.get(key)).target - ((RequestState)requestStates.get(key)).completed;
    }

    /**
     * Poll for device authorization
     * @return Authorization status
     */
    @Keep
    public static native int pollAuthorization();

    /**
     * Convert full country name to ISO country code.
     * @param country Full country name
     * @return ISO country code
     */
    public static String toCountryCode(String country) {
        try {
            country = country.trim().toLowerCase();
            // These aliases are checked before the map, so the abbreviations resolve whatever
            // locale built the map. A null country throws inside the try and yields "". A name not
            // in the map also yields "".
            if (country.equals("usa") ||
                    country.equals("us") ||
                    country.equals("united states") ||
                    country.equals("u.s.") ||
                    country.equals("us.")) {
                return "us";
            }
            if (country.equals("uk") ||
                    country.equals("u.k.") ||
                    country.equals("united kingdom") ||
                    country.equals("great britain") ||
                    country.equals("gb")) {
                return "gb";
            }
            String res = (String) countryCodes.get(country);
            if (res == null) {
                return "";
            }
            return res.toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Get the target count for a key.
     * @return The target count for the key
     */
    public static int getTarget(int key) {
        if(!requestStates.containsKey(key)) {
            return 0;
        }
        return ((RequestState)requestStates.get(key)).target;
    }

    /**
     * Get the tv show history.
     * @return List of tv history items
     */
    public static List getTvHistoryList() { return WeydGlobals.tvHistoryList; }

    /**
     * Get the screen size category of the device.
     * @return Small = 1, Normal = 2, Large = 3, X-Large = 4
     */
    public static int getScreenSizeCategory() {
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return 1;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return 2;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            // default shares the LARGE branch, so an undefined or unrecognised size reports 3.
            // XLARGE still reaches its own label, because a switch matches labels regardless of
            // their position.
            default:
                return 3;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return 4;
        }
    }

    /**
     * Get the last refresh date.
     * @return The last refresh date
     */
    public static Date getLastRefreshDate() {
        return WeydGlobals.lastRefreshDate;
    }

    /**
     * Check if should sync now based on timers.
     * @return Whether should sync
     */
    public static boolean shouldSync() { return checkOfflineModeReminder() && (isMovieHistoryDue() ||
            isMovieListDue() ||
            isTvHistoryDue() ||
            isTvListDue()); }

    /**
     * Set auth in shared prefs.
     */
    @Keep
    private static void setAlldebridAuth(String auth) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("alldebrid-auth", auth);
        editor.apply();
    }

    /**
     * Set Alldebrid code.
     */
    @Keep
    public static void setAlldebridCode(String code) { alldebridCode = code; }

    /**
     * Set device name
     */
    @Keep
    private static void setDeviceName(String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(appContext.getString(R.string.settings_key_device_name), name);
        editor.apply();
    }

    /**
     * Set auth in shared prefs.
     */
    @Keep
    private static void setEasyDebridAuth(String auth) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("easy-debrid-auth", auth);
        editor.apply();
    }

    /**
     * Set EasyDebrid code.
     */
    @Keep
    public static void setEasyDebridCode(String code) { easyDebridCode = code; }

    /**
     * Set if Alldebrid is authorized
     */
    @Keep
    public static void setIsAlldebridEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(appContext.getString(R.string.settings_key_alldebrid_enabled), enabled);
        editor.apply();
    }

    /**
     * Set if User has access to Alpha
     */
    @Keep
    private static void setIsAlphaAllowed(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IsAlphaAllowed", enabled);
        editor.apply();
    }

    /**
     * Sets if the user has access to Beta
     */
    @Keep
    private static void setIsBetaAllowed(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IsBetaAllowed", enabled);
        editor.apply();
    }

    /**
     * Set if EasyDebrid is authorized
     */
    @Keep
    public static void setIsEasyDebridEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getAppContext().getString(R.string.settings_key_easy_debrid_enabled), enabled);
        editor.apply();
    }

    /**
     * Set if license is valid.
     */
    @Keep
    private static void setIsLicenseValid(boolean valid) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("license-valid", valid);
        editor.apply();
    }

    /**
     * Set if OffCloud is authorized
     */
    @Keep
    public static void setIsOffCloudEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getAppContext().getString(R.string.settings_key_off_cloud_enabled), enabled);
        editor.apply();
    }

    /**
     * Set whether Orion is enabled.
     * @param enabled Whether Orion is enabled
     */
    @Keep
    public static void setIsOrionEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("OrionEnabled", enabled);
        editor.apply();
    }

    /**
     * Set if Premiumize is authorized
     */
    @Keep
    public static void setIsPremiumizeEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getAppContext().getString(R.string.settings_key_premiumize_enabled), enabled);
        editor.apply();
    }

    /**
     * Set if RealDebrid is authorized
     */
    @Keep
    public static void setIsRealDebridEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getAppContext().getString(R.string.settings_key_real_debrid_enabled), enabled);
        editor.apply();
    }

    /**
     * Set if Torbox is authorized
     */
    @Keep
    public static void setIsTorboxEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getAppContext().getString(R.string.settings_key_torbox_enabled), enabled);
        editor.apply();
    }

    /**
     * Set if Trakt is authorized
     */
    @Keep
    public static void setIsTraktEnabled(boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getAppContext().getString(R.string.settings_key_trakt_enabled), enabled);
        editor.apply();
    }

    /**
     * Store license information
     */
    @Keep
    private static void setLicensePref(String licenseJson) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("license-information", licenseJson);
        editor.apply();
    }

    /**
     * Set auth in shared prefs.
     */
    @Keep
    private static void setOffCloudAuth(String auth) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("off-cloud-auth", auth);
        editor.apply();
    }

    /**
     * Set OffCloud code.
     */
    @Keep
    public static void setOffCloudCode(String code) { offCloudCode = code; }

    /**
     * Set auth in shared prefs.
     */
    @Keep
    private static void setOrionAuth(String auth) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("orion-auth", auth);
        editor.apply();
    }

    /**
     * Set Orion code.
     */
    @Keep
    public static void setOrionCode(String code) { orionCode = code; }

    /**
     * Set auth in shared prefs.
     */
    @Keep
    private static void setPremiumizeAuth(String auth) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("premiumize-auth", auth);
        editor.apply();
    }

    /**
     * Set Premiumize code.
     */
    @Keep
    public static void setPremiumizeCode(String code) { premiumizeCode = code; }

    /**
     * Set auth in shared prefs.
     */
    @Keep
    private static void setRealDebridAuth(String auth) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("real-debrid-auth", auth);
        editor.apply();
    }

    /**
     * Set Real-Debrid code.
     */
    @Keep
    public static void setRealDebridCode(String code) { realDebridCode = code; }

    /**
     * Set auth in shared prefs.
     */
    @Keep
    private static void setTorboxAuth(String auth) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("torbox-auth", auth);
        editor.apply();
    }

    /**
     * Set Torbox code.
     */
    @Keep
    public static void setTorboxCode(String code) { torboxCode = code; }

    /**
     * Set auth in shared prefs.
     */
    @Keep
    public static void setTraktAuth(String auth) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("trakt-auth", auth);
        editor.apply();
    }

    /**
     * Set Trakt code.
     */
    @Keep
    public static void setTraktCode(String code) { traktCode = code; }

    /**
     * Set auth in shared prefs.
     */
    @Keep
    private static void setWeydAuth(String auth) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("weyd-auth", auth);
        editor.apply();
    }

    /**
     * Get the network executor
     */
    public static ExecutorService getNetworkExecutor() {
        if(networkExecutor == null) {
            // Created on first use. The cached pool adds threads as tasks arrive. Idle threads are
            // kept for 120 s instead of the pool's default 60 s.
            networkExecutor = Executors.newCachedThreadPool();
            ((ThreadPoolExecutor)networkExecutor).setKeepAliveTime(120L, TimeUnit.SECONDS);
        }
        return networkExecutor;
    }

    /**
     * Check if 4 hours have passed since the last movie history update.
     */
    public static boolean isMovieHistoryDue() {
        // The timestamp is kept in preferences. A missing value reads as 0, so the check is due on
        // first run. The interval is 4 h, or 14,400,000 ms.
        return (prefs.getLong("last-check-trakt-movie-history", 0L) + 4 * 60 * 60 * 1000) < System.currentTimeMillis();
    }

    /**
     * Get the count for a key.
     * @return The count for the key
     */
    public static int getCount(int key) {
        if(!requestStates.containsKey(key)) {
            return 0;
        }
        return ((RequestState)requestStates.get(key)).count;
    }

    /**
     * Check if 4 hours have passed since the last movie list update.
     */
    public static boolean isMovieListDue() {
        return (prefs.getLong("last-check-trakt-movie-list", 0L) + 4 * 60 * 60 * 1000) < System.currentTimeMillis();
    }

    /**
     * Update the token.
     */
    @Keep
    public static native void updateToken(String token);

    /**
     * Upload settings.
     */
    @Keep
    private static native void uploadSettingsNative();

    /**
     * Check if auto updates enabled
     * @return whether enabled
     */
    public static boolean isAutoUpdateEnabled() {
        return prefs.getBoolean(getAppContext().getString(R.string.settings_key_enable_auto_updates), appContext.getResources().getBoolean(R.bool.settings_default_enable_auto_updates));
    }

    /**
     * Get the avatar URL of the signed-in Trakt profile.
     * @return Avatar URL, "" for none
     */
    public static String getTraktProfileUrl() { return traktProfileUrl; }

    /**
     * Check if keep screen on enabled
     * @return whether enabled
     */
    public static boolean isKeepScreenOn() {
        return prefs.getBoolean(getAppContext().getString(R.string.settings_key_enable_keep_screen_on), appContext.getResources().getBoolean(R.bool.settings_default_enable_keep_screen_on));
    }

    /**
     * Check if 4 hours have passed since the last tv show history update.
     */
    public static boolean isTvHistoryDue() {
        return (prefs.getLong("last-check-trakt-tv-history", 0L) + 4 * 60 * 60 * 1000) < System.currentTimeMillis();
    }

    /**
     * Check if compact view is disabled
     * @return Whether disabled
     */
    public static boolean isCompactViewDisabled() {
        return !prefs.getBoolean(appContext.getString(R.string.settings_key_disable_compact_view), appContext.getResources().getBoolean(R.bool.settings_default_disable_compact_view));
    }

    /**
     * Check if 4 hours have passed since the last tv show list update.
     */
    public static boolean isTvListDue() {
        return (prefs.getLong("last-check-trakt-tv-list", 0L) + 4 * 60 * 60 * 1000) < System.currentTimeMillis();
    }

    /**
     * Whether Alldebrid is enabled by user
     * @return Whether enabled by user
     */
    public static boolean isAlldebridEnabled() {
        return isLicenseValid() && prefs.getBoolean(getAppContext().getString(R.string.settings_key_alldebrid_enabled), false);
    }

    /**
     * Determine if license was checked in last 24 hours
     * @return Whether up to date
     */
    public static boolean isLicenseCheckDue() {
        return (lastLicenseCheckTime + 24 * 60 * 60 * 1000) < System.currentTimeMillis();
    }

    /**
     * Whether Alldebrid caching is enabled
     * @return Whether cache Alldebrid streams
     */
    public static boolean isAlldebridCacheEnabled() {
        return isAlldebridEnabled() && prefs.getBoolean(appContext.getString(R.string.settings_key_add_alldebrid), appContext.getResources().getBoolean(R.bool.settings_default_add_alldebrid));
    }

    /**
     * Normalize rating to numeric code.
     * @param r Rating text
     * @return Normalized code, or the input if unknown.
     */
    public static String normalizeRating(String r) {
        // Unknown ratings come back unchanged, in their original case. A null rating throws
        // NullPointerException.
        return (String) ratingCodes.getOrDefault(r.toLowerCase(), r);
    }

    /**
     * Determine timezone offset from preferences
     * @return timezone offset in hours
     */
    public static int getTimezoneOffset() {
        int selfSet = prefs.getInt(appContext.getString(R.string.settings_key_timezone), appContext.getResources().getInteger(R.integer.settings_default_timezone));
        if (prefs.getBoolean(appContext.getString(R.string.settings_key_timezone_automatic), true)) {
            // The offset is taken at the current instant, so daylight saving is included. Integer
            // division truncates toward zero. Example: +5:30 is 19,800,000 ms, and 19,800,000 /
            // 3,600,000 = 5. -9:30 gives -9. The self-set value is read but ignored while the
            // automatic setting is on, which defaults to true.
            return (TimeZone.getDefault().getOffset(Calendar.getInstance().getTimeInMillis())) / (3600 * 1000);
        } else
            return selfSet;
    }


    /**
     * Get the current release channel
     */
    public static String getReleaseChannel() {
        String channel = prefs.getString(appContext.getString(R.string.settings_key_channel), "Release");
        return channel;
    }

    /**
     * Try to increment the number of refresh attempts.
     * @return Whether the attempt was allowed
     */
    public static boolean tryIncrementRefresh() {
        // The check uses <=, so one more attempt passes than the limit. With the default of 30,
        // counts 0 through 30 all pass, giving 31 increments before the first refusal.
        // decrementRefreshAttempts has no lower bound, so the count can go negative.
        if (refreshAttempts <= prefs.getInt(appContext.getString(R.string.settings_key_refresh_limit), 30)) {
            refreshAttempts++;
            return true;
        }
        return false;
    }

    /**
     * Try to increment the active count of a request.
     * @param key Key to increment
     * @return Whether the request was allowed
     */
    public static boolean tryIncrementPending(int key) {
        if(!requestStates.containsKey(key)) {
            return false;
        }
        try {
            // Same <= rule: a maximum of N lets activeCount grow to N+1. If the preference is
            // stored with another type, getInt throws; the exception is caught and the request is
            // refused.
            if (((RequestState) requestStates.get(key)).activeCount <= prefs.getInt(appContext.getString(R.string.settings_key_max_refresh_attempts), appContext.getResources().getInteger(R.integer.settings_default_max_refresh_attempts))) {
                ((RequestState) requestStates.get(key)).activeCount++;
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Log out.
     */
    @Keep
    public static native void logout();

    /**
     * Decrement the number of refresh attempts.
     */
    public static void decrementRefreshAttempts() {
        --refreshAttempts;
    }

    /**
     * Get the episode list.
     * @return Episode list
     */
    public static List getEpisodeList() {
        return WeydGlobals.episodeList;
    }

    /**
     * Show release notes if they have not been previously seen
     * @param context Context for alert dialog
     * @param ignoreSeen Whether to ignore if notes were previously seen
     */
    public static void showReleaseNotes(Context context, boolean ignoreSeen) {
        // Without ignoreSeen, notes show once per version string, and the version is marked seen
        // before the dialog opens. With ignoreSeen, notes show without touching the seen marker.
        boolean showNotes = false;
        if (ignoreSeen)
            showNotes = true;
        else {
            final String seenRelease = prefs.getString(appContext.getString(R.string.settings_key_seen_version), "");
            final String version = getVersion();

            if (!seenRelease.equals(version)) {
                showNotes = true;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(appContext.getString(R.string.settings_key_seen_version), version);
                editor.apply();
            }
        }
        if (showNotes) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Release Notes " + getVersion());
            builder.setMessage(context.getString(R.string.release_notes));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.create().show();
        }

    }

    /**
     * Replace CAM/SCR entries in the quality preferences
     */
    public static void migrateSettings() {
        try {
            Set<String> currentSet = prefs.getStringSet(appContext.getString(R.string.settings_key_allow_sets), null);
            List<String> allowList = new ArrayList();
            if (currentSet != null) {
                boolean foundScr = false;
                boolean foundUnknown = false;
                // CAM and SCR are dropped. If either was present and Unknown was not, Unknown is
                // added. Example: {"1080p", "CAM", "SCR"} becomes {"1080p", "Unknown"}. With no
                // stored set, nothing is written.
                for (String check : currentSet) {
                    if (check.equals("SCR") || check.equals("CAM")) {
                        foundScr = true;
                        continue;
                    }
                    if (check.equals("Unknown"))
                        foundUnknown = true;
                    allowList.add(check);
                }
                if (foundScr && !foundUnknown)
                    allowList.add("Unknown");

                SharedPreferences.Editor editor = prefs.edit();
                editor.putStringSet(appContext.getString(R.string.settings_key_allow_sets), new HashSet<>(allowList));
                editor.apply();
            }
        } catch (Exception ignored) {
        }
        try {
            String first = prefs.getString(appContext.getString(R.string.settings_key_allow_order_first), "none").toLowerCase();
            String second = prefs.getString(appContext.getString(R.string.settings_key_allow_order_second), "none").toLowerCase();
            String third = prefs.getString(appContext.getString(R.string.settings_key_allow_order_third), "none").toLowerCase();
            String fourth = prefs.getString(appContext.getString(R.string.settings_key_allow_order_fourth), "none").toLowerCase();

            // Any order entry starting with cam or scr becomes "none". All four entries are
            // written back lower-cased, even when they were not changed.
            if (first.startsWith("cam") || first.startsWith("scr"))
                first = "none";
            if (second.startsWith("cam") || second.startsWith("scr"))
                second = "none";
            if (third.startsWith("cam") || third.startsWith("scr"))
                third = "none";
            if (fourth.startsWith("cam") || fourth.startsWith("scr"))
                fourth = "none";

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(appContext.getString(R.string.settings_key_allow_order_first), first);
            editor.putString(appContext.getString(R.string.settings_key_allow_order_second), second);
            editor.putString(appContext.getString(R.string.settings_key_allow_order_third), third);
            editor.putString(appContext.getString(R.string.settings_key_allow_order_fourth), fourth);
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Get the last fetch date.
     * @return The last fetch date
     */
    public static Date getLastFetchDate() {
        return WeydGlobals.lastFetchDate;
    }

    /**
     * Set the last refresh date.
     */
    public static void setLastRefreshDate(Date lastRefreshDate) {
        WeydGlobals.lastRefreshDate = lastRefreshDate;
    }

    /**
     * Display drawable for rating code
     * @param rating Rating code
     * @return Drawable for rating code
     */
    public static Drawable getRatingDrawable(String rating) {
        // The drawables are resolved against AppTheme, so theme attributes they reference have
        // values.
        Resources.Theme context = new ContextThemeWrapper(getAppContext(), R.style.AppTheme).getTheme();

        // Codes come from normalizeRating. Switching on a null String throws NullPointerException.
        // Any value outside "1" to "11" returns null.
        switch(rating) {
            case "1":
                return appContext.getResources().getDrawable(R.drawable.watch_rating_tvy, context);
            case "2":
                return appContext.getResources().getDrawable(R.drawable.watch_rating_tvy7, context);
            case "3":
                return appContext.getResources().getDrawable(R.drawable.watch_rating_tvg, context);
            case "4":
                return appContext.getResources().getDrawable(R.drawable.watch_rating_g, context);
            case "5":
                return appContext.getResources().getDrawable(R.drawable.watch_rating_tvpg, context);
            case "6":
                return appContext.getResources().getDrawable(R.drawable.watch_rating_pg, context);
            case "7":
                return appContext.getResources().getDrawable(R.drawable.watch_rating_pg13, context);
            case "8":
                return appContext.getResources().getDrawable(R.drawable.watch_rating_tv14, context);
            case "9":
                return appContext.getResources().getDrawable(R.drawable.watch_rating_r, context);
            case "10":
                return appContext.getResources().getDrawable(R.drawable.watch_rating_tvma, context);
            case "11":
                return appContext.getResources().getDrawable(R.drawable.watch_rating_nc17, context);
        }
        return null;
    }

    /**
     * If application should automatically sync on startup
     * @return Whether to automatically sync on startup
     */
    public static boolean isStartupSyncEnabled() {
        return prefs.getBoolean(getAppContext().getString(R.string.settings_key_startup_sync), appContext.getResources().getBoolean(R.bool.settings_default_startup_sync));
    }


    /**
     * Check the license and update the enabled services
     */
    public static boolean checkLicense(boolean showMessage, boolean forceCheck) {
        // Every path returns false. The outcome is recorded in preferences instead: license-valid,
        // the Real-Debrid, Premiumize and AllDebrid toggles, and the release channel. A reply that
        // is not a JSON object ends the check before anything is written.
        JSONObject license;
        try {
            license = new JSONObject(WeydGlobals.getLicense(forceCheck));
        } catch (JSONException e) {
            return false;
        }
        try {
            // A locked license takes precedence: it opens the full-screen, non-dismissible notice
            // and updates nothing else. An error while reading the flag is ignored and the check
            // continues.
            if (license.has("locked") && license.getBoolean("locked")) {
                Intent intent = new Intent(appContext, NotificationActivity.class);
                // Started from the application context, so a new task is required
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(NotificationActivity.EXTRA_DISPLAY_MESSAGE, "Your subscription has expired");
                intent.putExtra(NotificationActivity.EXTRA_DISMISSIBLE, false);
                intent.putExtra(NotificationActivity.EXTRA_FULL_SCREEN, true);
                appContext.startActivity(intent);
                return false;
            }
        } catch (Exception ignored) {
        }
        try {
            PackageInfo pinfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);

            // Service flags are rewritten only when the license reports no error. A missing
            // "error" or "valid" key throws JSONException, which skips everything below, including
            // the refresh timestamp and the update check.
            if (!license.getBoolean("error")) {
                if (license.getBoolean("valid")) {
                    // A service counts as authorized when its stored auth is neither empty nor
                    // "{}", the value its getter returns when nothing was saved. Only these three
                    // services are switched here. The other services keep their toggles and are
                    // gated through isLicenseValid when they are read.
                    if (!getRealDebridAuth().isEmpty() && !getRealDebridAuth().equals("{}")) {
                        WeydGlobals.setIsRealDebridEnabled(true);
                    } else
                        WeydGlobals.setIsRealDebridEnabled(false);
                    if (!getPremiumizeAuth().isEmpty() && !getPremiumizeAuth().equals("{}")) {
                        WeydGlobals.setIsPremiumizeEnabled(true);
                    } else
                        WeydGlobals.setIsPremiumizeEnabled(false);
                    if (!getAlldebridAuth().isEmpty() && !getAlldebridAuth().equals("{}")) {
                        WeydGlobals.setIsAlldebridEnabled(true);
                    } else
                        WeydGlobals.setIsAlldebridEnabled(false);
                    WeydGlobals.setIsLicenseValid(true);
                } else {
                    // An invalid license turns off the three services and the license flag in the
                    // same pass.
                    WeydGlobals.setIsRealDebridEnabled(false);
                    WeydGlobals.setIsLicenseValid(false);
                    WeydGlobals.setIsPremiumizeEnabled(false);
                    WeydGlobals.setIsAlldebridEnabled(false);
                }
            }

            // Set whether or not the license reported an error, so isLicenseRefreshDue stays false
            // for the next 4 hours either way.
            WeydGlobals.lastLicenseRefreshTime = System.currentTimeMillis();
            String latest = pinfo.versionName;

            String release = WeydGlobals.getReleaseChannel();
            String remote = license.getString("version");
            final boolean isAlphaAllowed = prefs.getBoolean("IsAlphaAllowed", false);
            final boolean isBetaAllowed = prefs.getBoolean("IsBetaAllowed", false);
            // Channel resolution. "Dev" with alpha access reads "version_alpha". Without alpha
            // access the stored channel is downgraded to "Beta" and control falls into the Beta
            // case. "Beta" without beta access is downgraded again, to "Release". A channel
            // matching no case keeps the "version" value read above. Example: a Dev user with only
            // beta access ends up stored as Beta and is compared against "version_beta".
            switch(release) {
                case "Dev":
                    if (isAlphaAllowed) {
                        remote = license.getString("version_alpha");
                        break;
                    }
                    WeydGlobals.setReleaseChannel("Beta");
                    // fall through to the beta channel
                case "Beta":
                    if (isBetaAllowed)
                        remote = license.getString("version_beta");
                    else {
                        WeydGlobals.setReleaseChannel("Release");
                        remote = license.getString("version");
                    }
                    break;
                case "Release":
                    remote = license.getString("version");
                    break;
            }

            ContentProviderContract versionEvaluator = new ContentProviderContract(remote);
            // remote comes from the license. latest is the installed package's raw versionName,
            // without the "v" prefix that getVersion adds.
            if (versionEvaluator.isNewerThan(latest)) {
                if (showMessage) {
                    // The toast is posted to the main thread, so any thread may pass showMessage
                    // true (the push service does). The download itself runs on a separate new
                    // thread. With showMessage false an available update is detected but nothing
                    // is downloaded.
                    Utils.showToast("Downloading Update", Toast.LENGTH_LONG);
                    final Runnable runner = new Runnable() {
                        public void run() {

                            AppUpdater.downloadUpdate();
                        }
                    };
                    Thread actualThread = new Thread(runner);
                    actualThread.start();
                }
                return false;
            }
        } catch (JSONException e) {
        } catch (PackageManager.NameNotFoundException npe) {
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // appContext and prefs are assigned first because almost every static helper reads them.
        // They stay null until this point.
        appContext = getApplicationContext();
        // The mask keeps only the screen-size bits of screenLayout. getScreenSizeCategory switches
        // on them.
        screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // The device GUID is generated once and then kept in preferences. getUUID reports
        // "Missing" only if it is read before this write.
        if (prefs.getString("app-guid", "").isEmpty()) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("app-guid", UUID.randomUUID().toString());
            editor.apply();
        }
        if (prefs.getString("timezone-set", "").isEmpty()) {
            // Seeds the manual timezone once, with the same hour truncation. "timezone-set"
            // records that seeding is done, so a later user change is not overwritten on the next
            // launch.
            int offset = TimeZone.getDefault().getOffset(Calendar.getInstance().getTimeInMillis()) / (3600 * 1000);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("timezone-set", "1");
            editor.putInt(appContext.getString(R.string.settings_key_timezone), offset);
            editor.apply();
        }
        // The request maps exist only from here on. Request helpers called earlier throw
        // NullPointerException, except removeRequest, which catches it.
        requestStates = new HashMap();
        seenValues = new HashMap();
        refreshLicenseAsync();
        // Keys are display names in the device's default locale, lower-cased, so toCountryCode
        // matches country names in that language. Example in an English locale: "germany" maps to
        // "DE", which toCountryCode returns as "de".
        for (String countryName : Locale.getISOCountries()) {
            Locale countryObject = new Locale("", countryName);
            countryCodes.put(countryObject.getDisplayCountry().toLowerCase(), countryName);
        }
        // Keys are lower case because normalizeRating lower-cases its input. The values are the
        // codes that getRatingDrawable switches on.
        ratingCodes.put("tv-y", "1");
        ratingCodes.put("tv-y7", "2");
        ratingCodes.put("tv-g", "3");
        ratingCodes.put("g", "4");
        ratingCodes.put("tv-pg", "5");
        ratingCodes.put("pg", "6");
        ratingCodes.put("pg-13", "7");
        ratingCodes.put("tv-14", "8");
        ratingCodes.put("r", "9");
        ratingCodes.put("tv-ma", "10");
        ratingCodes.put("nc-17", "11");
        // Runs on every launch. Once the values are migrated, a second pass writes the same values
        // back.
        migrateSettings();
        // The cache is cleared, then refilled on the common pool, so onCreate does not wait on the
        // network.
        publicIp = "";
        publicIpTime = 0L;
        CompletableFuture.runAsync(() -> fetchPublicIp());
    }

    /** Premiumize hoster list and the time it expires (PremiumizeHelper's cache). */
    private static List<String> premiumizeHosters;
    private static Date premiumizeHostersExpiry;

    /** Offcloud hoster list and the time it expires (OffcloudHelper's cache). */
    private static List<String> offcloudHosters;
    private static Date offcloudHostersExpiry;

    public static List<String> getPremiumizeHosters() { return premiumizeHosters; }

    public static void setPremiumizeHosters(List<String> hosters) { premiumizeHosters = hosters; }

    public static Date getPremiumizeHostersExpiry() { return premiumizeHostersExpiry; }

    public static void setPremiumizeHostersExpiry(Date expiry) { premiumizeHostersExpiry = expiry; }

    public static List<String> getOffcloudHosters() { return offcloudHosters; }

    public static void setOffcloudHosters(List<String> hosters) { offcloudHosters = hosters; }

    public static Date getOffcloudHostersExpiry() { return offcloudHostersExpiry; }

    public static void setOffcloudHostersExpiry(Date expiry) { offcloudHostersExpiry = expiry; }
}
