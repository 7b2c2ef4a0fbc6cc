/*
 * Hosts the main screen. In onCreate it finds MainFragment by its tag and starts ScraperRunnable
 * on a new thread. It then exposes methods that other code uses to drive that fragment, and most
 * of them forward only while mainFragment.isInForeground() returns true. It also tracks the active
 * RowsSupportFragment page and whether focus is on it. onBackPressed uses both to send back to the
 * page, to a two-press exit confirmation on home, or to default handling, and a long press of back
 * opens SettingsActivity.
 */
package app.syrevia.playet.ui;

import fragments.GridPageFragment;
import fragments.ListPageFragment;
import fragments.RowsPageFragment;

import base.BaseActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.RowsSupportFragment;

import app.syrevia.playet.R;

import model.EpisodeChoices;

import androidx.core.app.ActivityOptionsCompat;

public class MainActivity extends BaseActivity {

    /**
     * Set only in onCreate when the tagged fragment is a MainFragment. Methods wrapped in
     * try/catch return false or do nothing if dereferencing it fails.
     */
    private MainFragment mainFragment;

    /**
     * The page last registered through setActiveFragment; onBackPressed hands back presses to it
     * while fragmentFocused is false.
     */
    private RowsSupportFragment leanbackFragment;
    /**
     * Starts true, so back skips the page branch until setFragmentFocused(false) is called.
     */
    private boolean fragmentFocused = true;

    /**
     * True for the 2000 ms after the first back press on home; a second press in that window
     * reaches default handling.
     */
    private boolean exitPending = false;

    public boolean isBrowseShown()  {   return mainFragment.isShowingDetails();  }
    public void setFragmentFocused( boolean val )   {   this.fragmentFocused = val;  }
    /**
     * Both conditions must hold; any exception, such as one from an unset mainFragment, counts as
     * not allowed.
     */
    public boolean isExitAllowed()    {
        try {
            return mainFragment.isInForeground() && mainFragment.isOnHome();
        } catch( Exception ignored )    { return false; }
    }

    public boolean isFragmentReady()    {
        try {
            return mainFragment.isInForeground();
        } catch (Exception ignored) { return false; }
    }

    public boolean isPlayerActive() {
        try {   return mainFragment.isPlaybackActive();   }
        catch(Exception ignored)    {   return false;  }
    }

    public void stopPlayback()  {
        if( mainFragment.isInForeground() )
            mainFragment.rebuildMenu();
    }

    /**
     * The argument order differs from setPlayInfo, which takes description and path before image
     * and background, so keep the mapping in step when changing either signature.
     */
    public void playVideo(String title, String episodeTitle, String season, String episode, String releaseDate, Uri image, String description, Uri background, String path, String quality)  {
        try {
            if (mainFragment.isInForeground())
                mainFragment.setPlayInfo(title, episodeTitle, season, episode, releaseDate, description, path, image, background, quality);
        } catch( Exception ignored )    {  }
    }

    /**
     * Same as setOverlayVisible(false), whose own foreground check repeats this one.
     */
    public void collapseOverlay()   {
        try {
            if( mainFragment.isInForeground() )
                setOverlayVisible(false);
        } catch( Exception ignored ){ }
    }

    public void setOverlayVisible( boolean val )  {
        try {
            if( mainFragment.isInForeground() )
                mainFragment.setDetailsVisible(val);
        } catch( Exception ignored ) {  }
    }

    /**
     * Registering a new page clears any pending exit confirmation, so the two-press count on home
     * starts over.
     */
    public void setActiveFragment( RowsSupportFragment fragment  )    {
        this.leanbackFragment = fragment;
        this.exitPending = false;
    }

    public void showFragmentControls()   {
        try {
            if( mainFragment.isInForeground() ) mainFragment.setControlsVisible(true);
        } catch( Exception ignored )    { }
    }

    public void showNotification( boolean showButton, String message, EpisodeChoices episodes )   {
        if( mainFragment.isInForeground() )
            mainFragment.showEpisodes( showButton, message, episodes );
    }

    public void updateStatus( boolean prioritize, String message )   {
        if( mainFragment.isInForeground() )
            mainFragment.showOverlay(prioritize, message);
    }

    public void clearFragmentState()    {
        try {
            // Passing null to setCalendarRow is how this clears the fragment state; any exception
            // is discarded.
            if( mainFragment.isInForeground() ) mainFragment.setCalendarRow(null);
        } catch( Exception t ) { }
    }

    @Override
    public void onBackPressed() {
        // Page branch, taken when a page is registered and fragmentFocused is false. In touch mode
        // back gets default handling; otherwise the page's own handleBack runs. A registered page
        // of any other type gets no action, and any exception falls back to default handling.
        if( leanbackFragment != null && !fragmentFocused )  {
            try {
                if( leanbackFragment instanceof GridPageFragment ) {
                    if (leanbackFragment.getVerticalGridView().isInTouchMode())
                        super.onBackPressed();
                    else ((GridPageFragment) leanbackFragment).handleBack();
                } else if( leanbackFragment instanceof ListPageFragment ) {
                    if (leanbackFragment.getVerticalGridView().isInTouchMode())
                        super.onBackPressed();
                    else ((ListPageFragment) leanbackFragment).handleBack();
                } else if( leanbackFragment instanceof RowsPageFragment ) {
                    if (leanbackFragment.getVerticalGridView().isInTouchMode())
                        super.onBackPressed();
                    else ((RowsPageFragment) leanbackFragment).handleBack();
                }
            } catch (Exception ignored) { super.onBackPressed();  }
        } else if( mainFragment != null && mainFragment.isOnHome() && !exitPending ) {
            // Home branch: the first press only warns and arms exitPending; a second press within
            // 2000 ms finds it set and falls through to super.onBackPressed().
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
            exitPending = true;
            // Posted on the current thread's looper; once 2000 ms pass the flag clears, so a later
            // press warns again instead of exiting.
            new Handler( Looper.myLooper() ).postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState )   {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_main);

        // If no fragment has this tag, or it is of another type, mainFragment stays null and the
        // scraper thread never starts.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.global_label_main_fragment));
        if( fragment instanceof  MainFragment ) {
            this.mainFragment = (MainFragment) fragment;
            // ScraperRunnable runs on this separate thread rather than the UI thread and keeps a
            // reference to this activity.
            Thread scraperThread = new Thread( new ScraperRunnable( this ) );
            scraperThread.start();
        }
    }

    @Override
    public boolean onKeyLongPress( int keyCode, KeyEvent event )   {
        // A long press of back opens settings and is handled here, so back's key-up does not go back.
        if( (   event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK
        )   )   {
            // The scene transition bundle animates the switch to SettingsActivity; returning true
            // marks the long press as handled.
            startActivity( new Intent( this, SettingsActivity.class ), ActivityOptionsCompat.makeSceneTransitionAnimation( this ).toBundle() );
            return true;
        }

        return super.onKeyLongPress( keyCode, event );
    }
}
