/*
 * Shows a message window set up entirely by intent extras: either a full screen layout with only
 * the message, or a standard layout with an optional title and body. The extras are read once in
 * onCreate. EXTRA_DISMISSIBLE set to false makes back do nothing, and a touch outside the window
 * does not close it.
 */
package app.syrevia.playet.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.syrevia.playet.R;

public class NotificationActivity extends FragmentActivity {
    /**
     * Keys of the extras read in onCreate; the launching intent carries them.
     */
    public static String EXTRA_DISPLAY_TITLE = "displayTitle";
    public static String EXTRA_DISPLAY_MESSAGE = "displayMessage";
    public static String EXTRA_DISMISSIBLE = "dismissible";
    public static String EXTRA_FULL_SCREEN = "fullScreen";

    /**
     * Defaults to true, so back closes the window when the extra is absent.
     */
    private boolean isDismissible = true;

    @Override
    public void onBackPressed() {
        if( isDismissible ) super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle("");

        if( getIntent().hasExtra( EXTRA_DISMISSIBLE ) ) {
            isDismissible = getIntent().getBooleanExtra(EXTRA_DISMISSIBLE, true);
        }

        setContentView(R.layout.activity_notification );

        // Full screen only when the extra is present and true; a false or missing value selects
        // the standard layout. Both layouts come from the same content view, and only the chosen
        // one is set visible here.
        if( getIntent().hasExtra( EXTRA_FULL_SCREEN ) && getIntent().getBooleanExtra( EXTRA_FULL_SCREEN, false ) ) {
            // Full screen layout
            FrameLayout fullLayout = findViewById( R.id.notificationFullLayout );
            fullLayout.setVisibility( View.VISIBLE );
            // Stretches the window to fill the screen in both directions.
            getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
            // Full screen message
            TextView textGroceries = findViewById( R.id.textGroceries );
            if( getIntent().hasExtra( EXTRA_DISPLAY_MESSAGE ) ) textGroceries.setText( getIntent().getStringExtra( EXTRA_DISPLAY_MESSAGE ) );
        } else {
            // Standard layout
            LinearLayout standardLayout = findViewById( R.id.notificationLayout );
            standardLayout.setVisibility( View.VISIBLE );
            // Dialog title
            TextView textTitle = findViewById( R.id.textTitle );
            TextView textBody = findViewById( R.id.textBody );

            // A missing extra sets its view to GONE rather than leaving it empty, so it takes no
            // space in the dialog.
            if( getIntent().hasExtra( EXTRA_DISPLAY_TITLE ) )   textTitle.setText( getIntent().getStringExtra( EXTRA_DISPLAY_TITLE ) );
            else textTitle.setVisibility( View.GONE );
            // Dialog body
            if( getIntent().hasExtra( EXTRA_DISPLAY_MESSAGE ) ) textBody.setText( getIntent().getStringExtra( EXTRA_DISPLAY_MESSAGE ) );
            else textBody.setVisibility( View.GONE );
        }

        // A tap outside the window leaves the activity open.
        this.setFinishOnTouchOutside( false );
    }
}
