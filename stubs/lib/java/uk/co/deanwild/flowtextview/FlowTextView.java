/*
 * Library stand-in: uk.co.deanwild:flowtextview is not served, so this is a TextView that holds
 * the members the app calls. Text does not flow around child views; it is laid out as one block.
 */
package uk.co.deanwild.flowtextview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView here; the library's FlowTextView is a RelativeLayout.
 */
public class FlowTextView extends TextView {

    public FlowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The size in pixels, as FlowTextView takes it. */
    @Override
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setColor(int color) {
        setTextColor(color);
    }
}
