/*
 * Shows the startup screen, starts the Trakt fetch services and runs the launch steps before
 * opening MainActivity. onCreate computes three step delays of 0 or 1500 ms and marks the license
 * and daily checks. onStart either shows an update dialog or starts a chain on the common ForkJoin
 * pool: loadSeries, then loadMovies, then syncTrakt or MainActivity directly. Each step reaches
 * the next through CompletableFuture.runAsync with a delayed executor built on one static
 * scheduler, and status text is written from pool threads through runOnUiThread.
 */
package app.syrevia.playet.ui;

import com.google.android.gms.tasks.Task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;
import app.syrevia.playet.data.FetchVideoService;
import app.syrevia.playet.data.TraktHelper;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import update.AppUpdater;

public class SplashScreenActivity extends FragmentActivity {
    private boolean updateRequired = false;
    private TextView statusText;
    /**
     * Delays in milliseconds, each 0 or 1500, computed in onCreate before the chain starts.
     */
    private long loadMoviesDelay;
    private long loadSeriesDelay;
    private long syncTraktDelay;
    /**
     * Keeps a later onStart of the same activity from starting a second chain.
     */
    private boolean chainStarted = false;


    /**
     * Shared by every instance. Its four threads only wait out delays and then hand the task to
     * the target executor.
     */
    final static ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(4);

    static Executor delayedCommonExecutor(long delay) {
        return delayedExecutor(delay, ForkJoinPool.commonPool());
    }

    /**
     * Each execute call schedules the task. With delay 1500, a scheduler thread waits 1500 ms and
     * then passes the task to the given executor, which runs it.
     */
    static Executor delayedExecutor(long delay, Executor executor) {
        return r -> scheduleRun(executor, delay, r);
    }

    private static void runOn(Executor e, Runnable r) {
        e.execute(r);
    }

    private static void scheduleRun(Executor e, long delay, Runnable r) {
        scheduler.schedule(()->runOn(e, r), delay, TimeUnit.MILLISECONDS);
    }

    private static void onTaskComplete(Task task){
        if (!task.isSuccessful()) {
            return;
        }
    }
    /**
     * Runs only when no update is required. It asks TraktHelper to update if idle, then marks the
     * movie and tv list and history checks.
     */
    private void initServices(){

        if(!updateRequired){
            //start trakt update

            TraktHelper.runUpdateIfIdle();
            WeydGlobals.markMovieListCheck();
            WeydGlobals.markTvListCheck();

            WeydGlobals.markMovieHistoryCheck();
            WeydGlobals.markTvHistoryCheck();

        }
    }

    private void onUpdateConfirmed(DialogInterface dialog, int which) {
        setStatus("Downloading update");
        // The download runs on its own thread so the UI thread is not blocked.
        new Thread(AppUpdater::downloadUpdate).start();
    }

    /**
     * Finishing the splash after starting MainActivity keeps back from returning to it. This runs
     * on a pool thread.
     */
    private void goToMain(){
        Intent mainIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
        SplashScreenActivity.this.startActivity(mainIntent);
        SplashScreenActivity.this.finish();
    }

    private void syncTrakt(){
        setStatus("Syncing Trakt");
        CompletableFuture.runAsync(() -> {
            goToMain();
        }, delayedCommonExecutor(syncTraktDelay));
    }

    private void goToMainAfterLoad(){
        Intent mainIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
        SplashScreenActivity.this.startActivity(mainIntent);
        SplashScreenActivity.this.finish();
    }

    /**
     * Timing example with every delay at 1500 and sync on: loadSeries runs 1500 ms after onStart,
     * loadMovies at 3000, syncTrakt at 4500, and MainActivity opens at 6000. With all delays at 0,
     * the chain runs straight through after the first 1500 ms.
     */
    private void loadMovies(){
        setStatus("Loading Movies");
        // The sync step runs only when both conditions hold; otherwise MainActivity opens right
        // after this step's delay.
        if( WeydGlobals.shouldSync() && WeydGlobals.isStartupSyncEnabled()){

            CompletableFuture.runAsync(() -> {
                syncTrakt();
            }, delayedCommonExecutor(loadMoviesDelay));
        }
        else{
            CompletableFuture.runAsync(() -> {
                goToMainAfterLoad();
            }, delayedCommonExecutor(loadMoviesDelay));
        }
    }
    private void loadSeries() {

        try {
            // Reads profileurl from the user JSON when Trakt is on. A failure anywhere leaves the
            // stored URL unchanged and the chain continues.
            if(WeydGlobals.isTraktEnabled()){
                String user = TraktHelper.getUser();
                JSONObject obj = new JSONObject(user);
                WeydGlobals.setTraktProfileUrl(obj.getString("profileurl"));
            }
        } catch (Exception ignored) {
        }

        setStatus("Loading Series");
        CompletableFuture.runAsync(() -> {
            loadMovies();
        }, delayedCommonExecutor(loadSeriesDelay));
    }

    /**
     * Called from pool threads by the startup chain, so the text is set on the UI thread.
     */
    private void setStatus(String text){
        try {
            runOnUiThread(() -> statusText.setText(text));
        }
        catch (Exception ignored){
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onTaskComplete(task));
        } catch (Exception ignored){}

        // The due checks are read here, before the mark calls further down. A due license check
        // delays the start of loadMovies by 1500 ms.
        loadSeriesDelay = WeydGlobals.isLicenseCheckDue() ? 1500 : 0;
        loadMoviesDelay = WeydGlobals.isDailyCheckDue() ? 1500 : 0;
        // The startup-sync preference defaults to the resource default or shouldSync. When it is
        // true, MainActivity opens 1500 ms after syncTrakt starts.
        syncTraktDelay = WeydGlobals.prefs.getBoolean(getString(R.string.settings_key_startup_sync),
                getResources().getBoolean(R.bool.settings_default_startup_sync) || WeydGlobals.shouldSync()) ? 1500 : 0;

        setContentView(R.layout.activity_splash);

        // An exception here skips the remaining service starts and marks, but not the rest of
        // onCreate.
        try {
            Intent i = new Intent(getApplicationContext(), FetchVideoService.class);
            i.setAction("GetTVShowsTrakt");
            getApplicationContext().startService(i);

            i = new Intent(getApplicationContext(), FetchVideoService.class);
            i.setAction("GetMoviesTrakt");
            getApplicationContext().startService(i);

            if(!updateRequired){
                WeydGlobals.markLicenseCheck();
                WeydGlobals.markDailyCheck();
            }
        }
        catch (Exception ignored){}

        statusText = findViewById(R.id.txtSplash);

        // initServices is posted on the main looper 1500 ms later when either sync flag holds.
        if (WeydGlobals.shouldSync() ||
                WeydGlobals.isStartupSyncEnabled()) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> initServices(), 1500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            View decorView = findViewById(android.R.id.content);
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;

            decorView.setSystemUiVisibility(uiOptions);
        }
        catch (Exception ignored){}

        setStatus("Checking for subscription and updates");

        // When checkLicense returns true, only the dialog is shown and the chain does not start,
        // so the splash waits on the dialog.
        if(WeydGlobals.checkLicense(true, false)) {
            setStatus("Update required");
            updateRequired = false;
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setCancelable(true);
            adb.setTitle("New version");

            adb.setMessage("Update is required.");
            adb.setPositiveButton("OK", (dialog, which) -> onUpdateConfirmed(dialog, which));
            adb.create().show();
        }
        else if (!chainStarted) {
            // Starts the chain on a pool thread after 1500 ms, once per activity.
            chainStarted = true;
            CompletableFuture.runAsync(() -> loadSeries(), delayedCommonExecutor(1500));
        }

        try {
            // Utils.runStartupTasks is posted 1000 ms after every onStart, whether or not the
            // dialog is shown.
            new Handler(getMainLooper()).postDelayed(() -> {
                Utils.runStartupTasks();
            }, 1000);
        } catch (Exception ignored) {
        }
    }
}
