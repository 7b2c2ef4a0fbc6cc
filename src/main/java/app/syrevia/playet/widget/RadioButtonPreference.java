/*
 * Keeps CheckBoxPreference's checked state and storage but draws a radio-button widget layout.
 */
package app.syrevia.playet.widget;

import android.content.Context;

import androidx.preference.CheckBoxPreference;

import app.syrevia.playet.R;

/**
 * A preference row with a radio button. Clicking a checked row leaves it checked.
 */
public class RadioButtonPreference extends CheckBoxPreference {

    public RadioButtonPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_widget_radiobutton);
    }

    @Override
    protected void onClick() {
        // Only an unchecked row toggles; this class unchecks no other row.
        if (!isChecked()) {
            super.onClick();
        }
    }
}
