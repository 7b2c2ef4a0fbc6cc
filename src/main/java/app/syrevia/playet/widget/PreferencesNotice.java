/*
 * Adds nothing to Preference; its one constructor takes only a context and passes it straight on.
 */
package app.syrevia.playet.widget;

import android.content.Context;

import androidx.preference.Preference;

/**
 * A row of text in a preference list that tells the user something; its caller makes it
 * unselectable.
 */
public class PreferencesNotice extends Preference {

    public PreferencesNotice(Context context) {
        super(context);
    }
}
