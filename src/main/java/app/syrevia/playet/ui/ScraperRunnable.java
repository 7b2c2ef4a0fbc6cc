/*
 * Fetches the scraper script once, on first start, from the URL stored in preferences.
 * MainActivity.onCreate starts it on its own thread. It reports the outcome with a toast and marks
 * first start as done only on success.
 */
package app.syrevia.playet.ui;

import android.content.SharedPreferences;
import android.widget.Toast;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;

public final class ScraperRunnable implements java.lang.Runnable {

    final MainActivity activity;

    public ScraperRunnable( MainActivity activity )   {
        this.activity = activity;
    }

    @Override
    public void run()    {
        // Any exception, including one from an unset WeydGlobals.prefs, is swallowed without a
        // toast.
        try {
            SharedPreferences preferences = WeydGlobals.prefs;
            // first_start defaults to true when unset, so a fresh install runs the update; once it
            // is false, run does nothing.
            if( preferences.getBoolean( "first_start", true) )   {
                String sourceUrl = preferences.getString( WeydGlobals.getAppContext().getString( R.string.scraper_url), "");
                if( sourceUrl.startsWith( "http://" ) )    {
                    sourceUrl = sourceUrl.replace( "http://", "https://" );
                }

                if( !sourceUrl.startsWith( "https://" ) ) sourceUrl = "https://" + sourceUrl;

                if( Utils.updateScraperScript( sourceUrl ) ) {
                    Utils.showToast("Scraper script updated", Toast.LENGTH_SHORT );
                    SharedPreferences.Editor editor = preferences.edit();
                    // last_refresh is stored in seconds. On failure neither key is written, so the
                    // next launch tries again.
                    editor.putBoolean( "first_start", false );
                    editor.putLong( "last_refresh", System.currentTimeMillis()/1000 );
                    editor.apply();
                } else {
                    Utils.showToast("Could not get Scraper script from " + sourceUrl, Toast.LENGTH_SHORT );
                }
            }
        } catch( Exception ignored )    {  }
    }
}
